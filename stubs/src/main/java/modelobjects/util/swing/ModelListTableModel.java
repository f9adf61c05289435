// Small working replacement for the third-party modelobjects ModelListTableModel: a table model
// whose rows are the objects of a list (the list given is used itself, not copied) and whose
// columns are TableColumnAdapters.
package modelobjects.util.swing;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ModelListTableModel extends AbstractTableModel {
    private final Class rowClass;
    private final TableColumnAdapter[] columns;
    private List contents;

    public ModelListTableModel(Class rowClass, TableColumnAdapter[] columns, List contents) {
        this.rowClass = rowClass;
        this.columns = columns;
        this.contents = contents;
    }

    public TableColumnAdapter getColumnAdapter(int column) { return columns[column]; }
    public List getContents() { return contents; }
    public void setContents(List contents) {
        this.contents = contents;
        fireTableDataChanged();
    }
    public Object getRowModel(int row) {
        return row >= 0 && row < contents.size() ? contents.get(row) : null;
    }
    public void insertRow(Object rowModel, int row) {
        contents.add(row, rowClass.cast(rowModel));
        fireTableRowsInserted(row, row);
    }
    public void delete(Object rowModel) {
        int row = contents.indexOf(rowModel);
        if (row < 0) return;
        contents.remove(row);
        fireTableRowsDeleted(row, row);
    }

    public int getRowCount() { return contents.size(); }
    public int getColumnCount() { return columns.length; }
    public String getColumnName(int column) { return columns[column].getDisplayName(); }
    public Class getColumnClass(int column) { return columns[column].getColumnClass(); }
    public boolean isCellEditable(int row, int column) { return columns[column].isEditable(); }
    public Object getValueAt(int row, int column) { return columns[column].getColumnValue(contents.get(row), row); }
    public void setValueAt(Object value, int row, int column) {
        columns[column].setColumnValue(contents.get(row), value);
        fireTableCellUpdated(row, column);
    }
}
