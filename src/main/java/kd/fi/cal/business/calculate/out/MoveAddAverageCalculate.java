/*
 * Runs a moving weighted average cost calculation for a set of bills or bill entries. It hands the
 * ids to MoveAddAverageCalculate4Sync, calls beforeCalculate, passes that result to doCalculate,
 * and turns any reported errors into one KDBizException.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;

/**
 * 移动加权平均计算入口, 实际计算委托给MoveAddAverageCalculate4Sync.
 */
@Deprecated
public class MoveAddAverageCalculate {
	/**
	 * costAccId stays 0 unless the four-argument constructor sets it; it reaches the calculation
	 * only on the bill-level path where billEntryIds is null.
	 */
	private long costAccId;
	private Long[] billIds;
	private Long[] billEntryIds;
	private String entityName;
	private String opType;

	public MoveAddAverageCalculate(Long[] billIds, String entityName, String opType) {
		this.billIds = billIds;
		this.entityName = entityName;
		this.opType = opType;
	}

	public MoveAddAverageCalculate(Long[] billIds, Long[] billEntryIds, String entityName, String opType) {
		this.billIds = billIds;
		this.billEntryIds = billEntryIds;
		this.entityName = entityName;
		this.opType = opType;
	}
	
	public MoveAddAverageCalculate(Long[] billIds, String entityName, String opType, long costAccId) {
		this.billIds = billIds;
		this.entityName = entityName;
		this.opType = opType;
		this.costAccId=costAccId;
	}

	public void calculate4AdjustBill() {
	}

	@Deprecated
	public void calculate4InitBill() {
	}

	public void calculate() {
		MoveAddAverageCalculate4Sync calMov = new MoveAddAverageCalculate4Sync(billIds, billEntryIds, entityName, opType);
		// With no entry ids, the entry-level instance built above is replaced by the bill-level
		// constructor so that costAccId is passed along.
		if (billEntryIds == null) { // 传入的参数是单据, 使用单据下的分录进行计算.
			calMov = new MoveAddAverageCalculate4Sync(billIds, entityName, opType, costAccId);
		}
		DataSet dataSet = calMov.beforeCalculate();
		Collection<Object[]> errorBillInfo = calMov.doCalculate(dataSet);
		if (errorBillInfo != null) {
			StringBuilder errorMsgSb = new StringBuilder();
			// Element 1 of each error row is read as the message, and messages are joined with
			// CRLF; a null or empty collection lets calculate return normally.
			for (Object[] objs : errorBillInfo) {
				String errorMsg = (String) objs[1];
				errorMsgSb.append(errorMsg).append("\r\n");
			}
			if (errorMsgSb.length() > 0) {
				throw new KDBizException(errorMsgSb.toString());
			}
		}
	}

	/**
	 * Negative values keep their minus sign and are also wrapped in parentheses, so -12.50 gives
	 * (-12.50), while 3E+2 gives 300 because toPlainString avoids exponent notation.
	 */
	protected String toBigDecimalString(BigDecimal bigdecimal) {
        String bgStr = bigdecimal.toPlainString();
        if (bigdecimal.signum() < 0)
            bgStr = (new StringBuilder("(")).append(bgStr).append(")").toString();
        return bgStr;
    }

	public void putGroupCost(Map<String, BigDecimal> groupCost) {
	}
}
