/*
 * Adds a new entity group, named by the window's entity group field, to the entities_groups table
 * and then refreshes the window's group list. The name is checked for length and for an existing
 * row with the same name before one INSERT runs. The INSERT text depends on whether the configured
 * URL names PostgreSQL or MySQL. One flag, b_updatePossible, carries the outcome of each step and
 * decides whether the list is refreshed, while messages go to the frame's message label.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

final class EntityGroupAdder implements ActionListener {
	private FileLoader m_frame;

	EntityGroupAdder(FileLoader p_frame) {
		m_frame = p_frame;
	}

	@Override
	public final void actionPerformed(ActionEvent p_ev) {
		Connection bs_connection = null;
		PreparedStatement bs_statement = null;
		ResultSet bs_resultSet = null;
		boolean b_updatePossible = true;

		// A missing field or a name under two characters, such as "a", is rejected here, and no
		// connection is opened.
		if (FileLoader.getEntityGroupField(m_frame) == null
				|| FileLoader.getEntityGroupField(m_frame).getText().length() < 2) {
			FileLoader.getMessageLabel(m_frame).setText(
					"Entity group name must have more than 2 characters");
			b_updatePossible = false;
		}

		if (b_updatePossible) {
			if (FileLoader.getEntityGroupField(m_frame) != null
					&& !"".equals(FileLoader.getEntityGroupField(m_frame).getText())) {
				// Create connection to the database
				if ((bs_connection = DbUtil.openConnection(FileLoader.getLoader())) != null) {
					try {
						// Duplicate check: a non-zero count, such as 1 for an existing name,
						// blocks both inserts below.
						bs_statement = bs_connection
								.prepareStatement("SELECT COUNT(*) FROM entities_groups WHERE entities_group_name=?");
						bs_statement.setString(1, FileLoader.getEntityGroupField(m_frame).getText());
						if ((bs_resultSet = bs_statement.executeQuery()) != null) {
							if (bs_resultSet.next()
									&& bs_resultSet.getInt(1) != 0) {
								b_updatePossible = false;
								bs_resultSet.close();
								FileLoader.getMessageLabel(m_frame).setText("entity group " + FileLoader.getEntityGroupField(m_frame).getText() + " already exists");
							}
						}

						if (b_updatePossible) {
							// PostgreSQL: the INSERT computes the id itself, as 1 for an empty
							// table or MAX+1 otherwise, so ids 1, 2 and 5 give 6.
							if (DbUtil.getConfigValue("url").contains("postgresql")) {
								DbUtil.closeStatement(bs_statement);
								bs_statement = bs_connection
										.prepareStatement("INSERT INTO entities_groups(entities_group_id,entities_group_name) VALUES((SELECT CASE WHEN COUNT(entities_group_id)=0 THEN 1 ELSE MAX(entities_group_id)+1 END FROM entities_groups),?)");
								bs_statement.setString(1, FileLoader.getEntityGroupField(m_frame).getText());
								bs_statement.executeUpdate();
							}
						}

						if (b_updatePossible) {
							// MySQL: only the name is supplied, and the id column is left to the
							// database.
							if (DbUtil.getConfigValue("url").contains("MySQL")) {
								DbUtil.closeStatement(bs_statement);
								bs_statement = bs_connection
										.prepareStatement("INSERT INTO entities_groups(entities_group_name) VALUES(?)");
								bs_statement.setString(1, FileLoader.getEntityGroupField(m_frame).getText());
								bs_statement.executeUpdate();
							}
						}

					} catch (SQLException e) {
						// An SQL error is shown and the list is not refreshed.
						b_updatePossible = false;
						FileLoader.getMessageLabel(m_frame).setText("entity group " + FileLoader.getEntityGroupField(m_frame).getText() + " is not added: " + e.getMessage());
					} finally {
						// Close statement with database
						DbUtil.closeStatement(bs_statement);
						// Close connection to the database
						DbUtil.closeConnection(bs_connection);
					}
				}
			}
		}
		// Also reached when no connection opens or the URL names neither database, so the list is
		// refreshed even though nothing was inserted.
		if (b_updatePossible) {
			// Refresh entity groups list
			m_frame.refreshEntityGroups();
		}
	}
}
