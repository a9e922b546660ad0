/*
 * Wraps a target object and a method name as a Runnable. On each run it looks the method up by
 * reflection, calls it with no arguments, and logs any failure instead of throwing it.
 */
package PrireDex.PeakPerformance.Utility.Thread;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;

/**
 * Runs a public no-argument method of the target, e.g. as the body of a Thread.
 */
public class ThreadStart implements Runnable {

	private final Object target;
	private final String methodName;

	public ThreadStart(Object p_target, String p_methodName) {
		this.target = p_target;
		this.methodName = p_methodName;
	}

	private void writeLog(String p_functionName, String p_message, int p_mode) {
		LogExecuter l_logger = LogExecuter.getInstance();
		l_logger.write(l_logger.getDefaultLoggerName(), "ThreadStart\t" + p_functionName + "\t" + p_message, (short) p_mode);
	}

	@Override
	public void run() {
		try {
			// getMethod finds only public methods, including inherited ones; an exception thrown
			// inside the method arrives as an InvocationTargetException and is logged like any
			// other failure.
			target.getClass().getMethod(methodName).invoke(target);
		} catch (Exception e) {
			writeLog("run", StringHandler.getStackTrace(e), LogExecuter.ERROR);
		}
	}
}
