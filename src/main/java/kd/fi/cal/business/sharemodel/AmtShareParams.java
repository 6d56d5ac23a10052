/*
 * Holds the inputs for AmtShareModel: the standard field name, the bills, the exchange, the
 * business date and the totals to split. Each total can be given in source or standard currency.
 * When its getter finds it unset, it converts the other one through the exchange, using the source
 * currency and bizdate, and stores the result. The exchange must therefore be set before any of
 * those getters run, and a stored value is kept until its setter is called again.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 分摊参数
 */
public class AmtShareParams {

    /*各分摊单据参与分摊的标准*/
    private String dividestandard;
    /*需要分摊的总金额*/
    private BigDecimal totalsourceamt;
    /**
     * The standard-currency total is what AmtShareModel splits, not the source total.
     */
    private BigDecimal totalstandardamt;
    private BigDecimal totalsourcetaxamt;
    private BigDecimal totalstandardtaxamt;


    /*需要分摊的原币币别*/
    private DynamicObject sourcecurrency;
    /*需要／参与分摊的单据集合*/
    private Collection<DynamicObject> sharebills;
    private IStandardAmtExchange exchange;
    private Date bizdate;
    /**
     * Defaults to false and is passed to AmtShareModel unchanged.
     */
    private Boolean isInterCostAmt = Boolean.FALSE;

    public Boolean getIsInterCostAmt() {
        return isInterCostAmt;
    }

    public void setIsInterCostAmt(Boolean isInterCostAmt) {
        this.isInterCostAmt = isInterCostAmt;
    }

    public String getDividestandard() {
        return dividestandard;
    }

    /**
     * 分摊的标准字段
     *
     * @param dividestandard
     */
    @SdkDeprecated
    public void setDividestandard(String dividestandard) {
        this.dividestandard = dividestandard;
    }

    /**
     * On the first call with no source total set, converts the standard total to source currency;
     * a later change to the standard total does not refresh the stored value.
     */
    public BigDecimal getTotalsourceamt() {
        if (totalsourceamt == null) {
            totalsourceamt = exchange.exchangeToSourceAmt(totalstandardamt, sourcecurrency, bizdate);
        }
        return totalsourceamt;
    }

    public void setTotalsourceamt(BigDecimal totalsourceamt) {
        this.totalsourceamt = totalsourceamt;
    }

    /**
     * Mirror of getTotalsourceamt. AmtShareModel calls this, so supplying only a source total is
     * enough for the model.
     */
    public BigDecimal getTotalstandardamt() {
        if (totalstandardamt == null) {
            totalstandardamt = exchange.exchangeToStandardAmt(totalsourceamt, sourcecurrency, bizdate);
        }
        return totalstandardamt;
    }

    /**
     * 需要分摊的本位币总金额，若存在汇率计算，分摊时使用此位币金额作为总金额进行分摊
     *
     * @param totalstandardamt
     */
    @SdkDeprecated
    public void setTotalstandardamt(BigDecimal totalstandardamt) {
        this.totalstandardamt = totalstandardamt;
    }

    public BigDecimal getTotalsourcetaxamt() {
        if (totalsourcetaxamt == null) {
            totalsourcetaxamt = exchange.exchangeToSourceAmt(totalstandardtaxamt, sourcecurrency, bizdate);
        }
        return totalsourcetaxamt;
    }

    public void setTotalsourcetaxamt(BigDecimal totalsourcetaxamt) {
        this.totalsourcetaxamt = totalsourcetaxamt;
    }

    /**
     * Tax counterpart of getTotalstandardamt, read by AmtShareModel for the tax shares.
     */
    public BigDecimal getTotalstandardtaxamt() {
        if (totalstandardtaxamt == null) {
            totalstandardtaxamt = exchange.exchangeToStandardAmt(totalsourcetaxamt, sourcecurrency, bizdate);
        }
        return totalstandardtaxamt;
    }

    /**
     * 需要分摊的本位币含税总金额，若存在汇率计算，分摊时使用此位币金额作为总金额进行分摊
     *
     * @param totalstandardtaxamt
     */
    @SdkDeprecated
    public void setTotalstandardtaxamt(BigDecimal totalstandardtaxamt) {
        this.totalstandardtaxamt = totalstandardtaxamt;
    }

    public DynamicObject getSourcecurrency() {
        return sourcecurrency;
    }

    /**
     * 需要分摊的原始金额币别，即原币，若存在汇率计算，分摊时使用此币别作为基准进行换算
     *
     * @param sourcecurrency
     */
    @SdkDeprecated
    public void setSourcecurrency(DynamicObject sourcecurrency) {
        this.sourcecurrency = sourcecurrency;
    }

    /**
     * Every bill must contain the standard field, because AmtShareModel reads it from each one.
     */
    public Collection<DynamicObject> getSharebills() {
        return sharebills;
    }

    /**
     * 参与分摊计算的单据集合，必须包含所有需要分摊的标准字段
     *
     * @param sharebills
     */
    @SdkDeprecated
    public void setSharebills(Collection<DynamicObject> sharebills) {
        this.sharebills = sharebills;
    }

    public IStandardAmtExchange getExchange() {
        return exchange;
    }

    /**
     * 标准币汇率换算
     *
     * @param exchange
     */
    @SdkDeprecated
    public void setExchange(IStandardAmtExchange exchange) {
        this.exchange = exchange;
    }

    public Date getBizdate() {
        return bizdate;
    }

    /**
     * 业务参考日期
     *
     * @param bizdate
     */
    @SdkDeprecated
    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
    }
}
