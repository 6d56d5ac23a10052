/*
 * Splits a standard-currency total, and a separate tax total, across a set of bills in proportion
 * to a per-bill standard value read from a named field of the cost record subentity entry. The
 * constructor records each bill's absolute standard value, converting it to standard currency
 * through the exchange when the field is an amount field. The getters then compute each bill's
 * share once, cache it by bill id, and give the final bill the remainder so the shares add up
 * exactly to the total. Source-currency shares are derived from the cached standard shares. Bill
 * counting advances only in the tax path, so each bill's amount and tax shares are expected before
 * the next bill's.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 按标准分摊，进行金额分摊计算
 */
public class AmtShareModel {

    private static Log log = LogFactory.getLog(AmtShareModel.class);

    /*参数*/
    private String dividestandard;
    /**
     * Maps each bill's primary key to its absolute standard value, in standard currency when the
     * standard field is an amount; a repeated key overwrites the earlier value, while count still
     * includes both bills.
     */
    private Map<Object, BigDecimal> valuemap;
    /**
     * Lazily computed sum of valuemap; it stays null until a share is first computed
     * proportionally.
     */
    private BigDecimal totalvalue = null;
    private BigDecimal totalstandardamt;
    private BigDecimal totalstandardtaxamt;
    /**
     * Standard field metadata, resolved once and used both for the amount test and for the
     * zero-total error message.
     */
    private IDataEntityProperty property;
    /**
     * Per-bill caches, so that repeated calls return the same share and never add it twice to the
     * running sums.
     */
    private Map<Object, BigDecimal> sharedstandardamtmap;
    private Map<Object, BigDecimal> sharedsourceamtmap;
    private Map<Object, BigDecimal> sharedstandardtaxamtmap;
    private Map<Object, BigDecimal> sharedsourcetaxamtmap;

    /**
     * Null until the first bill is added, then fixed for the whole model, so the metadata lookup
     * runs only once.
     */
    private Boolean isamtstandard = null;
    private String billcurrencyfield = null;

    /*已经分摊的单据张数*/
    private int sharedcount = 0;
    /*已经分摊的单据的金额和，用于计算最后一张分摊的单据金额*/
    private BigDecimal sharedstandardamt = BigDecimal.ZERO;
    private BigDecimal sharedstandardtaxamt = BigDecimal.ZERO;
    /*需要分摊的单据张数*/
    private int count = 0;

    private IStandardAmtExchange exchange;
    private Date bizdate;
    private Boolean isInterCostAmt = Boolean.FALSE;


    @SdkDeprecated
    public AmtShareModel(AmtShareParams params) {
        this.dividestandard = params.getDividestandard();
        this.valuemap = new HashMap<>();
        this.sharedstandardamtmap = new HashMap<>();
        this.sharedsourceamtmap = new HashMap<>();
        this.sharedstandardtaxamtmap = new HashMap<>();
        this.sharedsourcetaxamtmap = new HashMap<>();
        Collection<DynamicObject> sharebills = params.getSharebills();
        this.count = sharebills.size();
        // Exchange and bizdate must be assigned before the loop, because addDividedBill converts
        // amount standards with them.
        this.exchange = params.getExchange();
        this.bizdate = params.getBizdate();
        for (DynamicObject o : sharebills) {
            this.addDividedBill(o);
        }
        this.isInterCostAmt = params.getIsInterCostAmt();
        // The totals come from the params getters, which can derive them from source-currency
        // amounts.
        this.totalstandardamt = params.getTotalstandardamt();
        this.totalstandardtaxamt = params.getTotalstandardtaxamt();
    }

