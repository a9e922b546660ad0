package PrireDex.PeakPerformance.Utility;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringHandler {

	/**
	 * The stack trace of the exception as text.
	 */
	public static String getStackTrace(Exception p_exception) {
		StringWriter l_writer = new StringWriter();
		p_exception.printStackTrace(new PrintWriter(l_writer));
		return l_writer.toString();
	}
}
