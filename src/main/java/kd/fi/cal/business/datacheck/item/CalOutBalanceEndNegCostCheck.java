/*
 * Reports balance rows whose period-end unit actual cost is below zero, reusing
 * CalOutBalanceEndZeroCostCheck and overriding only how the balance dataset becomes exceptions.
 * The dataset is filtered to rows with a nonzero closing quantity or cost. It then derives the
 * unit cost as cost divided by quantity, taking 0 when the quantity is 0, and keeps only negative
 * results. For each remaining row the calculation dimension and divide basis strings are rendered
 * against the balance entity's metadata. One of four messages is chosen by which of those two
 * renderings is present.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.helper.CalOutBalanceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 期末结存成本单位实际成本小于0
 */
public class CalOutBalanceEndNegCostCheck extends CalOutBalanceEndZeroCostCheck {
    @Override
    protected List<ExceptionObj> dealExceptionObject(DataSet dataSet) {
        // The balance entity name depends on isNewBalance, and its metadata is used to turn the
        // dimension strings into readable text.
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType(balanceEntity);

        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
        // Drops rows where both the closing quantity and the closing cost are zero.
        dataSet = dataSet.filter("periodendqty <> 0 or periodendactualcost <> 0");
        // Unit cost is cost over quantity: a quantity of 10 and a cost of -50 give -5, which is
        // kept, while a quantity of 0 and a cost of -50 give 0.
        dataSet = dataSet.select("caldimensionstr,calrangenumber,costaccount,costaccountnumber,material,materialnumber,dividebasisstr,case when periodendqty != 0 then periodendactualcost/periodendqty else 0 end as periodendprice");
        // With price 0 for a zero quantity, rows with no closing quantity but a nonzero cost are
        // never reported by this check.
        dataSet = dataSet.filter("periodendprice < 0");
        // Localized "empty" text handed to the parser for dimension values that have none.
        String nullstr = ResManager.loadKDString("为空", "CalOutBalanceEndNegCostCheck_02", "fi-cal-business", new Object[0]);
        for (Row row : dataSet) {
            String costaccountnumber = row.getString("costaccountnumber");
            String materialnumber = row.getString("materialnumber");
            String calrangenumber = row.getString("calrangenumber");
            BigDecimal periodEndPrice = row.getBigDecimal("periodendprice");
            if (periodEndPrice.compareTo(BigDecimal.ZERO) == 0) {
                //消除BigDecimal 0
                periodEndPrice = BigDecimal.ZERO;
            }
            String caldimensionstr = row.getString("caldimensionstr");
            StringBuilder caldimensionSb = new StringBuilder();
            // An empty string or "0" counts as having no calculation dimension, so no dimension
            // text is added.
            if (StringUtils.isNotEmpty(caldimensionstr) && !"0".equals(caldimensionstr)) {
                String caldimensionDisplay = CalOutBalanceHelper.parseCaldimensionDisplay(caldimensionstr, entitytype, nullstr);
                caldimensionSb.append(caldimensionDisplay);
            }
            String dividebasisstr = row.getString("dividebasisstr");
            StringBuilder dividebasisSb = new StringBuilder();
            if (StringUtils.isNotEmpty(dividebasisstr) && !"0".equals(dividebasisstr)) {
                String dividebasisDisplay = CalOutBalanceHelper.parseCaldimensionDisplay(dividebasisstr, entitytype, nullstr);
                dividebasisSb.append(dividebasisDisplay);
            }
            String msg = " ";
            // Both the dimension and the basis text present selects the fullest message; the
            // branches below drop whichever is missing, down to account, range, price and material
            // only.
            if (caldimensionSb.length() > 0 && dividebasisSb.length() > 0) {
                msg = String
                        .format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”核算维度“%3$s”划分依据“%4$s”下存在期末结存单位实际成本“%5$s”小于0的物料“%6$s。”",
                                "CalOutBalanceEndNegCostCheck_2", "fi-cal-business",
                                new Object[0]), costaccountnumber, calrangenumber, caldimensionSb.toString(),
                                dividebasisSb.toString(), periodEndPrice, materialnumber);
            } else if(caldimensionSb.length() > 0) {
                msg = String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”核算维度“%3$s”下存在期末结存单位实际成本“%4$s”小于0的物料“%5$s。”",
                        "CalOutBalanceEndNegCostCheck_0", "fi-cal-business",
                        new Object[0]), costaccountnumber, calrangenumber, caldimensionSb.toString(),
                                    periodEndPrice, materialnumber);
            } else if (dividebasisSb.length() > 0) {
                msg = String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”划分依据“%3$s”下存在期末结存单位实际成本“%4$s”小于0的物料“%5$s。”",
                                    "CalOutBalanceEndNegCostCheck_1", "fi-cal-business",
                                    new Object[0]), costaccountnumber, calrangenumber, dividebasisSb.toString(),
                                    periodEndPrice, materialnumber);
            } else {
                msg = String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”下存在期末结存单位实际成本“%3$s”小于0的物料“%4$s”。",
                                    "CalOutBalanceEndNegCostCheck_01", "fi-cal-business",
                                    new Object[0]), costaccountnumber, calrangenumber, periodEndPrice, materialnumber);
            }
            // Id 0 ties the exception to no single record, so the description alone identifies the
            // account, range and material.
            ExceptionObj exceptionObj = new ExceptionObj(0L, getDataEntityType());
            exceptionObj.setDescription(msg);
            exceptiodObjList.add(exceptionObj);
        }

        return exceptiodObjList;
    }
}
