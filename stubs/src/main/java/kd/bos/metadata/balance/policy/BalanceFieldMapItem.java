/* Stand-in for the platform's balance-rule field map item: source field to balance field. */
package kd.bos.metadata.balance.policy;

public class BalanceFieldMapItem {

    private final String convertType;
    private final String sourceField;
    private final String targetField;

    public BalanceFieldMapItem(String convertType, String sourceField, String targetField) {
        this.convertType = convertType;
        this.sourceField = sourceField;
        this.targetField = targetField;
    }

    public String getConvertType() {
        return convertType;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getTargetField() {
        return targetField;
    }
}
