/*
 * Stand-in for the platform's balance-update query: an update flagged with an op flag is
 * complete once a balance operation (updatebal / updatebal_reverse) carrying that bal_op_flag
 * has been recorded by the operation service (operations run to their end in process).
 */
package kd.bos.bal.util;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.StubTables;

public final class BalQuery {

    private BalQuery() {
    }

    public static boolean isUpdateComplete(BalanceTB balanceTB, DBRoute route, int opFlag) {
        StubTables.ensureOperations();
        return !StubTables.query("SELECT 1 FROM t_stub_operation WHERE fopflag = ?"
                + " AND fopkey IN ('updatebal', 'updatebal_reverse')", String.valueOf(opFlag)).isEmpty();
    }
}
