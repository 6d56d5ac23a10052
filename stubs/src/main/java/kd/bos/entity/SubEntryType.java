/* Stand-in for the platform's sub-entry type (rows under an entry row). */
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, String parentKeyColumn) {
        super(name, parentKeyColumn);
    }
}
