/* Stand-in for the platform's flex (auxiliary dimensions) field: a reference to a flex value row. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    public FlexProp(String name, String alias, String baseEntityId) {
        super(name, alias, baseEntityId);
    }
}
