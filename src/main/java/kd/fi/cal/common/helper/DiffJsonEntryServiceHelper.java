/*
 * Passes a JSON sub-entry data set query through unchanged to JsonEntryServiceHelper with the same
 * arguments.
 */
package kd.fi.cal.common.helper;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * 差异单（标准成本差异单）的JSON子分录查询
 */
public class DiffJsonEntryServiceHelper {

	public static DataSet queryJsonSubEntryDataSet(String algoKey, String entity, String selectFields,
			String subEntryPath, QFilter[] filters, String orderBy) {
		return JsonEntryServiceHelper.queryJsonSubEntryDataSet(algoKey, entity, selectFields, subEntryPath, filters,
				orderBy);
	}
}
