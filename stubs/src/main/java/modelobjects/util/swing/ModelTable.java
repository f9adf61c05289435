// Small working replacement for the third-party modelobjects ModelTable: a JTable over a
// ModelListTableModel that takes each column's widths and renderer from its TableColumnAdapter.
package modelobjects.util.swing;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class ModelTable extends JTable {
    public ModelTable(ModelListTableModel model) {
        super(model);
        for (int i = 0; i < model.getColumnCount(); i++) {
            TableColumnAdapter adapter = model.getColumnAdapter(i);
            TableColumn column = getColumnModel().getColumn(i);
            column.setMinWidth(adapter.minWidth);
            column.setMaxWidth(adapter.maxWidth);
            column.setPreferredWidth(adapter.preferredWidth);
            if (adapter.getCellRenderer() != null) column.setCellRenderer(adapter.getCellRenderer());
        }
    }
}
