/* Stand-in for the platform's amount field: a decimal bound to a currency field. */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class AmountProp extends DynamicSimpleProperty {
    private final String controlPropName;

    public AmountProp(String name, String alias, String controlPropName) {
        super(name, alias, BigDecimal.class);
        this.controlPropName = controlPropName;
    }

    /** Name of the currency field. */
    public String getControlPropName() {
        return controlPropName;
    }
}
