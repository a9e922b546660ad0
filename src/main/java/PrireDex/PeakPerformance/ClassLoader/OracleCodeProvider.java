/*
 * Reads the active class binary and its last update time from the file library tables through
 * DAS2, keyed by file name. getBinaryCode hands back the blob only when the stored time, as an
 * epoch-millisecond string, sorts after the caller's baseline. getDeployedTime reports that same
 * time, or "" if nothing is found. Both methods open a fresh DAS2 per call, close it in finally,
 * and log any exception instead of throwing, so initialize must run first to set the logger.
 */
package PrireDex.PeakPerformance.ClassLoader;

import PrireDex.PeakPerformance.DAS2.DBHandler.DAS2;
import PrireDex.PeakPerformance.DAS2.DBHandler.DBRecord;
import PrireDex.PeakPerformance.DAS2.Util.QueryParameter;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;

public class OracleCodeProvider implements IRuntimeCodeProvider{

	private LogExecuter logger = null;
	
    /**
     * Messages are prefixed with the class and method names, tab separated, and always written at
     * ERROR level.
     */
    private void writeLog(String p_functionName, String p_message, int p_mode){
		String l_msg = "OracleCodeProvider";
		l_msg += "\t" + p_functionName;
		l_msg += "\t" + p_message;
		
		this.logger.write(this.logger.getDefaultLoggerName(), l_msg, LogExecuter.ERROR);
    }
    /**
     * config 정보가 파라미터로 넘어오더라도, 무시된다. 
     */
    @Override
    public void initialize(String p_config)
    {
    	this.logger = LogExecuter.getInstance();
    }
   
    /**
	 * DB에 저장된 배포본이 p_deployedTime보다 새로우면 그 바이너리를 반환하고, 아니면 null을 반환한다.
	 * 
	 * 파일을 불러오는데 실패하는 경우, error level의 로그를 남긴다.
	 */    
    @Override
    public byte[] getBinaryCode(String p_fileName, String p_deployedTime) {
    	byte[] l_result = null;
    	DAS2 l_das = null;
    	QueryParameter l_columnMap = null;
    	String l_query = "select h.binary_code, h.last_update_dtts "
    			+ "from filelibrary_mst_pp f, filelibrary_hst_pp h "
    			+ "where f.rawid = h.filelibrary_rawid and h.use_yn = 'Y' and file_name = ?";
    	String l_job = "FILE_BINARY_QUERY";

    	try {
    		// 1. 기준 배포시간이 없으면 -1
    		// Unlike the MSSql provider, a baseline of only whitespace also becomes "-1" here.
    		if (p_deployedTime == null || "".equals(p_deployedTime.trim()))
    			p_deployedTime = "-1";

    		// 2. 쿼리처리
    		l_das = new DAS2();
    		l_columnMap = new QueryParameter();
    		l_columnMap.put("file_name", p_fileName);
    		l_das.select(l_job, l_query, l_columnMap);

    		// 3. 가지고 온 데이터 proc
    		if (l_das.next(l_job)) {
    			DBRecord l_record = l_das.getRecord(l_job);
    			// Only the first matching row is read, and its date is turned into epoch
    			// milliseconds; for example, a timestamp one second after the epoch gives "1000".
    			String l_nextDeployedTime = l_record.getDate("last_update_dtts").getTime() + "";

    			// With the "-1" baseline any stored time passes, because '-' sorts before every
    			// digit.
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

    /**
	 * DB에 저장된 배포시간을 반환한다. 조회되지 않으면 빈 문자열을 반환한다. 에러 처리는 위와 동일하다.
	 */
	@Override
	public String getDeployedTime(String p_fileName) {
    	String l_deployedTime = "";
		DAS2 l_das = null;
		String l_query = "select h.last_update_dtts "
				+ "from filelibrary_mst_pp f, filelibrary_hst_pp h "
				+ "where  f.rawid = h.filelibrary_rawid and h.use_yn = 'Y' and file_name = ?";
		String l_jobName = "FILELIBRARY_DEPLOYTIME";
		QueryParameter l_columnMap = new QueryParameter();

		try {
			l_das = new DAS2();
			l_columnMap.put("file_name", p_fileName);
			l_das.select(l_jobName, l_query, l_columnMap);

			if (l_das.next(l_jobName)) {// 첫 번째 행만 사용
				DBRecord l_record = l_das.getRecord(l_jobName);
				l_deployedTime = l_record.getDate("last_update_dtts").getTime() + "";
			}
		} catch (Exception e) {
			writeLog("getDeployedTime", StringHandler.getStackTrace(e), LogExecuter.ERROR);
		} finally {
			if (l_das != null) {
				l_das.close();
			}
		}

		// Stays "" when no row matches or the lookup throws.
		return l_deployedTime;
    }
}
