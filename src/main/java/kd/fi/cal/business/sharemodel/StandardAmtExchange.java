/*
 * Supplies a fixed standard currency and exchange rate table id to the exchange interface, and
 * reads the currency's amount precision once at construction. AmtShareModel rounds its
 * proportional shares to that precision.
 */
package kd.fi.cal.business.sharemodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 本位币，汇率换算相关
 */
public class StandardAmtExchange extends AbstractStandardAmtExchange {

	private DynamicObject standardcurrency;
	private Long exratetableid;
	@Deprecated
	private String convertmode;
	private int precision;
	
	@Deprecated
	@SdkDeprecated
	public StandardAmtExchange(DynamicObject standardcurrency, Long exratetableid, String convertmode){
		this.init(standardcurrency,exratetableid, convertmode);
	}
	
	public StandardAmtExchange(DynamicObject standardcurrency, Long exratetableid){
		// Leaves convertmode null.
		this.init(standardcurrency,exratetableid, null);
	}
	
	
	private void init(DynamicObject standardcurrency, Long exratetableid, String convertmode) {
		this.standardcurrency = standardcurrency;
		this.exratetableid = exratetableid;
		this.convertmode = convertmode;
		// standardcurrency must be non-null here. The precision is copied as an int, so later
		// changes to the currency object do not alter it.
		this.precision = this.standardcurrency.getInt("amtprecision");
	}

	
	@Override
	public DynamicObject getStandardCurrency() {
		return standardcurrency;
	}

	@Override
	@Deprecated
	public String getConvertMode() {
		return convertmode;
	}

	@Override
	public Object getExRateTableID() {
		return exratetableid;
	}


	@Override
	public int getStandardAmtPrecision() {
		return precision;
	}
	
}
