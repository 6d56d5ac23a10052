/*
 * Runs the unverify operation on a batch of write-off records in a new transaction, with the
 * ishasright variable set. A failed result or an exception marks that transaction for rollback and
 * is only logged, so nothing is passed back to the caller.
 */
package kd.fi.cal.business.process.inner;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 超额核销自动反核销：核算发现核销记录无法拆分（已核销完、超过可核销数量、找不到未核销成本记录）时，
 * 在独立事务中对这些核销记录执行反核销（unverify），使其退回应付/应收。失败只记日志，不掩盖调用方随后抛出的错误
 */
public class OverWfAutoUnWfHelper {

    private static final Log logger = LogFactory.getLog(OverWfAutoUnWfHelper.class);

    public void autoUnWf(DynamicObject[] writeOffInfos) {
        if (writeOffInfos == null || writeOffInfos.length == 0) {
            return;
        }
        // All records are treated as having the first record's entity type, because a single
        // operation call covers the whole array.
        String entity = writeOffInfos[0].getDataEntityType().getName();
        Object[] ids = new Object[writeOffInfos.length];
        for (int i = 0; i < writeOffInfos.length; i++) {
            ids[i] = writeOffInfos[i].getPkValue();
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        // requiresNew keeps this rollback apart from the caller's transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                OperationResult result = OperationServiceHelper.executeOperate("unverify", entity, ids, option);
                if (!result.isSuccess()) {
                    tx.markRollback();
                    logger.error("OverWfAutoUnWfHelper-unverify failed: " + result.getMessage());
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.error("OverWfAutoUnWfHelper-unverify failed", e);
            }
        }
    }
}
