/*
 * Dispatches un-audit and write-off actions of the cal module's CalBizService on the records given
 * by entity= and ids=, and reports the error list the service returns. with supplies a default
 * entity for the write-off jobs, and doService builds the params and the summary. P13 instead
 * calls the prior-period adjustment helper directly and lists the adjustment bills that exist
 * afterwards.
 */
package kd.fi.cal.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBillEnum;

/** The start's jobs P8-P13, P16, P17: un-audit guards and write-offs. */
final class WriteOffJobs {

    private WriteOffJobs() {
    }

    /**
     * P9, P16 and P17 dispatch the same purchase write-off and differ only in the data prepared
     * for them.
     */
    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
        // P8: un-audit of business bills (entity=, ids=, entrykey=): voucher and cost-estimate guards
        jobs.put("P8", a -> doService(ActionEnum.UN_AUDIT.getValue(), a));
        // P9/P13/P16/P17: purchase write-off of ap_verifyrecord ids (A/B split, adjustment bills)
        jobs.put("P9", a -> doService(ActionEnum.PUR_WRITEOFF.getValue(), with(a, "ap_verifyrecord")));
        // P10: sales write-off of ar_verifyrecord ids
        jobs.put("P10", a -> doService(ActionEnum.SALE_WRITEOFF.getValue(), with(a, "ar_verifyrecord")));
        // P11: purchase un-write-off of ap_verifyrecord ids
        jobs.put("P11", a -> doService(ActionEnum.PUR_UN_WRITEOFF.getValue(), with(a, "ap_verifyrecord")));
        // P13: prior-period (moving-average) outbound adjustments for purchase adjustment bills (ids=)
        jobs.put("P13", a -> {
            // Runs the outbound adjustment for the given ids, then lists every bill whose
            // createtype is the prior-period adjustment type, not only those made from these ids,
            // in billno order.
            new PrevCostAdjustProcessHelper().dealOutAdjustSet(new HashSet<>(ids(a)));
            StringBuilder out = new StringBuilder("prior-period adjustment bills:");
            for (DynamicObject bill : QueryServiceHelper.query("cal_costadjust_subentity",
                    "billno,billstatus,entryentity.invbillnum,entryentity.adjustamt,entryentity.srcbillid",
                    new QFilter("createtype", "=", CostAdjustBillEnum.PREV_COST_ADJUST.getValue()).toArray(), "billno")) {
                out.append("\n  ").append(bill.getString("billno")).append(" [").append(bill.getString("billstatus")).append("] ")
                        .append(bill.getString("entryentity.invbillnum")).append(' ')
                        .append(bill.getBigDecimal("entryentity.adjustamt").stripTrailingZeros().toPlainString())
                        .append(" from ").append(bill.getLong("entryentity.srcbillid"));
            }
            return out.toString();
        });
        // P12: material write-off sync of outsourcing write-off records (entity=im_oswfrecord, ids=)
        // P17: purchase write-off whose AP side is charged off: charge-off pre-check, then chargeoff
        jobs.put("P17", a -> doService(ActionEnum.PUR_WRITEOFF.getValue(), with(a, "ap_verifyrecord")));
        // P16: purchase write-off with profit-center cost account records
        jobs.put("P16", a -> doService(ActionEnum.PUR_WRITEOFF.getValue(), with(a, "ap_verifyrecord")));
        jobs.put("P12", a -> doService(ActionEnum.MATERIALWRITEOFF.getValue(), a));
    }

    private static Map<String, String> with(Map<String, String> a, String entity) {
        // Copied so the caller's map stays unchanged; putIfAbsent lets an entity= given in the
        // arguments win over the default.
        Map<String, String> m = new HashMap<>(a);
        m.putIfAbsent("entity", entity);
        return m;
    }

    private static List<Long> ids(Map<String, String> a) {
        List<Long> ids = new ArrayList<>();
        // ids= must be present and every item must be a number; items are trimmed, but blank items
        // are not skipped.
        for (String id : a.get("ids").split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        return ids;
    }

    /** Dispatches the action on the records given by entity= and ids= as the platform's callers do; the other arguments go as params. */
    @SuppressWarnings("unchecked")
    static Object doService(String action, Map<String, String> a) {
        List<Long> ids = ids(a);
        // Every argument except entity and ids is forwarded as a param, so entrykey= of P8 reaches
        // the service unchanged.
        Map<String, Object> params = new HashMap<>(a);
        params.remove("entity");
        params.remove("ids");
        // The ids and the entity name follow params as separate arguments; the answer is the
        // service's list of ErrorMsg.
        List<ErrorMsg> errors = (List<ErrorMsg>) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService",
                "doService", action, params, ids, a.get("entity"));
        // The summary counts the records sent and the errors returned, then adds one line per
        // error.
        StringBuilder out = new StringBuilder(action).append(": ").append(ids.size()).append(" record(s), ")
                .append(errors.size()).append(" error(s)");
        for (ErrorMsg e : errors) {
            out.append("\n  ").append(e.getId()).append(" [").append(e.getErrorType()).append("] ").append(e.getErrorMsg());
        }
        return out.toString();
    }
}
