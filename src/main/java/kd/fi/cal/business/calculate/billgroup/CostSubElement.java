/*
 * Holds one cost sub-element's id, parent cost element id, name and type code, and derives from
 * the type code the name of the cost column it maps to.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.io.Serializable;

public class CostSubElement implements Serializable{


    private static final long serialVersionUID = 4516988109111144177L;
    private Long id;
    private Long costElementId;
    private String name;
    private String type;
    private String entryCostName;

    public CostSubElement(Long id, Long costElementId, String name, String type) {
        this.id = id;
        this.costElementId = costElementId;
        this.name = name;
        this.type = type;
        // Each of the five type codes maps to one entry cost column name, and any other code
        // leaves entryCostName null. The type must be non-null, because switching on a null String
        // throws NullPointerException.
        switch (type){
            case "001":
                this.entryCostName = "materialcost";
                break;
            case "002":
                this.entryCostName = "fee";
                break;
            case "003":
                this.entryCostName = "manufacturecost";
                break;
            case "004":
                this.entryCostName = "resource";
                break;
            case "005":
                this.entryCostName = "processcost";
                break;
            default:
                break;
        }
    }

    public Long getId() {
        return id;
    }

    public Long getCostElementId() {
        return costElementId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getEntryCostName() {
        return entryCostName;
    }
}
