/* Stand-in for the platform's entry type: rows in their own table, linked to the parent's key. */
package kd.bos.entity;

public class EntryType extends EntityType {
    /** Column of this entry's table that holds the parent's key. */
    private final String parentKeyColumn;

    public EntryType(String name, String parentKeyColumn) {
        super(name);
        this.parentKeyColumn = parentKeyColumn;
    }

    public String getParentKeyColumn() {
        return parentKeyColumn;
    }
}
