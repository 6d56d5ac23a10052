/*
 * Answers lookups between business organisations, accounting organisations, cost accounts and
 * calculation ranges through queries on bd_accountingsys, cal_bd_costaccount and cal_bd_calrange.
 * An accounting system links business organisations (bizorg) to accounting organisations
 * (bizacctorg) in its bizorgentry rows, and a cost account belongs to one system and one
 * accounting organisation, so the pair calsystem and calorg joins accounts to owners. Most account
 * queries start from getEnableAcctFilter, and range queries from getEnableRangeFilter.
 */
package kd.fi.cal.common.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计核算体系（bd_accountingsys：分录 bizorgentry 的核算组织 bizacctorg 与业务组织 bizorg）与成本账簿的关系
 */
public class AccountingSysHelper {

	private static final String ACCOUNTING_SYS = "bd_accountingsys";

	private static final String COST_ACCOUNT = "cal_bd_costaccount";

	/** 核算组织下的核算体系分录 */
	public static DynamicObjectCollection getAccountingSysColls(List<Long> calOrgIds, String selectFields) {
		return QueryServiceHelper.query(ACCOUNTING_SYS, selectFields,
				new QFilter("bizorgentry.bizacctorg", "in", calOrgIds).toArray());
	}

	/** 业务组织所在的核算体系：id（核算体系）、calorgid（核算组织） */
	public static DynamicObjectCollection getAccountingSysCollsByOwner(Long ownerId, String selectFields) {
		// A null selectFields gives the default columns id and calorgid that getCalOrgIds reads.
		String fields = selectFields == null ? "id,bizorgentry.bizacctorg as calorgid" : selectFields;
		return QueryServiceHelper.query(ACCOUNTING_SYS, fields,
				new QFilter("bizorgentry.bizorg", "=", ownerId).toArray());
	}

	/** 业务组织对应的核算组织 */
	public static Long[] getCalOrgIds(Long ownerId) {
		// LinkedHashSet drops duplicate accounting organisations and keeps query order.
		Set<Long> calOrgIds = new LinkedHashSet<>(8);
		for (DynamicObject row : getAccountingSysCollsByOwner(ownerId, null)) {
			calOrgIds.add(row.getLong("calorgid"));
		}
		return calOrgIds.toArray(new Long[0]);
	}

	/** 成本账簿（按其核算体系与核算组织）关联的业务组织 */
	public static Long[] getOwners(Long costAccountId) {
		DynamicObject acct = QueryServiceHelper.queryOne(COST_ACCOUNT, "calsystem,calorg",
				new QFilter("id", "=", costAccountId).toArray());
		if (acct == null) {
			// An unknown account id gives an empty array, not null.
			return new Long[0];
		}
		QFilter filter = new QFilter("id", "=", acct.getLong("calsystem"));
		// Both conditions are needed; the system id alone would match the owners of every
		// accounting organisation in that system.
		filter.and("bizorgentry.bizacctorg", "=", acct.getLong("calorg"));
		Set<Long> owners = new LinkedHashSet<>(8);
		for (DynamicObject row : QueryServiceHelper.query(ACCOUNTING_SYS, "bizorgentry.bizorg as owner",
				filter.toArray())) {
			owners.add(row.getLong("owner"));
		}
		return owners.toArray(new Long[0]);
	}

	/** 核算组织关联的业务组织（经由非集团的可用成本账簿） */
	public static Map<Long, Set<Long>> getOwnersByCalorgIds(Set<Long> calOrgIds) {
		Map<Long, Set<Long>> result = new HashMap<>(16);
		QFilter filter = getEnableAcctFilter();
		filter.and("calorg", "in", calOrgIds);
		new CalGroupAccountHelper().addNotGroupAcctFilterSelf(filter);
		for (DynamicObject acct : QueryServiceHelper.query(COST_ACCOUNT, "id,calorg", filter.toArray())) {
			// An accounting organisation appears in the result once it has a qualifying account,
			// even if that account has no owners.
			Set<Long> owners = result.computeIfAbsent(acct.getLong("calorg"), k -> new HashSet<>(16));
			// Each account costs two more queries in getOwners, so the query count grows with the
			// number of accounts.
			for (Long owner : getOwners(acct.getLong("id"))) {
				owners.add(owner);
			}
		}
		return result;
	}

