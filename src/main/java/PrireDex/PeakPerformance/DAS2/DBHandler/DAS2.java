/*
 * Opens one JDBC connection when constructed, using the url, user and password read from
 * das2.properties on the classpath, and keeps it until close. select binds the parameters in the
 * order they were put and stores the open ResultSet under a job name. next moves that job's
 * cursor, and getRecord copies the current row into a DBRecord, so a caller runs select, then next
 * before each getRecord, and close last. Failures are thrown as SQLException, except in close,
 * which logs them.
 */
package PrireDex.PeakPerformance.DAS2.DBHandler;

import PrireDex.PeakPerformance.DAS2.Util.QueryParameter;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Runs queries on one JDBC connection, whose url, user and password come from das2.properties on
 * the classpath. Each query's result is kept under its job name.
 */
public class DAS2 {

	private static final String SETTINGS = "/das2.properties";

	private final Connection connection;
	/**
	 * A second select with the same job name replaces the earlier result in the map.
	 */
	private final HashMap<String, ResultSet> jobList = new HashMap<String, ResultSet>();

	/**
	 * The message is prefixed with the class and method names, separated by tabs, and the mode is
	 * cast to the logger's short level.
	 */
	private void writeLog(String p_functionName, String p_message, int p_mode) {
		LogExecuter l_logger = LogExecuter.getInstance();
		l_logger.write(l_logger.getDefaultLoggerName(), "DAS2\t" + p_functionName + "\t" + p_message, (short) p_mode);
	}

	public DAS2() throws Exception {
		Properties l_settings = new Properties();
		try (InputStream l_in = DAS2.class.getResourceAsStream(SETTINGS)) {
			// getResourceAsStream returns null instead of throwing when the file is missing, so
			// this check turns that case into an SQLException that names the file.
			if (l_in == null)
				throw new SQLException("Can't find the settings file " + SETTINGS);
			l_settings.load(l_in);
		}
		connection = DriverManager.getConnection(l_settings.getProperty("url"), l_settings.getProperty("user"), l_settings.getProperty("password"));
	}

	public void select(String p_job, String p_query, QueryParameter p_parameter) throws SQLException {
		PreparedStatement l_statement = connection.prepareStatement(p_query);
		// JDBC parameter indexes start at 1.
		int l_index = 1;
		for (Object l_value : p_parameter.values())
			l_statement.setObject(l_index++, l_value);
		jobList.put(p_job, l_statement.executeQuery());
	}

	public boolean next(String p_job) throws SQLException {
		// The job must have been stored by select first; for an unknown name get returns null and
		// this call throws a NullPointerException.
		return jobList.get(p_job).next();
	}

	/**
	 * The current row of the job, with each BLOB read into a byte array.
	 */
	public DBRecord getRecord(String p_job) throws SQLException {
		ResultSet l_result = jobList.get(p_job);
		ResultSetMetaData l_meta = l_result.getMetaData();
		DBRecord l_record = new DBRecord();

		for (int i = 1; i <= l_meta.getColumnCount(); i++) {
			Object l_value = l_result.getObject(i);
			if (l_value instanceof Blob)
				l_value = ((Blob) l_value).getBytes(1, (int) ((Blob) l_value).length());
			// The column label is the key, so an alias in the query names the column; DBRecord
			// lowercases it.
			l_record.put(l_meta.getColumnLabel(i), l_value);
		}
		return l_record;
	}

	/**
	 * Closes the connection with its statements. A failure is logged.
	 */
	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			writeLog("close", StringHandler.getStackTrace(e), LogExecuter.ERROR);
		}
	}
}
