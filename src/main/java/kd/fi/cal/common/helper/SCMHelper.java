/*
 * Collects the ids of im_invscheme rows or bd_invtype rows whose isforwardamount flag is true,
 * through one shared query that differs only in the entity; every call runs a fresh query.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应链基础资料：参与存货核算（isforwardamount）的库存事务与库存类型
 */
public class SCMHelper {

	public static Set<Long> getCalInvSchemes() {
		return getForwardAmountIds("im_invscheme");
	}

	public static Set<Long> getCalInvTypes() {
		return getForwardAmountIds("bd_invtype");
	}

	private static Set<Long> getForwardAmountIds(String entity) {
		Set<Long> ids = new HashSet<>(64);
		for (DynamicObject row : QueryServiceHelper.query(entity, "id",
				new QFilter("isforwardamount", "=", true).toArray())) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}
}
