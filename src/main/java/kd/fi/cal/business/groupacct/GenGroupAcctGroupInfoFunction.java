/*
 * Group-reduce function that decides, for each group of bill rows, whether the group is emitted
 * and tags each kept row. It reads the current group accounting period from the context's
 * parameter cache and compares each row's bookdate with that period. A group is dropped when a row
 * without a cost record entry is not booked after the period end, or when the group lacks either a
 * source row (type "0") or a target row. Each kept row gets an extra mod column, matching the
 * layout from getResultRowMeta.
 */
package kd.fi.cal.business.groupacct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.util.ArrayUtils;

public class GenGroupAcctGroupInfoFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 7350933732801754570L;

	
	
	private final RowMeta rowMeta;
	private final GroupAcctGenContext ctx;

	public GenGroupAcctGroupInfoFunction(RowMeta rowMeta, GroupAcctGenContext ctx) {
		super();
		this.rowMeta = rowMeta;
		this.ctx = ctx;
	}

	@Override
	public void reduce(Iterable<RowX> iter, Collector collector) {
		Iterator<RowX> iterator = iter.iterator();
		List<RowX> rowXs = new ArrayList<>(16);
		boolean hasAfterPeriodBill = false;
		boolean hasSrcBill = false;
		boolean hasTgtBill = false;
		while (iterator.hasNext()) {
			RowX row = iterator.next();
			Long costRecEid = row.getLong(rowMeta.getFieldIndex("costrecordentryid_rec"));
			Date bookDate = row.getDate(rowMeta.getFieldIndex("bookdate"));
			// current group accounting period is taken from the context's parameter cache
			DynamicObject groupAcctPeriodDyc = (DynamicObject) ctx.getParamCache().get("groupAcctCurrentPeriod");
			Date periodEndDate = groupAcctPeriodDyc.getDate("enddate");
			boolean afterEndDate = bookDate != null && bookDate.after(periodEndDate);
			// A row without a cost record entry is tolerated only when it is booked after the
			// period end; otherwise the whole group is discarded and the loop stops.
			if (costRecEid == null) {
				if (bookDate != null && afterEndDate) {
					hasAfterPeriodBill = true;
				} else {
					// The immutable empty list makes the later loops do nothing, so no row of this
					// group is collected.
					rowXs = Collections.emptyList();
					break;
				}
			}

			String groupType = row.getString(rowMeta.getFieldIndex("type"));
			if ("0".equals(groupType)) {
				hasSrcBill = true;
			} else {
				hasTgtBill = true;
			}
			Date beginDate = groupAcctPeriodDyc.getDate("begindate");
			boolean beforePeriodBill = bookDate != null && bookDate.before(beginDate);
			// isbeforeperiod is true only when bookdate falls before the period's begin date; a
			// null bookdate gives false.
			row.set(rowMeta.getFieldIndex("isbeforeperiod"), beforePeriodBill);
			Long groupId = row.getLong(rowMeta.getFieldIndex("id"));
			// Spreads groups over buckets by the hash of the group id, for example id 123 gives 3.
			int mod = groupId.hashCode() % 10;
			// Appending mod as the last value keeps every existing field index from rowMeta valid
			// for the new row.
			RowX newRowX = new RowX(ArrayUtils.concatAll(row.values(), new Object[][] { { mod } }));
			rowXs.add(newRowX);
		}

		if (hasAfterPeriodBill) {
			// Rows are marked not completed in order until the first write-off group setting row,
			// where marking stops.
			for (RowX row : rowXs) {
				String groupSettingType = row.getString(rowMeta.getFieldIndex("groupsettingtype"));
				if ("cal_writeoffgroupsetting".equals(groupSettingType)) {
					break;
				} else {
					row.set(rowMeta.getFieldIndex("iscompleted"), Boolean.FALSE);
				}
			}
		}

		boolean isHasSrcAndTgtBill = hasSrcBill && hasTgtBill;
		if (!isHasSrcAndTgtBill) {
			rowXs = Collections.emptyList();
		}
		for (RowX rowX : rowXs) {
			collector.collect(rowX);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		Field[] fields = this.rowMeta.getFields();
		Field[] newFields = ArrayUtils.concatAll(fields, new Field[][] { { new Field("mod", DataType.IntegerType) } });
		return new RowMeta(newFields);
	}

}
