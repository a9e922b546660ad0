/*
 * Fetches class binaries and their deployment times from the file library tables through DAS2,
 * using the first active history row whose file_name matches. getBinaryCode returns the blob only
 * when that row's last_update_dtts, as epoch milliseconds, compares above the caller's baseline.
 * getDeployedTime returns the same timestamp string, or "" if no row is found. Each call opens its
 * own DAS2 and closes it in finally, and errors are logged and swallowed, so initialize must have
 * set the logger first.
 */
package PrireDex.PeakPerformance.ClassLoader;

import PrireDex.PeakPerformance.DAS2.DBHandler.DAS2;
import PrireDex.PeakPerformance.DAS2.DBHandler.DBRecord;
import PrireDex.PeakPerformance.DAS2.Util.QueryParameter;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;

import java.util.Date;

public class MSSqlCodeProvider implements IRuntimeCodeProvider {
	private LogExecuter logger = null;
	
	private void writeLog(String p_functionName, String p_message, int p_mode) {
		String l_msg = "MSSqlCodeProvider";
		l_msg += "\t" + p_functionName;
		l_msg += "\t" + p_message;

		this.logger.write(this.logger.getDefaultLoggerName(), l_msg, LogExecuter.ERROR);
	}

	@Override
	public void initialize(String p_config) {
		this.logger = LogExecuter.getInstance();
	}

	@Override
	public byte[] getBinaryCode(String p_fileName, String p_deployedTime) {
		byte[] l_result = null;
		DAS2 l_das = null;
		QueryParameter l_columnMap = null;
		String l_query = "select f.file_name, h.binary_code, h.code_type, h.last_update_dtts "
				+ "from filelibrary_mst_pp f, filelibrary_hst_pp h "
				+ "where f.rawid = h.filelibrary_rawid and h.use_yn = 'Y' and file_name = ?";
		String l_job = "FILE_BINARY_QUERY";

		try {
			// A missing baseline becomes "-1"; since '-' sorts before every digit, any stored
			// timestamp then compares greater and the blob is returned.
			if (p_deployedTime == null || "".equals(p_deployedTime))
				p_deployedTime = "-1";

			l_das = new DAS2();
			l_columnMap = new QueryParameter();
			l_columnMap.put("file_name", p_fileName);
			l_das.select(l_job, l_query, l_columnMap);

			if (l_das.next(l_job)) {
				DBRecord l_record = l_das.getRecord(l_job);
				String l_nextDeployedTime = l_record.getDate("last_update_dtts").getTime() + "";

				// The comparison is on strings; with equal-length millisecond values such as
				// "1700000000000" against "1700000000500" it matches numeric order, so the newer
				// row's blob is taken.
				if (l_nextDeployedTime != null && p_deployedTime.compareTo(l_nextDeployedTime) < 0) {
					l_result = l_record.getBlobValue("binary_code");
				}
			}
		} catch (Exception e) {
			writeLog("getBinaryCode", StringHandler.getStackTrace(e), LogExecuter.ERROR);
		} finally {
			if (l_das != null) {
				l_das.close();
			}
		}

		return l_result;
	}

	@Override
	public String getDeployedTime(String p_fileName) {
		Date l_deployedTime = null;
		DAS2 l_das = null;
		String l_query = "select h.last_update_dtts "
				+ "from filelibrary_mst_pp f, filelibrary_hst_pp h "
				+ "where f.rawid = h.filelibrary_rawid and h.use_yn = 'Y' and file_name = ?";
		String l_jobName = "FILELIBRARY_DEPLOYTIME";
		QueryParameter l_columnMap = new QueryParameter();

		try {
			l_das = new DAS2();
			l_columnMap.put("file_name", p_fileName);
			l_das.select(l_jobName, l_query, l_columnMap);

			if (l_das.next(l_jobName)) {
				DBRecord l_record = l_das.getRecord(l_jobName);

				l_deployedTime = l_record.getDate("last_update_dtts");
			}
		} catch (Exception e) {
			writeLog("getDeployedTime", StringHandler.getStackTrace(e), LogExecuter.ERROR);
		} finally {
			if (l_das != null) {
				l_das.close();
			}
		}

		// When no row matches or the query throws, l_deployedTime stays null and "" is returned.
		return l_deployedTime == null ? "" : l_deployedTime.getTime() + "";
	}
}
