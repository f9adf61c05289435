// Small working replacement for the third-party modelobjects TableColumnAdapter: one column of a
// ModelTable, which reads (and may write) its value from the row's model object.
package modelobjects.util.swing;

import javax.swing.table.TableCellRenderer;

public abstract class TableColumnAdapter {
    private final String displayName;
    private final boolean editable;
    private final Class columnClass;
    final int minWidth;
    final int preferredWidth;
    final int maxWidth;
    private TableCellRenderer cellRenderer;

    public TableColumnAdapter(String displayName, boolean editable, Class columnClass,
            int minWidth, int preferredWidth, int maxWidth) {
        this.displayName = displayName;
        this.editable = editable;
        this.columnClass = columnClass;
        this.minWidth = minWidth;
        this.preferredWidth = preferredWidth;
        this.maxWidth = maxWidth;
    }

    public String getDisplayName() { return displayName; }
    public boolean isEditable() { return editable; }
    public Class getColumnClass() { return columnClass; }
    public void setCellRenderer(TableCellRenderer renderer) { cellRenderer = renderer; }
    public TableCellRenderer getCellRenderer() { return cellRenderer; }

    public abstract Object getColumnValue(Object rowModel, int rowNumber);
    public abstract void setColumnValue(Object rowModel, Object columnValue);
}
