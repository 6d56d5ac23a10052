/* Stand-in for the platform's sub-entry type (rows under an entry row). */
package kd.bos.entity;

public class SubEntryType extends EntryType {
    /** The entry field that keeps the rows as JSON, or null when they have a table of their own. */
    private String jsonField;

    public SubEntryType(String name, String parentKeyColumn) {
        super(name, parentKeyColumn);
    }

    public String getJsonField() {
        return jsonField;
    }

    public void setJsonField(String jsonField) {
        this.jsonField = jsonField;
    }
}
