package galnoza;

/**
 * Starts EtlTool: with a control file path, loads its folder in batch; without one, opens the
 * window. Options: -v LEVEL (verbose output) and -d LEVEL (debug output), both off by default.
 */
public final class EtlRun {

	private static boolean m_verbose = false;
	private static int m_verboseLevel = -1;
	private static boolean m_debugMode = false;
	private static int m_debugLevel = -1;

	private EtlRun() {
	}

	public static final boolean isVerbose() {
		return m_verbose;
	}

	public static final int getVerboseLevel() {
		return m_verboseLevel;
	}

	public static final boolean isDebugMode() {
		return m_debugMode;
	}

	public static final int getDebugLevel() {
		return m_debugLevel;
	}

	public static void main(String[] p_args) {
		String controlFile = null;
		for (int i = 0; i < p_args.length; i++) {
			if ("-v".equals(p_args[i]) || "-d".equals(p_args[i])) {
				String option = p_args[i];
				// The level follows the option; it is 0 when none is given.
				int level = 0;
				if (i + 1 < p_args.length && p_args[i + 1].matches("\\d+")) {
					level = Integer.parseInt(p_args[++i]);
				}
				if ("-v".equals(option)) {
					m_verbose = true;
					m_verboseLevel = level;
				} else {
					m_debugMode = true;
					m_debugLevel = level;
				}
			} else {
				controlFile = p_args[i];
			}
		}
		if (controlFile != null) {
			DataSourceLoader.runControlFile(controlFile);
		} else {
			DataSourceLoader.start();
		}
	}
}
