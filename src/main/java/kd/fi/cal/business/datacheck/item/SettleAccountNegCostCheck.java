/*
 * Checks for cost subentity lines whose unit actual cost is below zero by reusing the zero-cost
 * check with a "<" comparison, its own message key and a different gift-line filter.
 */
package kd.fi.cal.business.datacheck.item;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

/**
 * 核算成本数据检查：成本账簿-->是否存在行号=?，物料非赠品（除入库赠品行外）单位实际成本<0的单据
 *
 */
public class SettleAccountNegCostCheck extends SettleAccountZeroCostCheck{



    @Override
    protected String getErrorFilter() {
        return "<";
    }


    /**
     * 成本单据-->是否存在行号=?，物料非赠品单据的单位实际成本<0的单据
     */
    @Override
    protected String getErrorMsg() {
        return ResManager.loadKDString("成本账簿：%1$s 存在行号“%2$s” 物料编码“%3$s”（除入库赠品行外）单位实际成本<0的单据“%4$s”", "SettleAccountZeroCostCheck_2", "fi-cal-business", new Object[0]);
    }

    @Override
    protected QFilter getPresentQFilter() {
        // Keeps lines not flagged as present or on any bill type other than purchase receipt and
        // purchase return, so only present lines on those two bill types are left out.
        QFilter presentQ = new QFilter("entry.ispresent", "=", Boolean.FALSE);
        presentQ.or("bizentityobject", "not in", new String[]{"im_purinbill","im_purreturnbill"});
        return presentQ;
    }
}
