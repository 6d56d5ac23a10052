/*
 * invoke narrows the given cost record ids to those registered in cal_whitelist for auditvoucher
 * on the cost record entity, then runs that operation on all of them in one call with ishasright
 * set. Failures are only logged, one line per error info, using the optional id map to name the
 * business bill. Nothing is thrown or returned.
 */
package kd.fi.cal.business.process.inner;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 核算成本记录审核后的自动生成凭证：对写入了自动操作白名单（auditvoucher）的成本记录执行 auditvoucher 操作。
 * 生成凭证失败不影响核算处理，只记录日志
 */
public class CostRecordAuditInvoker {

    private static final Log logger = LogFactory.getLog(CostRecordAuditInvoker.class);

    private static final String ENTITY = "cal_costrecord_subentity";

    private static final String OPERATION = "auditvoucher";

    /**
     * Defaults to an empty map so logging works without it being set. The setter replaces the map
     * rather than merging into it.
     */
    private Map<Long, Long> costRecIdBizBillIdMap = new HashMap<>(16);

    /** 成本记录id→业务单据id，失败日志中标明业务单据 */
    public void setCostRecIdBizBillIdMap(Map<Long, Long> costRecIdBizBillIdMap) {
        this.costRecIdBizBillIdMap = costRecIdBizBillIdMap;
    }

    public void invoke(Collection<Long> costRecordIds) {
        // Null or empty input returns at once, without a query.
        if (costRecordIds == null || costRecordIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("entityobject", "=", ENTITY);
        filter.and("operation", "=", OPERATION);
        filter.and("billid", "in", costRecordIds);
        Set<Object> ids = new HashSet<>(costRecordIds.size());
        for (DynamicObject row : QueryServiceHelper.query("cal_whitelist", "billid", filter.toArray())) {
            ids.add(row.getLong("billid"));
        }
        // When no record is whitelisted, no operation is executed.
        if (ids.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate(OPERATION, ENTITY, ids.toArray(), option);
        if (result.isSuccess()) {
            return;
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // An info that is not an OperateInfo logs a null record id and a null business bill.
            Object costRecordId = info instanceof OperateInfo ? ((OperateInfo) info).getPkValue() : null;
            logger.error("CostRecordAuditInvoker-auditvoucher failed, costrecord=" + costRecordId + ", bizbill="
                    + costRecIdBizBillIdMap.get(costRecordId) + ": " + info.getMessage());
        }
    }
}
