/*
 * Adapts an iterable of RowX rows into an algo DataSet by handing each row's value array to the
 * data set through an Iterator<Object[]>.
 */
package kd.fi.cal.business.groupacct;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class RowXIterator implements Iterator<Object[]>, Serializable {

    private static final long serialVersionUID = 2887514307777228209L;
    private Iterator<RowX> iterator;

    RowXIterator(Iterator<RowX> iterator) {
        this.iterator = iterator;
    }

    /**
     * Rows are passed as raw value arrays, so rowMeta must describe the layout of every row's
     * values() array.
     */
    public static DataSet createDataSet(Iterable<RowX> iterable, RowMeta rowMeta) {
        Algo algo = Algo.create("RowXIterator");
        Iterator<RowX> rowIt = iterable.iterator();
        return algo.createDataSet(new RowXIterator(rowIt), rowMeta);
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object[] next() {
        return iterator.next().values();
    }
}
