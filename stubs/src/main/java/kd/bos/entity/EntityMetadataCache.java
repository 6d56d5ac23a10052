/* Stand-in for the platform's entity metadata cache: the entities read from the metadata files. */
package kd.bos.entity;

import kd.bos.orm.impl.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType t = Metadata.find(name);
        if (t == null) {
            throw new IllegalArgumentException("entity " + name + " has no metadata");
        }
        return t;
    }
}
