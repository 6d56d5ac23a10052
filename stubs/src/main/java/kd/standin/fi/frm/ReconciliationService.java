/*
 * Stand-in for the finance reconciliation application (fi/frm ReconciliationService): the cost
 * book's period reconciles when every cost record of it (cal_costrecord: costaccount = bizBookId,
 * period = periodId) has a voucher (is a sourcebillid of ai_daptracker). Otherwise it fails with
 * error code "2" naming the bills without one.
 */
package kd.standin.fi.frm;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReconciliationService {

    public void execute(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        QFilter f = new QFilter("costaccount", "=", param.getLong("bizBookId"))
                .and(new QFilter("period", "=", param.getLong("periodId")));
        Map<Long, String> unvouchered = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "id,billno", new QFilter[]{f})) {
            unvouchered.put(row.getLong("id"), row.getString("billno"));
        }
        if (unvouchered.isEmpty()) {
            return;
        }
        for (DynamicObject row : QueryServiceHelper.query("ai_daptracker", "sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", unvouchered.keySet())})) {
            unvouchered.remove(row.getLong("sourcebillid"));
        }
        if (!unvouchered.isEmpty()) {
            throw new KDBizException(new ErrorCode("2", "cost records without voucher: " + unvouchered.values()));
        }
    }
}
