// Replacement for the third-party modelobjects table model: one row per object of a list, one
// column per TableColumnAdapter. (Compile-only form; issue 10 completes it.)
package modelobjects.util.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ModelListTableModel extends AbstractTableModel {
    final TableColumnAdapter[] columns;
    private List contents;

    public ModelListTableModel(Class rowClass, TableColumnAdapter[] columns, List contents) {
        this.columns = columns;
        this.contents = contents;
    }
    public List getContents() { return contents; }
    public void setContents(List contents) {
        this.contents = contents;
        fireTableDataChanged();
    }
    public Object getRowModel(int row) { return row < 0 || row >= contents.size() ? null : contents.get(row); }
    public void insertRow(Object row, int index) {
        contents.add(index, row);
        fireTableRowsInserted(index, index);
    }
    public void delete(Object row) {
        contents = new ArrayList(contents);
        contents.remove(row);
        fireTableDataChanged();
    }
    public int getRowCount() { return contents.size(); }
    public int getColumnCount() { return columns.length; }
    public String getColumnName(int column) { return columns[column].title; }
    public Class getColumnClass(int column) { return columns[column].columnClass; }
    public Object getValueAt(int row, int column) { return columns[column].getColumnValue(contents.get(row), row); }
}