	/** 同上，另含核算组织下集团账簿的核算范围账簿所关联的业务组织 */
	public static Map<Long, Set<Long>> getGroupAccount_OwnersByCalOrgIds(Set<Long> calOrgIds) {
		// Starts from the plain result, then adds owners reached through accounts whose book type
		// has groupcosttype "C".
		Map<Long, Set<Long>> result = getOwnersByCalorgIds(calOrgIds);
		QFilter filter = getEnableAcctFilter();
		filter.and("calorg", "in", calOrgIds);
		filter.and("booktype.groupcosttype", "=", "C");
		for (DynamicObject acct : QueryServiceHelper.query(COST_ACCOUNT, "id,calorg", filter.toArray())) {
			Set<Long> owners = result.computeIfAbsent(acct.getLong("calorg"), k -> new HashSet<>(16));
			// Only the range map's account ids are used; each goes through getOwners, so one group
			// account costs two queries per range account.
			for (Long rangeAcctId : getRangeAcctIdOrgIdMap(acct.getLong("id")).keySet()) {
				for (Long owner : getOwners(rangeAcctId)) {
					owners.add(owner);
				}
			}
		}
		return result;
	}

	/** 指定核算账簿类型（accountcosttype）的成本账簿id与类型 */
	public static Map<Long, String> getCostAcctIdTypeMap(Set<String> accountCostTypes) {
		Map<Long, String> result = new HashMap<>(16);
		for (DynamicObject acct : QueryServiceHelper.query(COST_ACCOUNT, "id,accountcosttype",
				new QFilter("accountcosttype", "in", accountCostTypes).toArray())) {
			result.put(acct.getLong("id"), acct.getString("accountcosttype"));
		}
		return result;
	}

	/** 集团账簿的核算范围：其它可用的法人（A类）账簿及其核算组织 */
	public static Map<Long, Long> getRangeAcctIdOrgIdMap(Long groupAcctId) {
		QFilter filter = getEnableAcctFilter();
		filter.and("accountcosttype", "=", "A");
		// The group account itself is excluded, and the result is not limited to its accounting
		// organisation.
		filter.and("id", "!=", groupAcctId);
		new CalGroupAccountHelper().addNotGroupAcctFilterSelf(filter);
		Map<Long, Long> result = new HashMap<>(16);
		for (DynamicObject acct : QueryServiceHelper.query(COST_ACCOUNT, "id,calorg", filter.toArray())) {
			result.put(acct.getLong("id"), acct.getLong("calorg"));
		}
		return result;
	}

	/** 账簿的可用核算范围中是否有指定计价方法 */
	public static boolean isHasAcctType(Set<Long> costAccountIds, Set<String> accountTypes) {
		QFilter filter = getEnableRangeFilter(costAccountIds);
		filter.and("accounttype", "in", accountTypes);
		// exists answers yes or no without loading the matching ranges.
		return QueryServiceHelper.exists("cal_bd_calrange", filter.toArray());
	}

	/** 账簿的可用核算范围的划分依据或核算维度中是否含物料 */
	public static boolean isHasMatDimOrMat(Set<Long> costAccountIds) {
		// The aliased sub-fields are each read as a comma-separated list of field names.
		for (DynamicObject range : QueryServiceHelper.query("cal_bd_calrange",
				"dividebasis.dividebasis as dividebasis,caldimension.caldimension as caldimension",
				getEnableRangeFilter(costAccountIds).toArray())) {
			if (containsField(range.getString("dividebasis"), "material")
					|| containsField(range.getString("caldimension"), "material")) {
				// Returns at the first range that names material in either list.
				return true;
			}
		}
		return false;
	}

