/*
 * getStandardCurrency, getStandardAmtPrecision and getExRateTableID come from the implementing
 * class. Both conversion methods fetch the rate through getExchangeRate and let isIndirect choose
 * multiplication or division, so the same rate serves both directions.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 本位币换算：按汇率表取外币到本位币的汇率，直接汇率相乘、间接汇率相除
 */
public abstract class AbstractStandardAmtExchange implements IStandardAmtExchange {

	@Override
	public BigDecimal exchangeToStandardAmt(BigDecimal amt, DynamicObject from, Date bizdate) {
		// Null amounts, and null or standard currencies, pass through unconverted.
		if (amt == null || isStandardCurrency(from)) {
			return amt;
		}
		BigDecimal rate = getExchangeRate(from, bizdate);
		// Example with precision 2: 100 at a direct rate of 7.1 gives 710.00; at an indirect rate
		// of 0.14 it gives 100/0.14 = 714.2857, rounded to 714.29.
		return isIndirect(from, bizdate) ? amt.divide(rate, getStandardAmtPrecision(), RoundingMode.HALF_UP)
				: amt.multiply(rate).setScale(getStandardAmtPrecision(), RoundingMode.HALF_UP);
	}

	@Override
	public BigDecimal exchangeToSourceAmt(BigDecimal stdAmt, DynamicObject to, Date bizdate) {
		if (stdAmt == null || isStandardCurrency(to)) {
			return stdAmt;
		}
		BigDecimal rate = getExchangeRate(to, bizdate);
		// The result is rounded to the target currency's own amtprecision, not to the standard
		// precision.
		int precision = to.getInt("amtprecision");
		return isIndirect(to, bizdate) ? stdAmt.multiply(rate).setScale(precision, RoundingMode.HALF_UP)
				: stdAmt.divide(rate, precision, RoundingMode.HALF_UP);
	}

	@Override
	public BigDecimal getExchangeRate(DynamicObject ttCurrency, Date date) {
		if (isStandardCurrency(ttCurrency)) {
			return BigDecimal.ONE;
		}
		// A missing table id is passed as null.
		Object table = getExRateTableID();
		BigDecimal rate = BaseDataServiceHelper.getExchangeRateByQuoteType(ttCurrency.getLong("id"),
				getStandardCurrency().getLong("id"), table == null ? null : Long.valueOf(table.toString()), date,
				isIndirect(ttCurrency, date));
		// Rejecting a zero rate keeps the divisions in both converters from dividing by zero.
		if (rate == null || rate.signum() == 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("币别“%1$s”与本位币“%2$s”没有汇率，请先维护汇率表。",
					"AbstractStandardAmtExchange_0", "fi-cal-business"), ttCurrency.getString("name"),
					getStandardCurrency().getString("name")));
		}
		return rate;
	}

	private boolean isIndirect(DynamicObject currency, Date date) {
		return BaseDataServiceHelper.getRateConversionConfig(currency.getLong("id"), getStandardCurrency().getLong("id"), date);
	}

	private boolean isStandardCurrency(DynamicObject currency) {
		// Currencies are matched by id only.
		return currency == null || currency.getLong("id") == getStandardCurrency().getLong("id");
	}
}
