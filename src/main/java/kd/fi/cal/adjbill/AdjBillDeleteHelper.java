/*
 * Unaudits and then deletes the cost adjustment bills and standard cost difference bills that
 * match a caller's filter. For each entity, the matching ids are loaded first, and loading aborts
 * with an exception at the first bill that already has a voucher. The ids are then handled in
 * batches of at most 5000. Each batch is unaudited, cleared from the in-time buffer pool and
 * deleted by id. A failed unaudit throws, which stops the later batches while earlier batches stay
 * deleted.
 */
package kd.fi.cal.adjbill;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;

/**
 * @description: 按过滤条件反审核并删除调整单
 */
public class AdjBillDeleteHelper {

    /**
     * The two entities run in order with the same filter, so an exception on the cost adjustment
     * bills means the standard cost difference bills are never processed.
     */
    public void delete(QFilter filter) {

        //删除成本调整单
        doDelete("cal_costadjust_subentity", filter);

        //删除标准成本差异单
        doDelete("cal_stdcostdiffbill", filter);
    }


    /**
     * Lists.partition turns 12000 ids into batches of 5000, 5000 and 2000, and each batch is
     * unaudited before it is deleted.
     */
    private void doDelete(String adjEntity, QFilter adjustFilter){
        //根据过滤条件查询调整单的id
        Set<Long> adjustBillIds = getAdjBillIds(adjEntity, adjustFilter);
        if (adjustBillIds.isEmpty()) {
            return;
        }

        //拆分批次
        Lists.partition(Lists.newArrayList(adjustBillIds),5000).forEach(list->{
            //反审核
            doUnAudit(adjEntity, new HashSet<>(list));

            //删除
            doDelete(adjEntity,new HashSet(list));
        });

    }

    /**
     * The set returned by the buffer pool helper replaces the batch, so only the ids it returns
     * are deleted, and the delete is skipped when it returns none.
     */
    private void doDelete(String adjEntity, Set<Long> adjustBillIds) {

        //清理即时库
        adjustBillIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill(adjEntity, adjustBillIds);
        if (adjustBillIds.isEmpty()) {
            return;
        }
        //删除调整单
        QFilter adjustBillIdsFilter = new QFilter("id", "in", adjustBillIds);
        DeleteServiceHelper.delete(adjEntity, new QFilter[]{adjustBillIdsFilter});
    }

    /**
     * A failure becomes one exception whose message joins the fixed prefix, every error or
     * validation message and the result's own message.
     */
    private void doUnAudit(String adjEntity, Set<Long> adjustBillIds) {
        OperateOption option = OperateOption.create();
        //不反核销
        option.setVariableValue("unwriteoff", "1");
        //视为有权限
        option.setVariableValue("ishasright", "true");
        //忽略校验
        option.setVariableValue("ignoreValidation", "true");
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", adjEntity,
                adjustBillIds.toArray(new Object[adjustBillIds.size()]), option);
        // 检查反审核结果
        if (!result.isSuccess()) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(ResManager.loadKDString("反审核成本调整单失败：", "SyncBizBill4UnAuditServiceProcess_7",
                    "fi-cal-business", new Object[0]));
            for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                OperateInfo operror = (OperateInfo) error;
                errorMsg.append(operror.getMessage());
            }
            errorMsg.append(result.getMessage());
            throw new KDBizException(errorMsg.toString());
        }
    }


    /**
     * billno and createtype are selected only for the error message. The voucher check runs while
     * the ids are being collected, so no bill of the entity is unaudited when any of them has a
     * voucher.
     */
    private Set<Long> getAdjBillIds(String adjEntity, QFilter adjustFilter) {
        Set<Long> adjustBillIds = new HashSet<>(16);
        String select = "id,billno,isvoucher,createtype";
        DataSet adjDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), adjEntity, select, adjustFilter.toArray(), null);
        for (Row row : adjDs) {

            adjustBillIds.add(row.getLong("id"));

            if (row.getBoolean("isvoucher")) {
                String typeName = CostAdjustBilCreateTypeEnum.getEnumDesc(row.getString("createtype"));//成本调整类型

                String msg = String.format(ResManager.loadKDString("“%1$s”存在已生成凭证的“%2$s”的成本调整单“%3$s”,不允许反审核。",
                        "SyncBizBill4UnAuditServiceProcess_11", "fi-cal-business", new Object[0]),"3",typeName,row.getString("billno"));

                throw new KDBizException(msg);

            }

        }
        return adjustBillIds;
    }
}
