/*
 * Fills the calculation range and accounting type on each entryentity row of the given bills by
 * delegating to AccountTypeHelperNew.fillCalRange, and reports every bill with an unmatched row as
 * an error keyed by its business bill id.
 */
package kd.fi.cal.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 初始核算单、成本调整类单据分录（entryentity）的核算范围与计价方法
 */
public class AccountType4CostAdjustHelper {

	private final DynamicObject[] bills;

	public AccountType4CostAdjustHelper(DynamicObject[] bills) {
		this.bills = bills;
	}

	/** 填写初始核算单分录的核算范围与计价方法；有分录找不到核算范围的，按业务单据记错误 */
	public void handleCalRangeAccType4InitBill(Map<Long, SynBillErrInfo> errMap) {
		for (DynamicObject bill : AccountTypeHelperNew.fillCalRange(bills, "entryentity")) {
			DynamicObject costAccount = bill.getDynamicObject("costaccount");
			String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”没有找到可用的核算范围。", "AccountType4CostAdjustHelper_0",
					"fi-cal-business"), costAccount == null ? "" : costAccount.getString("name"));
			// The link points at cal_bd_calrange with a JSON parameter holding the bill's calorg
			// id, e.g. {"calorg":1001}.
			LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_calrange", "cal", "list",
					"{\"calorg\":" + bill.getLong("calorg_id") + "}");
			// One error per bill; a later bill with the same bizbillid overwrites the earlier
			// entry, and a missing cost account leaves the name blank.
			errMap.put(bill.getLong("bizbillid"), new SynBillErrInfo("3", msg, linkInfo));
		}
	}
}
