/* Stand-in for the platform's filter value: one value of a filter row. */
package kd.bos.entity.filter;

public class FilterValue {

    private String id;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
