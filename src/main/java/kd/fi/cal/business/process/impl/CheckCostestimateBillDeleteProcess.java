/*
 * Checks whether a bill being processed has any of its entries linked through BOTP tracking to a
 * cost estimate bill (cal_costestimatebill) whose billstatus is "C", and throws a KDBizException
 * with that bill's number if so. The entry collection is named by the "entrykey" argument.
 * getTargetBillID resolves one target bill id and doProcessor reloads that bill to test its
 * status, so the exception fires only when a linked confirmed bill is found. The batch loop in the
 * base class turns the exception into an error entry for the bill.
 */
package kd.fi.cal.business.process.impl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;

public class CheckCostestimateBillDeleteProcess extends AbstractBizProcessor {
	@Override
	public void doProcessor(Map params, DynamicObject bizBill) {
		// Stamps startTime so the error metrics include this bill's processing time.
		super.doProcessor(params,bizBill);
		Long sourceBillId = bizBill.getLong("id");
		String sourceBillType = bizBill.getDataEntityType().getName();
		String entryKey = (String) params.get("entrykey");
		Long targetBillId = getTargetBillID(sourceBillId, sourceBillType, entryKey);
		// No linked cost estimate bill, so the bill passes.
		if (targetBillId == null) {
			return;
		}
		DynamicObject costBill = BusinessDataServiceHelper.loadSingle(targetBillId, "cal_costestimatebill", "id,billno,billstatus");
		// When getTargetBillID falls back to the first linked bill that is not confirmed, this
		// test fails and the bill passes.
		if ("C".equals(costBill.getString("billstatus"))) {
			String msg = String.format(ResManager.loadKDString("下游存在已确认暂估的费用暂估单（单据编号：%1$s）。", "CheckCostestimateBillDeleteProcess_1", "fi-cal-business", new Object[0]), new Object[] { costBill.getString("billno") });
			throw new KDBizException(msg);
		}
	}
	/**
	 * Returns the bill id of the first confirmed bill among the traced target rows in the cost
	 * estimate bill's expense entry table, or else of the first such row. Returns null when the
	 * source has no entries or no such link.
	 */
	private Long getTargetBillID(Long sourceBillId, String sourceBillType, String entryKey) {
		DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillType);
		DynamicObjectCollection sourceEntryCol = sourceBill.getDynamicObjectCollection(entryKey);
		if (sourceEntryCol == null || sourceEntryCol.isEmpty()) {
			return null;
		}
		Set<Long> sourceEntryIdSet = new HashSet<>();
		Iterator iterator = sourceEntryCol.iterator();
		while (iterator.hasNext()) {
			DynamicObject sourceEntry = (DynamicObject)iterator.next();
			sourceEntryIdSet.add(Long.valueOf(sourceEntry.getLong("id")));
		}
		// Tracking returns target rows of every downstream bill type, so the rows are filtered by
		// table id below.
		List<BFRow> targetRows = BFTrackerServiceHelper.loadTargetRowIds(sourceBillType, entryKey, sourceEntryIdSet.toArray(new Long[sourceEntryIdSet.size()]));
		if (targetRows == null || targetRows.isEmpty()) {
			return null;
		}
		Long tableId = ConvertMetaServiceHelper.loadTableDefine("cal_costestimatebill", "expenseentity").getTableId();
		Iterator iterator1 = targetRows.iterator();
		Long firstBillId = null;
		while (iterator1.hasNext()) {
			BFRow row = (BFRow)iterator1.next();
			// Keeps only rows whose table is the expenseentity entry of cal_costestimatebill.
			if (row.getId().getTableId().equals(tableId)) {
				Long billId = row.getId().getBillId();
				if (firstBillId == null) {
					firstBillId = billId;
				}
				// Loads each candidate bill in turn, so this makes one query per matching row
				// until a confirmed bill is found.
				DynamicObject costBill = BusinessDataServiceHelper.loadSingle(billId, "cal_costestimatebill", "id,billno,billstatus");
				if (costBill != null && "C".equals(costBill.getString("billstatus"))) {
					return billId;
				}
			}
		}
		return firstBillId;
	}
}
