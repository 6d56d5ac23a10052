package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/***
 * 本位币，汇率换算相关
 */
public interface IStandardAmtExchange {

	/**
	 * 原币金额换算为本位币金额
	 * @param amt 需要换算的原币金额
	 * @param from 需要换算的原币币别
	 * @param bizdate 业务日期
	 * @return
	 */
	BigDecimal exchangeToStandardAmt(BigDecimal amt, DynamicObject from, Date bizdate);
	
	/**
	 * 本位币金额换算为原币金额
	 * @param stdAmt 需要换算的本位币金额
	 * @param to 换算目标原币币别
	 * @param bizdate 业务日期
	 * @return
	 */
	@SdkDeprecated
	BigDecimal exchangeToSourceAmt(BigDecimal stdAmt, DynamicObject to, Date bizdate);

	/**
	 * 本位币币别
	 * @return
	 */
	DynamicObject getStandardCurrency();

	/**
	 * 本位币金额精度
	 * @return
	 */
	int getStandardAmtPrecision();

	/***
	 * 获取汇率转换方式
	 * @return
	 */
	String getConvertMode();

	/**
	 * 汇率表
	 * @return
	 */
	Object getExRateTableID();

	/**
	 * 获取汇率信息
	 * @param ttCurrency 外币币别
	 * @param date 日期
	 * @return
	 */
	BigDecimal getExchangeRate(DynamicObject ttCurrency,Date date);


	
}
