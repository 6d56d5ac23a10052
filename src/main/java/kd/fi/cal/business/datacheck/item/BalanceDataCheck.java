/*
 * Base for checks on balance tables. isNewBalance is read once, when the instance is created, and
 * subclasses choose the balance table from it.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.Set;

import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 余额表检查项：按启用的余额模型检查新余额表(cal_bal)或旧余额表(cal_balance)
 */
public abstract class BalanceDataCheck extends DataEntityDataCheck {

    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * Balance items build their own select lists, so nothing is selected through the base query.
     */
    @Override
    protected Set<String> getSelectedFields() {
        return null;
    }
}
