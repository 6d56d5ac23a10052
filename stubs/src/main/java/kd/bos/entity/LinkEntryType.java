/* Stand-in for the platform's link entry type (source-bill link rows of an entry). */
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name, String parentKeyColumn) {
        super(name, parentKeyColumn);
    }
}
