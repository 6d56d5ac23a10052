/*
 * Loads the cost records of one business entity for the configured bill ids and flattens each
 * record entry into a map of field values, with head values overlaid by entry values of the same
 * name. Unless setExplainFromDb(true) is called first, each entry's range and accounting type are
 * recomputed with AccountTypeHelperNew rather than taken as stored. All setters must be called
 * before explain.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 解释业务单据的核算成本记录分录：字段值（基础资料取id）及核算范围、计价方法
 */
public class AccountTypeExplainHelper {

	private final String entity;

	/**
	 * Defaults to an empty set; explain puts it into an in-condition as given.
	 */
	private Set<Long> billIds = new HashSet<>(16);

	private boolean explainFromDb = false;

	private boolean accountIdSplit = false;

	public AccountTypeExplainHelper(String entity) {
		this.entity = entity;
	}

	public void setBillIds(Set<Long> billIds) {
		this.billIds = billIds;
	}

	/** 是否取成本记录上已记录的核算范围与计价方法（否则重新匹配） */
	public void setExplainFromDb(boolean explainFromDb) {
		this.explainFromDb = explainFromDb;
	}

	/** key 是否按成本账簿区分：“账簿id_分录id”，否则为分录id */
	public void setAccountIdSplit(boolean accountIdSplit) {
		this.accountIdSplit = accountIdSplit;
	}

	/** 分录key -> 字段值（含 bizentityobject 单据实体编码、bizbillid、calrange、accounttype） */
	public Map<String, Map<String, Object>> explain() {
		QFilter filter = new QFilter("bizentityobject", "=", entity);
		filter.and("bizbillid", "in", billIds);
		// A null field list loads the records with all their fields, so toValues sees every
		// property.
		DynamicObject[] records = BusinessDataServiceHelper.load("cal_costrecord", null, filter.toArray());
		Map<Long, List<DynamicObject>> acctRanges = null;
		if (!explainFromDb) {
			Set<Long> acctIds = new HashSet<>(16);
			for (DynamicObject record : records) {
				acctIds.add(record.getLong("costaccount_id"));
			}
			// Ranges for all accounts are loaded in one query rather than per record.
			acctRanges = AccountTypeHelperNew.loadRanges(acctIds);
		}
		Map<String, Map<String, Object>> result = new HashMap<>(16);
		for (DynamicObject record : records) {
			Long acctId = record.getLong("costaccount_id");
			Map<String, Object> headValues = toValues(record);
			headValues.put("bizentityobject", entity);
			for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
				Map<String, Object> values = new HashMap<>(headValues);
				// Entry values are put after head values, so an entry field overrides a head field
				// of the same name.
				values.putAll(toValues(entry));
				if (!explainFromDb) {
					DynamicObject range = AccountTypeHelperNew.matchRange(acctRanges.get(acctId), record, entry);
					// No matching range stores nulls, replacing whatever the entry held under
					// these keys.
					values.put("calrange", range == null ? null : range.getPkValue());
					values.put("accounttype", range == null ? null : range.getString("accounttype"));
				}
				// Example: account 10 and entry 55 give "10_55", or "55" without the split; a
				// repeated key keeps only the last map.
				String key = accountIdSplit ? acctId + "_" + entry.getPkValue() : String.valueOf(entry.getPkValue());
				result.put(key, values);
			}
		}
		return result;
	}

	private static Map<String, Object> toValues(DynamicObject obj) {
		Map<String, Object> values = new HashMap<>(64);
		for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
			Object value = obj.get(prop.getName());
			// Referenced objects are reduced to their primary key, and collections such as entry
			// lists never enter the map.
			if (value instanceof DynamicObject) {
				value = ((DynamicObject) value).getPkValue();
			}
			if (!(value instanceof Iterable)) {
				values.put(prop.getName(), value);
			}
		}
		return values;
	}
}
