/* Stand-in for the platform's parent field of a tree basedata. */
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
    private final String longNumberDLM;

    public ParentBasedataProp(String name, String alias, String baseEntityId, String longNumberDLM) {
        super(name, alias, baseEntityId);
        this.longNumberDLM = longNumberDLM;
    }

    /** Separator of the levels in the long number. */
    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
