/* Stand-in for the platform's property collection: the properties of a type, by name, in order. */
package kd.bos.dataentity.metadata.clr;

import java.util.Iterator;
import java.util.LinkedHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends LinkedHashMap<String, IDataEntityProperty> implements Iterable<IDataEntityProperty> {

    public void add(IDataEntityProperty p) {
        put(p.getName(), p);
    }

    /** By name; a name in other letter case also finds it. */
    @Override
    public IDataEntityProperty get(Object name) {
        IDataEntityProperty p = super.get(name);
        if (p == null && name != null) {
            for (IDataEntityProperty q : values()) {
                if (q.getName().equalsIgnoreCase(name.toString())) {
                    return q;
                }
            }
        }
        return p;
    }

    @Override
    public boolean containsKey(Object name) {
        return get(name) != null;
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return values().iterator();
    }
}