    /**
     * Sums once and caches the result, but checks for zero on every call, so a zero sum throws
     * each time. Only proportional shares call this; the last bill's remainder does not.
     */
    private BigDecimal getTotalValue() {
        if (totalvalue == null) {
            totalvalue = BigDecimal.ZERO;
            for (BigDecimal value : valuemap.values()) {
                totalvalue = totalvalue.add(value);
            }
        }
        if (totalvalue.compareTo(BigDecimal.ZERO) == 0) {
            String msg = String.format(ResManager.loadKDString("分摊标准“%1$s”之和为0无法进行分摊。", "AmtShareModel_3", "fi-cal-business"), property.getDisplayName().getLocaleValue());
            throw new KDBizException(msg);
        }
        return totalvalue;
    }

    private void addDividedBill(DynamicObject bill) {
        if (isamtstandard == null) {
            // The standard field is looked up on the entry of cal_costrecord_subentity, not on the
            // bill's own type.
            EntityType type = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
            property = ((EntityType) type.getAllEntities().get("entry")).getProperties().get(this.dividestandard);
            isamtstandard = property instanceof AmountProp;
            if (isamtstandard) {
                AmountProp amtprop = (AmountProp) property;
                // An amount standard needs its bound currency field to know which currency to
                // convert from, hence the error when none is bound.
                billcurrencyfield = amtprop.getControlPropName();
                if (StringUtils.isEmpty(billcurrencyfield)) {
                    throw new KDBizException(ResManager.loadKDString("分摊标准为金额字段且没有绑定对应币种，无法进行金额换算。", "AmtShareModel_2", "fi-cal-business"));
                }
            }
        }
        BigDecimal dividevalue = null;
        Object divideValueObj = bill.get(this.dividestandard);
        // Long and Integer values are widened to BigDecimal; any other value is cast, so the field
        // must hold one of these number kinds.
        if (divideValueObj instanceof Long) {
            dividevalue = BigDecimal.valueOf(((Long) divideValueObj).longValue());
        } else if (divideValueObj instanceof Integer) {
            dividevalue = BigDecimal.valueOf(((Integer) divideValueObj).intValue());
        } else {
            dividevalue = (BigDecimal) divideValueObj;
        }
        // Taking abs makes bills share by magnitude: values -30 and 10 weigh 3 to 1.
        dividevalue = dividevalue.abs();
        if (this.isamtstandard) {
            dividevalue = exchange.exchangeToStandardAmt(dividevalue, getBillCurrency(bill, billcurrencyfield), bizdate);
        }
        Object billid = bill.getPkValue();
        valuemap.put(billid, dividevalue);
    }

    /**
     * 单据明细上没有对应币别字段的，才获取到其表头的数据
     *
     * @param bill
     * @param billcurrencyfield
     * @return
     */
    private DynamicObject getBillCurrency(DynamicObject bill, String billcurrencyfield) {
        // Reads the currency field from the row first; if that throws, it logs the error and reads
        // the field from the entry row's parent or from a basedata row's parent field. It returns
        // null when the row is neither kind.
        DynamicObject billCurrency = null;
        try {
            billCurrency = bill.getDynamicObject(billcurrencyfield);
        } catch (Exception e) {
            log.error(e);
            DynamicObject recordHead = null;
            if (bill.getDynamicObjectType() instanceof EntryType) {
                // 当前行为单据行，取表头对应的值
                recordHead = (DynamicObject) bill.getParent();
            } else if (bill.getDynamicObjectType() instanceof BasedataEntityType) {
                // 当前行为基础资料，取parent字段对应的值
                recordHead = bill.getDynamicObject("parent");
            }
            if (recordHead != null) {
                // 单据明细上没有对应币别字段，取当前行的父级的币别字段的数据
                billCurrency = recordHead.getDynamicObject(billcurrencyfield);
            }
        }
        return billCurrency;
    }

    /**
     * Null until at least one bill has been added.
     */
    public Boolean isAmtstandard() {
        return isamtstandard;
    }


    public Boolean isInterCostAmt() {
        return this.isInterCostAmt;
    }

