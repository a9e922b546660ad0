/*
 * Reads a class binary from the local file system when the file's modification time is newer than
 * a given baseline. getDeployedTime turns File.lastModified into a millisecond string, and
 * getBinaryCode compares that string with the baseline before reading the whole file. Read and
 * lookup failures are logged and yield null or "". initialize must be called first, because it
 * sets the logger that every error path writes to.
 */
package PrireDex.PeakPerformance.ClassLoader;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileCodeProvider implements IRuntimeCodeProvider {
	private String pathName = "";
	private LogExecuter logger = null;
	
	private void writeLog(String p_functionName, String p_message, int p_mode) {
		String l_msg = "FileCodeProvider" + "\t" + p_functionName + "\t" +p_message;   
   	    this.logger.write(this.logger.getDefaultLoggerName(), l_msg, LogExecuter.ERROR);
	}

	@Override
	public void initialize(String p_config) {
		logger = LogExecuter.getInstance();
	}

	@Override
	public byte[] getBinaryCode(String p_fileName, String p_deployedTime) {
		FileInputStream l_in = null;
		byte[] l_binary = null;
		// pathName is joined to the given name with no separator added.
		String l_fileName = pathName + p_fileName;

		try {
			String l_deployedTime = this.getDeployedTime(l_fileName);
			// No baseline: any existing file counts as newer.
			if (p_deployedTime == null)
				p_deployedTime = "";

			// Times are epoch-millisecond strings. A missing file gives "", which never compares
			// greater, so null is returned.
			if (l_deployedTime.compareToIgnoreCase(p_deployedTime) > 0) {
				l_in = new FileInputStream(l_fileName);
				l_binary = l_in.readAllBytes();
			}
		} catch (Exception e) {
			writeLog("getBinaryCode", StringHandler.getStackTrace(e), LogExecuter.ERROR);
		} finally {
			if (l_in != null) {
				try {
					l_in.close();
				} catch (IOException e) {
					writeLog("getBinaryCode", StringHandler.getStackTrace(e), LogExecuter.ERROR);
				}
			}
		}

		return l_binary;
	}

	@Override
	public String getDeployedTime(String p_fileName) {
		File l_file = null;
		String l_deployedTime = "";

		try {
			l_file = new File(p_fileName);

			if (l_file.exists() && l_file.isFile()) {
				// A file modified at 1700000000500 ms gives "1700000000500", which beats a
				// baseline of "1700000000000" in getBinaryCode, so the file is read.
				l_deployedTime = l_file.lastModified() + "";
			}
		} catch (Exception e) {
			writeLog("getDeployedTime", StringHandler.getStackTrace(e), LogExecuter.ERROR);
		}

		return l_deployedTime;
	}
}
