/*
 * Group reduce function that stores the row metadata it is given; its reduce emits nothing to the
 * collector and getResultRowMeta returns null.
 */
package kd.fi.cal.business.groupacct;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class CalGroupCostFunction extends GroupReduceFunction{

	private static final long serialVersionUID = 1401542592924184777L;
	private final RowMeta rowMeta;
	
	public CalGroupCostFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}
	
	public void reduce(Iterable<RowX> iterable, Collector collector) {
	}

	public RowMeta getResultRowMeta() {

		return null;
	}
	
}
