/* Stand-in for the platform's main entity type: a bill or basedata with its table and entries. */
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    /** Name of the field that holds the bill's main organisation. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
