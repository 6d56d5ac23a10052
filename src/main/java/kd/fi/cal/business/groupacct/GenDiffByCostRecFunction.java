/*
 * Group-reduce function for the algo pipeline that keeps the RowMeta handed to its constructor;
 * its reduce collects no rows and getResultRowMeta returns null.
 */
package kd.fi.cal.business.groupacct;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class GenDiffByCostRecFunction extends GroupReduceFunction {
	
	private static final long serialVersionUID = 2797990702901158855L;
	private final RowMeta rowMeta;
	
	
	
	public GenDiffByCostRecFunction(RowMeta rowMeta) {
		super();
		this.rowMeta = rowMeta;
	}



	@Override
	public void reduce(Iterable<RowX> iter, Collector collector) {
		
		
	}

	@Override
	public RowMeta getResultRowMeta() {
		return null;
	}
	
}
