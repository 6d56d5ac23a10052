/*
 * Immutable result set once in the constructor; both values are final and exposed only through
 * getters.
 */
package kd.fi.cal.business.scmbizfinparam;

/**
 * 组织升级结果：暂估记账模式及总账账簿（0表示没有）
 */
public class OrgUpgradeResult {

    private final String mode;

    private final long glAccountBookId;

    public OrgUpgradeResult(String mode, long glAccountBookId) {
        this.mode = mode;
        this.glAccountBookId = glAccountBookId;
    }

    public String getMode() {
        return mode;
    }

    public long getGlAccountBookId() {
        return glAccountBookId;
    }
}
