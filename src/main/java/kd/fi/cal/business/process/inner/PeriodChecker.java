/*
 * Checks cost records against each cost account's current period and keeps at most one error per
 * business bill id. doCheck loads the current periods for all accounts in one call. It reports an
 * error when an account has no current period, giving a link to the period setup list. It also
 * reports a non-initial record whose book date is before the period's begin date. Errors are type
 * 3 and are read through getErrMap after doCheck has run.
 */
package kd.fi.cal.business.process.inner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 核算成本记录的期间合法性校验：成本账簿须有当前期间（已结束初始化），
 * 非期初的成本记录记账日期不能早于当前期间（已结账期间）。错误按业务单据id记录，类型“3”
 */
public class PeriodChecker {

    private final DynamicObject[] costRecords;

    private final Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);

    public PeriodChecker(DynamicObject[] costRecords) {
        this.costRecords = costRecords;
    }

    public void doCheck() {
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject costRecord : costRecords) {
            // Every record must carry a costaccount object, because its id is read without a null
            // check.
            costAccountIds.add(costRecord.getDynamicObject("costaccount").getLong("id"));
        }
        if (costAccountIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(costAccountIds);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject costRecord : costRecords) {
            long bizBillId = costRecord.getLong("bizbillid");
            // Once a bill has an error, later records of the same bill are skipped, so only the
            // first error for that bill is kept.
            if (errMap.containsKey(bizBillId)) {
                continue;
            }
            DynamicObject costAccount = costRecord.getDynamicObject("costaccount");
            String acctDesc = costAccount.getString("number") + "（" + costAccount.getString("name") + "）";
            DynamicObject currentPeriod = currentPeriods.get(costAccount.getLong("id"));
            if (currentPeriod == null) {
                String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”未结束初始化或未设置当前期间，不能同步核算成本记录。请到“存货核算>初始化>初始化设置>核算期间设置”菜单下进行设置。",
                        "PeriodChecker_0", "fi-cal-business"), acctDesc);
                LogLinkInfo linkInfo = new LogLinkInfo("cal_sysctrlentity", "cal", "list",
                        "{\"org\":" + costRecord.getLong("calorg_id") + "}");
                errMap.put(bizBillId, new SynBillErrInfo("3", msg, linkInfo));
                continue;
            }
            Date bookdate = costRecord.getDate("bookdate");
            // Initial bills, records without a book date, and dates on or after begindate all
            // pass. Since before is strict, a book date equal to begindate is accepted.
            if (costRecord.getBoolean("isinitbill") || bookdate == null
                    || !bookdate.before(currentPeriod.getDate("begindate"))) {
                continue;
            }
            String msg = String.format(ResManager.loadKDString("单据“%1$s”的记账日期“%2$s”早于成本账簿“%3$s”的当前期间“%4$s”，该期间已结账，不能同步核算成本记录。",
                    "PeriodChecker_1", "fi-cal-business"), costRecord.getString("billno"), format.format(bookdate),
                    acctDesc, currentPeriod.getString("name"));
            errMap.put(bizBillId, new SynBillErrInfo("3", msg));
        }
    }

    /** 业务单据id→错误 */
    public Map<Long, SynBillErrInfo> getErrMap() {
        return errMap;
    }
}
