/*
 * Holds one row per entity group name, read once at construction from entities_groups sorted by
 * name. A Boolean second column starts false for every row and can be changed through setValueAt.
 * Rows are counted by moving to the last row of the result and are then filled in a second pass.
 * getRows and getHeader give package code direct access to the backing arrays.
 */
package galnoza;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.table.AbstractTableModel;

// Entity groups model
final class EntityGroupTableModel extends AbstractTableModel {
	private final Object[] m_header = { "Text", Boolean.FALSE };
	/**
	 * This placeholder row stays when no groups are read, so getRowCount then returns 1 and
	 * getColumnClass can still inspect row 0.
	 */
	private Object[][] rows = { { "Text", Boolean.FALSE } };
	private int m_rowCount;

	// Entity group table model default constructor
	public EntityGroupTableModel() {
		loadEntityGroups();
	}

	// Load entity groups from specified database table for entity group
	private void loadEntityGroups() {
		Connection bs_connection = null;
		ResultSet bs_groupResultSet = null;
		int iInd = 0;

		// Create connection at the specified URL
		bs_connection = DbUtil.openConnection(FileLoader.getLoader());
		bs_groupResultSet = DbUtil.queryOrderedRows("entities_groups",
				"entities_group_name", "", "asc", bs_connection);
		this.m_rowCount = 0;
		if (bs_groupResultSet != null) {
			try {
				if (DbUtil.getConfigValue("url").contains("postgresql")) {
					if (bs_groupResultSet.last()) {
						this.m_rowCount = bs_groupResultSet.getRow();
					}
				}
				if (DbUtil.getConfigValue("url").contains("MySQL")) {
					this.m_rowCount = bs_groupResultSet.last() ? bs_groupResultSet.getRow() : 0;
				}
				// A count of 0 keeps the placeholder; 3 groups give a 3x2 array filled in name
				// order.
				if (this.m_rowCount > 0) {
					this.rows = new Object[this.m_rowCount][2];
					bs_groupResultSet.beforeFirst();
					while (bs_groupResultSet.next()) {
						if (DbUtil.getConfigValue("url").contains(
								"postgresql")
								&& bs_groupResultSet.getRow() >= 1) {
							// PostgreSQL rows go to the cursor's 1-based row number minus one,
							// while MySQL rows go to the running counter iInd.
							this.rows[bs_groupResultSet.getRow() - 1][0] = bs_groupResultSet
									.getString(1);
							this.rows[bs_groupResultSet.getRow() - 1][1] = false;
						}
						if (DbUtil.getConfigValue("url").contains("MySQL")) {
							this.rows[iInd][0] = bs_groupResultSet
									.getString(1);
							this.rows[iInd][1] = false;
							iInd++;
						}
					}
				}
			} catch (SQLException e) {
				System.out.println("Can not read the entity groups: " + e.getMessage());
			}
			try {
				bs_groupResultSet.close();
			} catch (SQLException e) {
				System.out.print("");
			}
		}

		DbUtil.closeConnection(bs_connection);
	}

	@Override
	public final int getColumnCount() {
		return 2;
	}

	@Override
	public final int getRowCount() {
		return this.rows.length;
	}

	@Override
	public final Object getValueAt(int rowIndex, int columnIndex) {
		return this.rows[rowIndex][columnIndex];
	}

	@Override
	public final void setValueAt(Object value, int rowIndex, int columnIndex) {
		this.rows[rowIndex][columnIndex] = value;
	}

	@Override
	public final Class getColumnClass(int columnIndex) {
		// The column class comes from row 0, normally String and Boolean, so a JTable draws column
		// 1 as check boxes.
		return getValueAt(0, columnIndex).getClass();
	}

	static final Object[][] getRows(EntityGroupTableModel x) {
		return x.rows;
	}

	static final Object[] getHeader(EntityGroupTableModel x) {
		return x.m_header;
	}
}
