/*
 * Flattens header rows whose sub-entries are stored as JSON text into a dataset with one row per
 * sub-entry. The select list is split into header fields and fields under subEntryPath. The header
 * fields and the "<subEntryPath>_json" column are queried together. Each element of the JSON
 * "data" array becomes a row that copies the header values and picks sub-entry values by their
 * position in the JSON "index" array. Column names and types come from an empty query over the
 * original select list. queryDataSetX wraps the same dataset as input for a job session.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询子分录以JSON存放的单据（如标准成本差异单）：子分录存于分录字段“子分录标识json”，格式为
 * {"index":[字段...],"data":[[值...],...]}，查询时每个子分录值展开为一行。
 */
public class JsonEntryServiceHelper {

	public static DataSetX queryDataSetX(String algoKey, JobSession session, String entity, String selectFields,
			String subEntryPath, QFilter[] filters, String orderBy) {
		return session.fromInput(new DataSetInput(queryJsonSubEntryDataSet(algoKey, entity, selectFields, subEntryPath,
				filters, orderBy)));
	}

	public static DataSet queryJsonSubEntryDataSet(String algoKey, String entity, String selectFields,
			String subEntryPath, QFilter[] filters, String orderBy) {
		String subPrefix = subEntryPath + ".";
		String[] items = selectFields.split(",");
		List<String> subFields = new ArrayList<>(items.length);
		StringBuilder headSelect = new StringBuilder();
		// 同名的查询字段只取第一个（调用方可能把同一字段列出两次）
		Set<String> aliases = new HashSet<>(items.length);
		StringBuilder distinctFields = new StringBuilder();
		for (String item : items) {
			// Splits "path as alias" without regard to case; with no alias the path is the alias,
			// e.g. "entry.qty AS q" gives "q" and "material" gives "material".
			String[] pathAlias = item.trim().split("(?i)\\s+as\\s+");
			String alias = pathAlias.length > 1 ? pathAlias[1].trim() : pathAlias[0];
			// Duplicates are found without regard to case, so "Qty" and "qty" count as one column.
			if (!aliases.add(alias.toLowerCase())) {
				continue;
			}
			distinctFields.append(distinctFields.length() == 0 ? "" : ",").append(item);
			if (pathAlias[0].startsWith(subPrefix)) {
				subFields.add(pathAlias[0].substring(subPrefix.length()));
			} else {
				// null marks a header column, which keeps subFields aligned with the output column
				// positions.
				subFields.add(null);
				headSelect.append(pathAlias[0]).append(" as ").append(alias).append(',');
			}
		}
		headSelect.append(subEntryPath).append("_json as subentryjson_");
		selectFields = distinctFields.toString();
		// 结果的字段与类型取自按原查询字段的空查询
		List<QFilter> emptyFilters = new ArrayList<>(4);
		// "1 <> 1" matches no row, so this query only supplies the row metadata.
		emptyFilters.add(QFilter.of("1 <> 1", new Object[0]));
		RowMeta rowMeta;
		try (DataSet meta = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields,
				emptyFilters.toArray(new QFilter[0]), null)) {
			rowMeta = meta.getRowMeta();
		}
		DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
		try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entity, headSelect.toString(), filters, orderBy)) {
			for (Row row : ds) {
				JSONObject json = JSON.parseObject(row.getString("subentryjson_"));
				// A header row with empty JSON or no "data" array produces no output rows.
				if (json == null || json.getJSONArray("data") == null) {
					continue;
				}
				JSONArray index = json.getJSONArray("index");
				JSONArray data = json.getJSONArray("data");
				for (int i = 0; i < data.size(); i++) {
					JSONArray values = data.getJSONArray(i);
					Object[] out = new Object[subFields.size()];
					for (int col = 0; col < out.length; col++) {
						String subField = subFields.get(col);
						if (subField == null) {
							// A header value is read by the output column's field name, which
							// matches the alias given in the header select.
							out[col] = row.get(rowMeta.getFieldName(col));
						} else {
							int pos = index.indexOf(subField);
							// A sub-field absent from "index" yields null; e.g. with index
							// ["qty","price"], subField "price" takes values[1].
							out[col] = pos < 0 ? null : values.get(pos);
						}
					}
					builder.append(out);
				}
			}
		}
		return builder.build();
	}
}