	/** 全部可用成本账簿 */
	public static Set<Long> getAllEnableAcctIds() {
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject acct : QueryServiceHelper.query(COST_ACCOUNT, "id", getEnableAcctFilter().toArray())) {
			ids.add(acct.getLong("id"));
		}
		return ids;
	}

	/** 账簿中可用者的id与名称 */
	public static Map<Long, String> getAssociationCostAccountNameMap(Set<Long> costAccountIds) {
		QFilter filter = getEnableAcctFilter();
		filter.and("id", "in", costAccountIds);
		Map<Long, String> result = new HashMap<>(16);
		for (DynamicObject acct : QueryServiceHelper.query(COST_ACCOUNT, "id,name", filter.toArray())) {
			result.put(acct.getLong("id"), acct.getString("name"));
		}
		return result;
	}

	/** 业务组织经核算体系关联的可用成本账簿：owner,costaccount,booktype,isingroup */
	public static DataSet getAccountingSysCostaccountDataSetByOwners(Set<Long> ownerIds) {
		DataSetBuilder builder = createBuilder("owner");
		QFilter sysFilter = new QFilter("bizorgentry.bizorg", "in", ownerIds);
		Map<String, Set<Long>> sysOrgOwners = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query(ACCOUNTING_SYS,
				"id,bizorgentry.bizacctorg as calorg,bizorgentry.bizorg as owner", sysFilter.toArray())) {
			// Keeps only rows whose own owner was requested, so other organisations of a matched
			// system are left out.
			if (ownerIds.contains(row.getLong("owner"))) {
				// The key joins system id and accounting organisation id, e.g. system 5 and
				// organisation 7 give "5_7", the same form built below from each account's
				// calsystem and calorg.
				sysOrgOwners.computeIfAbsent(row.getLong("id") + "_" + row.getLong("calorg"), k -> new HashSet<>(8))
						.add(row.getLong("owner"));
			}
		}
		// All usable accounts are loaded and matched against the keys in memory rather than
		// filtered in the query.
		for (DynamicObject acct : QueryServiceHelper.query(COST_ACCOUNT,
				"id,calsystem,calorg,booktype,booktype.isingroup as isingroup", getEnableAcctFilter().toArray())) {
			Set<Long> owners = sysOrgOwners.get(acct.getLong("calsystem") + "_" + acct.getLong("calorg"));
			if (owners != null) {
				for (Long owner : owners) {
					// One row per owner and account, with columns in the order createBuilder
					// declares.
					builder.append(new Object[] { owner, acct.getLong("id"), acct.getLong("booktype"),
							acct.getBoolean("isingroup") });
				}
			}
		}
		return builder.build();
	}

	/** 利润中心对应的可用成本账簿：profitcenter,costaccount,booktype,isingroup */
	public static DataSet getCostaccountDataSetByProfitCenters(Set<Long> profitCenterIds) {
		DataSetBuilder builder = createBuilder("profitcenter");
		QFilter filter = getEnableAcctFilter();
		filter.and("profitcenterentry.profitcenter", "in", profitCenterIds);
		for (DynamicObject acct : QueryServiceHelper.query(COST_ACCOUNT,
				"id,profitcenterentry.profitcenter as profitcenter,booktype,booktype.isingroup as isingroup",
				filter.toArray())) {
			// The contains check keeps only the requested profit centres among an account's profit
			// centre rows.
			if (profitCenterIds.contains(acct.getLong("profitcenter"))) {
				builder.append(new Object[] { acct.getLong("profitcenter"), acct.getLong("id"),
						acct.getLong("booktype"), acct.getBoolean("isingroup") });
			}
		}
		return builder.build();
	}

	private static DataSetBuilder createBuilder(String keyField) {
		// The first column is named by the caller, owner or profitcenter; the other three are
		// shared by both datasets.
		RowMeta rowMeta = new RowMeta(new Field[] { new Field(keyField, DataType.LongType),
				new Field("costaccount", DataType.LongType), new Field("booktype", DataType.LongType),
				new Field("isingroup", DataType.BooleanType) });
		return Algo.create(AccountingSysHelper.class.getName()).createDataSetBuilder(rowMeta);
	}

	private static QFilter getEnableAcctFilter() {
		// enable "1" and status "C" mark a usable cost account throughout this class.
		QFilter filter = new QFilter("enable", "=", "1");
		filter.and("status", "=", "C");
		return filter;
	}

	private static QFilter getEnableRangeFilter(Collection<Long> costAccountIds) {
		QFilter filter = new QFilter("costaccount", "in", costAccountIds);
		filter.and("enable", "=", "1");
		filter.and("status", "=", "C");
		return filter;
	}

	private static boolean containsField(String fields, String field) {
		if (fields == null) {
			return false;
		}
		for (String f : fields.split(",")) {
			// Exact match after trimming, e.g. "lot, material" contains material, but
			// "materialgroup" does not.
			if (field.equals(f.trim())) {
				return true;
			}
		}
		return false;
	}
}
