/*
 * Collects the ids of write-off records that have any entry flagged e_hadwrittenoff and loads the
 * cost records whose entries reference those ids. It validates those cost records, then runs the
 * chargeoff operation of wfEntity on the ids. Nothing happens when no record is flagged.
 */
package kd.fi.cal.chargeoff;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 核销后的自动冲销：核销记录的对方单据已被冲销（分录 e_hadwrittenoff）时，核销拆单完成后对这些核销记录执行冲销（chargeoff）。
 * 冲销前用 CalChargeOffValidateHelper 校验其拆出的核算成本记录（A单）；校验或冲销失败抛出异常，由调用方回滚
 */
public class CalChargeOffHelper {

    public void autoInvokeCharge(Collection<DynamicObject> wfRecordDycs, String wfEntity) {
        Set<Long> chargeOffWfIds = new HashSet<>(16);
        for (DynamicObject wfRecord : wfRecordDycs) {
            for (DynamicObject entry : wfRecord.getDynamicObjectCollection("entry")) {
                // The property check lets entities without e_hadwrittenoff pass; their entries
                // count as not written off.
                if (entry.getDataEntityType().getProperties().containsKey("e_hadwrittenoff")
                        && entry.getBoolean("e_hadwrittenoff")) {
                    chargeOffWfIds.add(wfRecord.getLong("id"));
                    // One flagged entry is enough for the whole record.
                    break;
                }
            }
        }
        if (chargeOffWfIds.isEmpty()) {
            return;
        }
        // Only the listed fields are loaded onto these records, and the validator receives them as
        // they are.
        DynamicObject[] costRecordAs = BusinessDataServiceHelper.load("cal_costrecord",
                "id,billno,bizbillid,costaccount,entry.writeoffid,entry.ancestorbillid",
                new QFilter("entry.writeoffid", "in", chargeOffWfIds).toArray());
        // Validation runs before the operation, so a validation exception stops the call before
        // chargeoff runs.
        new CalChargeOffValidateHelper().validate(chargeOffWfIds, costRecordAs);

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("chargeoff", wfEntity, chargeOffWfIds.toArray(),
                option);
        if (!result.isSuccess()) {
            // The message joins every error or validation text, one per line, followed by the
            // overall result message.
            StringBuilder msg = new StringBuilder(ResManager.loadKDString("核销记录自动冲销失败：", "CalChargeOffHelper_1",
                    "fi-cal-mservice"));
            for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                msg.append(error.getMessage()).append('\n');
            }
            msg.append(result.getMessage());
            throw new KDBizException(msg.toString());
        }
    }
}
