/*
 * Holds the values passed to a business domain during reconciliation: an initialization flag,
 * application number, org id, cost accounting book id and period id. Each is a plain field with a
 * getter and setter.
 */
package kd.fi.cal.business.account;

import kd.sdk.annotation.SdkDeprecated;

/**
 * <pre>
 * 对账参数类, 主要用于跟业务域进行对账的信息传递
 * </pre>
 */
public class ReconciliationParam {
	
	/**
	 * 是否是初始化
	 */
	private boolean init;
	/**
	 * 应用编号, 业务域
	 */
	private String appNumber;
	/**
	 * 组织id
	 */
	private Long orgId;
	/**
	 * 成本核算账簿id
	 */
	private Long bizBookId;
	/**
	 * 对账期间
	 */
	private Long periodId;

	public boolean isInit() {
		return init;
	}
	
	/**
	 * Every setter is marked SdkDeprecated, while the getters are not. Callers read these values,
	 * and setting them is flagged.
	 */
	@SdkDeprecated
	public void setInit(boolean init) {
		this.init = init;
	}

	public String getAppNumber() {
		return appNumber;
	}

	@SdkDeprecated
	public void setAppNumber(String appNumber) {
		this.appNumber = appNumber;
	}

	public Long getOrgId() {
		return orgId;
	}

	@SdkDeprecated
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getBizBookId() {
		return bizBookId;
	}
	
	@SdkDeprecated
	public void setBizBookId(Long bizBookId) {
		this.bizBookId = bizBookId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	@SdkDeprecated
	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

}