    @SdkDeprecated
    public BigDecimal getSharedStandardAmt(Object billid) {

        BigDecimal standardamt = sharedstandardamtmap.get(billid);
        if (standardamt == null) {
            // The remainder branch makes the shares sum exactly to the total: 100 over values 1,
            // 1, 1 at precision 2 gives 33.33, 33.33, then 100 - 66.66 = 33.34. Which bill counts
            // as last depends on sharedcount, which only getSharedStandardTaxAmt advances.
            if (sharedcount == count - 1) {
                standardamt = totalstandardamt.subtract(sharedstandardamt);
            } else {
                BigDecimal dividevalue = valuemap.get(billid);
                BigDecimal totalvalue = getTotalValue();
                // Proportional share, rounded HALF_UP to the standard amount precision supplied by
                // the exchange.
                standardamt = totalstandardamt.multiply(dividevalue).divide(totalvalue, exchange.getStandardAmtPrecision(), RoundingMode.HALF_UP);
            }
            sharedstandardamtmap.put(billid, standardamt);
            // This running sum supplies the remainder for the last bill.
            sharedstandardamt = sharedstandardamt.add(standardamt);
        }
        return standardamt;
    }

    /**
     * @param billid         单据内码
     * @param sourcecurrency 原币
     * @return
     */
    @SdkDeprecated
    public BigDecimal getSharedBillAmt(Object billid, DynamicObject sourcecurrency) {
        BigDecimal sharedsourceamt = sharedsourceamtmap.get(billid);
        if (sharedsourceamt == null) {
            // Derived from the standard share, so it also computes and caches that share if it is
            // not yet known.
            BigDecimal sharedstandardamt = this.getSharedStandardAmt(billid);
            sharedsourceamt = exchange.exchangeToSourceAmt(sharedstandardamt, sourcecurrency, bizdate);
            sharedsourceamtmap.put(billid, sharedsourceamt);
        }
        return sharedsourceamt;
    }

    @SdkDeprecated
    public BigDecimal getSharedStandardTaxAmt(Object billid) {

        BigDecimal standardtaxamt = sharedstandardtaxamtmap.get(billid);
        if (standardtaxamt == null) {
            if (sharedcount == count - 1) {
                standardtaxamt = totalstandardtaxamt.subtract(sharedstandardtaxamt);
            } else {
                BigDecimal dividevalue = valuemap.get(billid);
                BigDecimal totalvalue = getTotalValue();
                standardtaxamt = totalstandardtaxamt.multiply(dividevalue).divide(totalvalue, exchange.getStandardAmtPrecision(), RoundingMode.HALF_UP);
            }
            sharedstandardtaxamtmap.put(billid, standardtaxamt);
            sharedstandardtaxamt = sharedstandardtaxamt.add(standardtaxamt);
            // The only place sharedcount advances, so it counts the bills whose tax share has been
            // computed.
            sharedcount++;
        }
        return standardtaxamt;
    }

    /**
     * @param billid         单据内码
     * @param sourcecurrency 原币
     * @return
     */
    @SdkDeprecated
    public BigDecimal getSharedBillTaxAmt(Object billid, DynamicObject sourcecurrency) {
        BigDecimal sharedsourcetaxamt = sharedsourcetaxamtmap.get(billid);
        if (sharedsourcetaxamt == null) {
            BigDecimal sharedstandardtax = this.getSharedStandardTaxAmt(billid);
            sharedsourcetaxamt = exchange.exchangeToSourceAmt(sharedstandardtax, sourcecurrency, bizdate);
            sharedsourcetaxamtmap.put(billid, sharedsourcetaxamt);
        }
        return sharedsourcetaxamt;
    }

    public BigDecimal getTotalStandardAmt() {
        return totalstandardamt;
    }

    public BigDecimal getTotalStandardTaxAmt() {
        return totalstandardtaxamt;
    }

    public Set<Object> getBillIds() {
        // Returns the map's live key view of the added bills.
        return valuemap.keySet();
    }

}
