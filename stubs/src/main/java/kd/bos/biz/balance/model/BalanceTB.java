/* Stand-in for the platform's balance-table descriptor of a balance entity (BalQuery needs only the op flag). */
package kd.bos.biz.balance.model;

public class BalanceTB {

    public static BalanceTB getBalanceTB(String balanceEntity) {
        return new BalanceTB();
    }
}
