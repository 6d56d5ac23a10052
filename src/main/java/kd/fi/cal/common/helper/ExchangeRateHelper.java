/*
 * Converts amounts from a source currency to a target currency using rates from one exchange-rate
 * table on one date. Each rate lookup first asks the base-data service whether the currency pair
 * is quoted indirectly. It records the mode ("2" for indirect, "1" otherwise) in convertModeMap
 * under that rate's key, then fetches the rate with that quote type. Callers get a rate from a
 * getter and pass it, with the mode read from getConvertModeMap, into getTargetAmount, so the map
 * is filled only after a getter has run.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 币别折算：按汇率表取源币到目标币的汇率，无直接汇率时经美元（币别6）折算。
 * 折算方式"1"为乘，"2"为除（间接报价）。
 */
public class ExchangeRateHelper {

	private static final long USD = 6L;

	private final long srcCurrencyId;
	private final long targetCurrencyId;
	private final DynamicObject srcCurrency;
	private final DynamicObject targetCurrency;
	private final DynamicObject costAccount;
	private final Date date;
	private final Long exrateTable;
	/**
	 * Keys are "exchangeRate", "exchangeRate4TargetUSD" and "exchangeRate4sourceUSD"; a repeated
	 * lookup for the same key overwrites the earlier mode.
	 */
	private final Map<String, Object> convertModeMap = new HashMap<>(4);

	public ExchangeRateHelper(DynamicObject srcCurrency, DynamicObject targetCurrency, DynamicObject costAccount,
			Date date, Long exrateTable) {
		this.srcCurrency = srcCurrency;
		this.targetCurrency = targetCurrency;
		// Both currency objects must be non-null, since their ids are read here at once.
		this.srcCurrencyId = srcCurrency.getLong("id");
		this.targetCurrencyId = targetCurrency.getLong("id");
		this.costAccount = costAccount;
		this.date = date;
		this.exrateTable = exrateTable;
	}

	/** 源币到目标币的直接汇率，没有时返回null */
	public BigDecimal getExchangeRate() {
		return getRate(srcCurrencyId, targetCurrencyId, "exchangeRate");
	}

	/** 经美元折算的两段汇率：exchangeRate4TargetUSD（源币到美元）、exchangeRate4sourceUSD（美元到目标币） */
	public Map<String, BigDecimal> getExchangeRate4TargetUSD() {
		Map<String, BigDecimal> rateMap = new HashMap<>(4);
		BigDecimal toUsd = srcCurrencyId == USD ? null : getRate(srcCurrencyId, USD, "exchangeRate4TargetUSD");
		BigDecimal fromUsd = targetCurrencyId == USD ? null : getRate(USD, targetCurrencyId, "exchangeRate4sourceUSD");
		// A missing leg fails the whole conversion with a business exception naming both
		// currencies and the cost account number, or empty text when there is no cost account.
		if (toUsd == null || fromUsd == null) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"币别“%1$s”与成本账簿“%2$s”本位币“%3$s”没有汇率关系，请先维护汇率表再重新执行。", "ExchangeRateHelper_0",
					"fi-cal-common"), srcCurrency.getString("name"), costAccount == null ? "" : costAccount.getString("number"),
					targetCurrency.getString("name")));
		}
		rateMap.put("exchangeRate4TargetUSD", toUsd);
		rateMap.put("exchangeRate4sourceUSD", fromUsd);
		return rateMap;
	}

	/** 各汇率对应的折算方式 */
	public Map<String, Object> getConvertModeMap() {
		return convertModeMap;
	}

	public BigDecimal getTargetAmount(BigDecimal exchangeRate, BigDecimal sourceAmount, int amtPrecision,
			String convertMode) {
		// Null inputs and a zero amount all give zero instead of an error.
		if (sourceAmount == null || exchangeRate == null || sourceAmount.signum() == 0) {
			return BigDecimal.ZERO;
		}
		// Example: amount 100 at rate 7.2 with precision 2 gives 720.00 in mode "1", and in mode
		// "2" gives 13.89, since 100 / 7.2 = 13.888… rounds half up.
		return "2".equals(convertMode) ? sourceAmount.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP)
				: sourceAmount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
	}

	private BigDecimal getRate(long from, long to, String key) {
		boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(from, to, date);
		convertModeMap.put(key, isIndirect ? "2" : "1");
		return BaseDataServiceHelper.getExchangeRateByQuoteType(from, to, exrateTable, date, isIndirect);
	}
}
