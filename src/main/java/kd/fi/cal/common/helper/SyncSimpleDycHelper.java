/*
 * Loads only id, bill number and status of the given bills of one entity, the minimal data needed
 * for sync checks.
 */
package kd.fi.cal.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 加载同步校验所需的业务单据简要数据（id、单据编号、单据状态）
 */
public class SyncSimpleDycHelper {

	public DynamicObject[] getSimpleBillDycs(String entity, Set<Long> billIds) {
		return BusinessDataServiceHelper.load(entity, "id,billno,billstatus",
				new QFilter("id", "in", billIds).toArray());
	}
}
