/*
 * Keeps, per cost account, period and write-off type, the earliest bookdate seen in
 * cal_writeoffbookdate; both methods address that row through the same getFilter.
 */
package kd.fi.cal.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核销记账日期：按成本账簿、期间、核销类型（I采购、S销售）记录核销生成的成本记录的最早记账日期
 */
public class WriteOffServerHelper {

	private static final String ENTITY = "cal_writeoffbookdate";

	public static void saveCalPurWriteoffBookdate(DynamicObject costRecord, String type) {
		Date bookdate = costRecord.getDate("bookdate");
		// Cost records without a bookdate leave the stored value unchanged.
		if (bookdate == null) {
			return;
		}
		QFilter q = getFilter(costRecord.getLong("costaccount_id"), costRecord.getLong("period_id"), type);
		DynamicObject[] infos = BusinessDataServiceHelper.load(ENTITY, "costaccount,period,type,bookdate", q.toArray());
		DynamicObject info;
		if (infos.length > 0) {
			info = infos[0];
			// Only an earlier date replaces the stored one: with day 10 stored, a record on day 5
			// updates it, while day 12 or day 10 returns without saving.
			if (!bookdate.before(info.getDate("bookdate"))) {
				return;
			}
		} else {
			info = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			info.set("costaccount_id", costRecord.getLong("costaccount_id"));
			info.set("period_id", costRecord.getLong("period_id"));
			info.set("type", type);
		}
		info.set("bookdate", bookdate);
		SaveServiceHelper.save(new DynamicObject[] { info });
	}

	public static Date getMinBookDateByPurAccountId(Long costAccountId, long periodId, String type) {
		DynamicObject info = QueryServiceHelper.queryOne(ENTITY, "bookdate", getFilter(costAccountId, periodId, type).toArray());
		// Null when nothing has been recorded for that account, period and type.
		return info == null ? null : info.getDate("bookdate");
	}

	private static QFilter getFilter(Long costAccountId, long periodId, String type) {
		QFilter q = new QFilter("costaccount", "=", costAccountId);
		q.and("period", "=", periodId);
		q.and("type", "=", type);
		return q;
	}
}
