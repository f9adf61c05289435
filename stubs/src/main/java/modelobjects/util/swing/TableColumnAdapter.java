// Replacement for the third-party modelobjects table column: title, class, widths and renderer
// of a column, and the value of a row object in it. (Compile-only form; issue 10 completes it.)
package modelobjects.util.swing;

import javax.swing.table.TableCellRenderer;

public abstract class TableColumnAdapter {
    final String title;
    final Class columnClass;
    final int minWidth, preferredWidth, maxWidth;
    TableCellRenderer renderer;

    public TableColumnAdapter(String title, boolean editable, Class columnClass, int minWidth, int preferredWidth, int maxWidth) {
        this.title = title;
        this.columnClass = columnClass;
        this.minWidth = minWidth;
        this.preferredWidth = preferredWidth;
        this.maxWidth = maxWidth;
    }
    public void setCellRenderer(TableCellRenderer renderer) { this.renderer = renderer; }
    public abstract Object getColumnValue(Object rowModel, int rowNumber);
    public abstract void setColumnValue(Object rowModel, Object columnValue);
}
