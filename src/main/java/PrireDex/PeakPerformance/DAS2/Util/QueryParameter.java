package PrireDex.PeakPerformance.DAS2.Util;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Named query parameters, bound to the ?s of a query in the order they were put.
 */
public class QueryParameter {

	private final LinkedHashMap<String, Object> parameterList = new LinkedHashMap<String, Object>();

	public void put(String p_name, Object p_value) {
		parameterList.put(p_name, p_value);
	}

	public Collection<Object> values() {
		return parameterList.values();
	}
}
