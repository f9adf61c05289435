// Replacement for the third-party modelobjects table: a JTable over a ModelListTableModel using
// its columns' renderers and widths. (Compile-only form; issue 10 completes it.)
package modelobjects.util.swing;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class ModelTable extends JTable {
    public ModelTable(ModelListTableModel model) {
        super(model);
        for (int i = 0; i < model.columns.length; i++) {
            TableColumn c = getColumnModel().getColumn(i);
            TableColumnAdapter a = model.columns[i];
            c.setMinWidth(a.minWidth);
            c.setPreferredWidth(a.preferredWidth);
            c.setMaxWidth(a.maxWidth);
            if (a.renderer != null) c.setCellRenderer(a.renderer);
        }
    }
}
