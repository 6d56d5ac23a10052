/*
 * Loads, once per instance, the ids of cost accounts whose book type has group cost type C. It
 * then adds a not-in condition on those ids to a QFilter or to SQL. When no such accounts exist,
 * every method leaves the filter or SQL unchanged.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 排除集团核算账簿（账簿类型的集团成本类型为 C）的过滤条件
 */
public class CalGroupAccountHelper {

	private Set<Long> groupAcctIds;

	/** 集团核算账簿id */
	private Set<Long> getGroupAcctIds() {
		// Cached per instance, so only a new instance sees accounts added later.
		if (groupAcctIds == null) {
			groupAcctIds = new HashSet<>(8);
			for (DynamicObject acct : QueryServiceHelper.query("cal_bd_costaccount", "id",
					new QFilter("booktype.groupcosttype", "=", "C").toArray())) {
				groupAcctIds.add(acct.getLong("id"));
			}
		}
		return groupAcctIds;
	}

	/** 单据（成本记录、核算单等）按 costaccount 字段排除集团账簿 */
	public void addNotGroupAcctFilter4Bill(QFilter filter) {
		addNotGroupAcctFilterByAcctFieldIf("costaccount", filter, true);
	}

	/** 成本账簿本身排除集团账簿 */
	public void addNotGroupAcctFilterSelf(QFilter filter) {
		addNotGroupAcctFilterByAcctFieldIf("id", filter, true);
	}

	public void addNotGroupAcctFilterSelfIf(QFilter filter, boolean filterGroupAcct) {
		addNotGroupAcctFilterByAcctFieldIf("id", filter, filterGroupAcct);
	}

	public void addNotGroupAcctFilterByAcctFieldIf(String acctField, QFilter filter, boolean filterGroupAcct) {
		// When filterGroupAcct is false, the account query is skipped entirely.
		if (filterGroupAcct && !getGroupAcctIds().isEmpty()) {
			filter.and(acctField, "not in", getGroupAcctIds());
		}
	}

	/** 成本记录更新SQL追加排除集团账簿的条件 */
	public String addNotGroupAcctFilter4CostRecordSql(String sql, Set<Long> bizBillIds) {
		if (getGroupAcctIds().isEmpty()) {
			return sql;
		}
		StringBuilder sb = new StringBuilder(sql).append(" and fcostaccountid not in (");
		for (Long id : getGroupAcctIds()) {
			sb.append(id.longValue()).append(',');
		}
		// Replaces the trailing comma with a closing bracket; for example, ids 7 and 9 append and
		// fcostaccountid not in (7,9).
		sb.setCharAt(sb.length() - 1, ')');
		return sb.toString();
	}
}
