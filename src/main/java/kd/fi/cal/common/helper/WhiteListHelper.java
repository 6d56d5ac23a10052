/*
 * Writes and deletes whitelist rows in cal_whitelist, each pairing an entity name, a bill id and
 * an operation code.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据自动操作白名单（如自动生成凭证auditvoucher）
 */
public class WhiteListHelper {

	private static final String ENTITY = "cal_whitelist";

	public static void writeWhiteList(String entity, List<Long> billIds, String operation) {
		// No existing rows are checked, so writing the same bill and operation twice stores two
		// rows.
		List<DynamicObject> infos = new ArrayList<>(billIds.size());
		for (Long billId : billIds) {
			DynamicObject info = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			info.set("entityobject", entity);
			info.set("billid", billId);
			info.set("operation", operation);
			infos.add(info);
		}
		SaveServiceHelper.save(infos.toArray(new DynamicObject[0]));
	}

	public static void deleteWhiteList(String entity, List<Long> billIds, String operation) {
		// Deletion removes every row for the entity, listed bill ids and operation, including
		// duplicates.
		QFilter q = new QFilter("entityobject", "=", entity);
		q.and("billid", "in", billIds);
		q.and("operation", "=", operation);
		DeleteServiceHelper.delete(ENTITY, q.toArray());
	}
}
