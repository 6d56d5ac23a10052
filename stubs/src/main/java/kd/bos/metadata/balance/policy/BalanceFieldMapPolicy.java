/* Stand-in for the platform's balance-rule field map policy. */
package kd.bos.metadata.balance.policy;

import java.util.List;

public class BalanceFieldMapPolicy {

    private final List<BalanceFieldMapItem> items;

    public BalanceFieldMapPolicy(List<BalanceFieldMapItem> items) {
        this.items = items;
    }

    public List<BalanceFieldMapItem> getBalanceFieldMapItems() {
        return items;
    }
}
