/*
 * Sends messages to java.util.logging through one shared instance, using SEVERE for levels of
 * ERROR or higher and INFO for lower levels.
 */
package PrireDex.PeakPerformance.Utility.Logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide log writer over java.util.logging.
 */
public class LogExecuter {

	// The level callers pass for an error.
	public static final short ERROR = 10;
	private static final LogExecuter logExecuter = new LogExecuter();

	public static LogExecuter getInstance() {
		return logExecuter;
	}

	public String getDefaultLoggerName() {
		return "PrireDex.PeakPerformance";
	}

	public void write(String p_loggerName, String p_message, short p_level) {
		// Logger.getLogger returns the same logger for the same name, so handlers added under the
		// default name receive every write.
		Logger.getLogger(p_loggerName).log(p_level >= ERROR ? Level.SEVERE : Level.INFO, p_message);
	}
}
