package galnoza;

/**
 * Records the file and line just read as the last ones read in the control file, so that the next
 * run resumes after them.
 */
final class LogWriter {

	LogWriter(DataSourceLoader p_loader, String p_fileName, int p_lineIndex) {
		p_loader.writeControlFile(p_fileName, p_lineIndex);
	}
}
