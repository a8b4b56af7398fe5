/*
 * Lets a Swing file chooser list folders and the files with one extension, compared without case:
 * both names are lowered before the test.
 */
package galnoza;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// File chooser filter: folders, and the files ending with the extension
final class ExtensionFileFilter extends FileFilter {
	private final String m_description;
	private final String m_extension;

	ExtensionFileFilter(String p_description, String p_extension) {
		m_description = p_description;
		// Lowered once here, so ".XLS" still matches a file named "Book.xls".
		m_extension = p_extension.toLowerCase();
	}

	@Override
	public final boolean accept(File p_file) {
		return p_file.isDirectory() || p_file.getName().toLowerCase().endsWith(m_extension);
	}

	@Override
	public final String getDescription() {
		return m_description;
	}
}
