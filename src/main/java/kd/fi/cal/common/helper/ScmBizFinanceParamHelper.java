/*
 * Reads bd_scmbizfin_param settings: whether any enabled record exists, whether that is true
 * together with two supply-chain parameters, each organization's estimate booking mode, and
 * whether organizations sharing a general-ledger book agree on that mode. The map from
 * queryEstimateBookMode has the form validateGlAccountBookConsistency takes.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应链业财参数（bd_scmbizfin_param）：后台开关及各组织的暂估记账模式
 */
public class ScmBizFinanceParamHelper {

	private static final String ENTITY = "bd_scmbizfin_param";

	/** 业财后台参数开关 */
	public static boolean isBizFinParamEnabled() {
		return QueryServiceHelper.exists(ENTITY, new QFilter("enable", "=", true).toArray());
	}

	/** 联用参数KC0001、KC0005与业财后台参数开关都启用 */
	public static boolean isAllLinkageParamEnabled() {
		// Evaluation stops early: a disabled KC0001 skips the other two lookups.
		return ScmParamsHelper.isEnable("KC0001") && ScmParamsHelper.isEnable("KC0005") && isBizFinParamEnabled();
	}

	/** 组织 -> 暂估记账模式，未配置的组织不在结果中 */
	public static Map<Long, String> queryEstimateBookMode(Collection<Long> orgIds) {
		Map<Long, String> result = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entry.org,entry.estimatebookmode",
				new QFilter("entry.org", "in", orgIds).toArray())) {
			String mode = row.getString("entry.estimatebookmode");
			// Blank or whitespace-only modes are left out, so callers find no entry instead of an
			// empty mode.
			if (mode != null && !mode.trim().isEmpty()) {
				result.put(row.getLong("entry.org"), mode);
			}
		}
		return result;
	}

	/** 同一总账账簿下的组织暂估记账模式须一致，返回不一致的说明 */
	public static List<String> validateGlAccountBookConsistency(Map<Long, String> orgModeMap) {
		List<String> errors = new ArrayList<>(4);
		Map<Long, Long> bookOrgMap = new HashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entry.org,entry.glaccountbook",
				new QFilter("entry.org", "in", orgModeMap.keySet()).toArray())) {
			long bookId = row.getLong("entry.glaccountbook");
			Long orgId = row.getLong("entry.org");
			// Rows without a book id are skipped.
			if (bookId == 0L) {
				continue;
			}
			// The first organization seen for a book is the reference, and each later organization
			// of that book that differs from it adds one error.
			Long firstOrgId = bookOrgMap.putIfAbsent(bookId, orgId);
			// Modes are compared as text, so two organizations both absent from orgModeMap compare
			// equal ("null" with "null").
			if (firstOrgId != null && !String.valueOf(orgModeMap.get(firstOrgId)).equals(String.valueOf(orgModeMap.get(orgId)))) {
				errors.add(String.format("glaccountbook=%d: org %d mode %s, org %d mode %s", bookId, firstOrgId,
						orgModeMap.get(firstOrgId), orgId, orgModeMap.get(orgId)));
			}
		}
		return errors;
	}
}
