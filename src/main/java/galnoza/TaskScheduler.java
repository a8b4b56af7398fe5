package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Allow properly time interval and quit graphical specification user interface to allow task to run on background
final class TaskScheduler implements ActionListener {
	private FileLoader m_frame;

	TaskScheduler(FileLoader p_frame) {
		m_frame = p_frame;
	}

	@Override
	public final void actionPerformed(ActionEvent p_evt) {

		// If periodic task specification exist
		if (!"none".equals(FileLoader.getScheduleCombo(m_frame)
				.getSelectedItem().toString())) {
			// If windows operating system task scheduling
			if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == 0) {
				Process bs_p = null;

				if (EtlRun.isDebugMode()
						&& EtlRun.getDebugLevel() >= 2) {
					System.out.println("schtasks /create /tn "
							+ FileLoader.getLoader().getTableName() + " /tr "
							+ FileLoader.getLoader().getDirectory()
							+ "/etltool.bat" + " /sc "
							+ FileLoader.getScheduleCombo(m_frame).getSelectedItem()
									.toString() + " /ru System");
				}

				// Passing the arguments as an array keeps a table name or directory containing
				// spaces as one argument. The task is named after the table.
				try {
					// Create etltool scheduled task
					bs_p = Runtime.getRuntime().exec(
							new String[] {
									"schtasks", "/create", "/tn",
									FileLoader.getLoader().getTableName(),
									"/tr",
									FileLoader.getLoader().getDirectory()
											+ "/etltool.bat",
									"/sc",
									FileLoader.getScheduleCombo(m_frame)
											.getSelectedItem().toString(),
									"/ru", "System" });
				} catch (Exception p_e) {
					System.out.println("Can not run the etltool scheduled task: " + p_e.getMessage());
				}

				try {
					// Stop process
					if (bs_p != null) {
						// waitFor blocks this event thread until schtasks exits. destroy is called
						// only on exit code 0.
						if (bs_p.waitFor() == 0) {
							// No interruption
							bs_p.destroy();
						}
					}
				} catch (InterruptedException p_e) {
					if (EtlRun.isDebugMode()
							&& EtlRun.getDebugLevel() >= 2) {
						System.out.println("Can not stop the process to create scheduled task");
					}
				}
			}
		} else {
			System.out.println("No scheduling for EtlTool");
		}

		// Set frame invisible
		FileLoader.getFrame(m_frame).setVisible(false);

		// Run the control file
		DataSourceLoader.runControlFile(FileLoader.getLoader().getDirectory()
				+ "/control_file.xml");
	}
}
