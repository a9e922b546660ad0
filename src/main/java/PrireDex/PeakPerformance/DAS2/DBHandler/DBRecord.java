package PrireDex.PeakPerformance.DAS2.DBHandler;

import java.util.Date;
import java.util.HashMap;

/**
 * One row of a query result. Column names are matched in any case.
 */
public class DBRecord {

	private final HashMap<String, Object> columnList = new HashMap<String, Object>();

	void put(String p_column, Object p_value) {
		columnList.put(p_column.toLowerCase(), p_value);
	}

	public Date getDate(String p_column) {
		return (Date) columnList.get(p_column.toLowerCase());
	}

	public byte[] getBlobValue(String p_column) {
		return (byte[]) columnList.get(p_column.toLowerCase());
	}
}
