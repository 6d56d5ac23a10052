/*
 * Holds one FIFO balance layer: its quantity and amount, plus the balance id and outbound report
 * id it belongs to. The setters can change quantity and amount, and the price is worked out from
 * them again on each call.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;

/**
 * 先进先出结存层（cal_balance_fifo 一行）：数量、金额、所属出库明细账
 */
public class FiFoBalInfo {
	private Long balId;
	private Long dbRptId;
	private BigDecimal qty = BigDecimal.ZERO;
	private BigDecimal cost = BigDecimal.ZERO;

	public FiFoBalInfo(Long balId, Long dbRptId, BigDecimal qty, BigDecimal cost) {
		this.balId = balId;
		this.dbRptId = dbRptId;
		this.qty = qty;
		this.cost = cost;
	}

	public Long getBalId() {
		return balId;
	}

	public Long getDbRptId() {
		return dbRptId;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public BigDecimal getCost() {
		return cost;
	}

	public void setCost(BigDecimal cost) {
		this.cost = cost;
	}

	/**
	 * 单价 = 金额 / 数量（数量为0时为0）
	 */
	public BigDecimal getPrice() {
		if (qty.signum() == 0) {
			return BigDecimal.ZERO;
		}
		// The result always has scale 10 and rounds half-up, so a cost of 10 over a quantity of 3
		// gives 3.3333333333.
		return cost.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
	}
}
