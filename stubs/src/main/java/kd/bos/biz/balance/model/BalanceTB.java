/* Stand-in for the platform's balance-table descriptor: the balance entity it serves. */
package kd.bos.biz.balance.model;

public class BalanceTB {

    private final String balanceEntity;

    private BalanceTB(String balanceEntity) {
        this.balanceEntity = balanceEntity;
    }

    public static BalanceTB getBalanceTB(String balanceEntity) {
        return new BalanceTB(balanceEntity);
    }

    public String getBalanceEntity() {
        return balanceEntity;
    }
}
