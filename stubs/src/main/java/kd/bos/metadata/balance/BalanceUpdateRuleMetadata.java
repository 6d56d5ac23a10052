/* Stand-in for the platform's balance update-rule metadata. */
package kd.bos.metadata.balance;

import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;

public class BalanceUpdateRuleMetadata {

    private final RuleElement ruleElement;

    public BalanceUpdateRuleMetadata(BalanceFieldMapPolicy policy) {
        this.ruleElement = new RuleElement(policy);
    }

    public RuleElement getRuleElement() {
        return ruleElement;
    }

    public static class RuleElement {

        private final BalanceFieldMapPolicy fieldMapPolicy;

        RuleElement(BalanceFieldMapPolicy fieldMapPolicy) {
            this.fieldMapPolicy = fieldMapPolicy;
        }

        public BalanceFieldMapPolicy getFieldMapPolicy() {
            return fieldMapPolicy;
        }
    }
}
