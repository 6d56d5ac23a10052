/*
 * Stand-in for the platform's algo group reduce function that emits rows through a collector.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ReduceGroupFunctionWithCollector extends ReduceGroupFunction {

    public abstract void reduce(Iterator<Row> rows, Collector collector);

    @Override
    public final Iterator<Object[]> reduce(Iterator<Row> rows) {
        List<Object[]> out = new ArrayList<>();
        reduce(rows, out::add);
        return out.iterator();
    }
}
