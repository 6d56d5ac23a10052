package kd.fi.cal.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.business.sharemodel.AmtShareModel;
import kd.fi.cal.business.sharemodel.AmtShareParams;
import kd.fi.cal.business.sharemodel.StandardAmtExchange;
import kd.fi.cal.common.model.CostPriceResultInfo;

/** The start's jobs R1-R9: prices and cost-record building. */
final class PriceJobs {

    private PriceJobs() {
    }

    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
        // R1: price cost-record entries by the enabled schemes of a price object, reference cost as fallback
        // (args: entries, records, priceobject; price: only that price source, the keyed form)
        jobs.put("R1", a -> {
            List<Long> entryIds = longs(a.get("entries"));
            if (a.containsKey("price")) {
                Map<Long, CostPriceResultInfo> map = new CostPrice4Others().getPrice4MoveAddAverage(entryIds,
                        new QFilter("priceobject", "=", a.getOrDefault("priceobject", "E")), null, a.get("price"));
                return map == null ? null : results(map.values());
            }
            CostPriceResultInfo[] infos = new CostPrice4Others().getPrice4MoveAddAverage(entryIds,
                    new QFilter("priceobject", "=", a.getOrDefault("priceobject", "E")),
                    a.containsKey("records") ? longs(a.get("records")).toArray(new Long[0]) : null);
            return infos == null ? null : results(Arrays.asList(infos));
        });
        // R2: price free-form parameter rows (args: rows = rowIndex:calorg:material:bookdate;..., priceobject, price;
        // entityobject given: the keyed form, rows keyed by Integer row index, currency 1)
        jobs.put("R2", a -> {
            List<Map<String, Object>> parms = new ArrayList<>();
            Map<Object, Map<String, Object>> keyed = new java.util.LinkedHashMap<>();
            for (String r : a.get("rows").split(";")) {
                String[] v = r.split(":");
                Map<String, Object> parm = new HashMap<>();
                parm.put("rowIndex", Integer.valueOf(v[0]));
                parm.put("calorg", Long.valueOf(v[1]));
                parm.put("material", Long.valueOf(v[2]));
                parm.put("bookdate", date(v[3]));
                parm.put("entityobject", a.get("entityobject"));
                parm.put("currency", 1L);
                parms.add(parm);
                keyed.put(Integer.valueOf(v[0]), parm);
            }
            if (a.containsKey("entityobject")) {
                return new CostPrice4Others().getPriceFromEntryParmsMap(keyed,
                        new QFilter("priceobject", "=", a.getOrDefault("priceobject", "E")), a.getOrDefault("priceobject", "E"));
            }
            return new CostPrice4Others().getPriceFromEntryParmsMap(parms,
                    new QFilter("priceobject", "=", a.getOrDefault("priceobject", "E")), a.get("price"));
        });
        // R9: share an amount over cost-record entries by a standard (args: records, standard, amt, taxamt,
        // currency = standard currency id, exratetable, date, billcurrency = currency of the bill amounts)
        jobs.put("R9", a -> {
            List<DynamicObject> bills = new ArrayList<>();
            for (Object id : ids(a.get("records"))) {
                bills.addAll(BusinessDataServiceHelper.loadSingle(id, "cal_costrecord_subentity").getDynamicObjectCollection("entry"));
            }
            DynamicObject stdCur = BusinessDataServiceHelper.loadSingle(Long.valueOf(a.get("currency")), "bd_currency");
            DynamicObject billCur = BusinessDataServiceHelper.loadSingle(Long.valueOf(a.getOrDefault("billcurrency", a.get("currency"))), "bd_currency");
            AmtShareParams p = new AmtShareParams();
            p.setDividestandard(a.get("standard"));
            p.setTotalstandardamt(new BigDecimal(a.get("amt")));
            p.setTotalstandardtaxamt(new BigDecimal(a.getOrDefault("taxamt", "0")));
            p.setSharebills(bills);
            p.setExchange(new StandardAmtExchange(stdCur, a.containsKey("exratetable") ? Long.valueOf(a.get("exratetable")) : null));
            p.setBizdate(date(a.get("date")));
            AmtShareModel model = new AmtShareModel(p);
            Map<Object, List<BigDecimal>> out = new LinkedHashMap<>();
            for (DynamicObject bill : bills) {
                Object id = bill.getPkValue();
                out.put(id, List.of(model.getSharedStandardAmt(id), model.getSharedBillAmt(id, billCur),
                        model.getSharedStandardTaxAmt(id), model.getSharedBillTaxAmt(id, billCur)));
            }
            return out;
        });
    }

    /** entry id -> success, unit costs by variable or sub-element, source, message. */
    static Map<Long, String> results(java.util.Collection<CostPriceResultInfo> infos) {
        Map<Long, String> out = new java.util.TreeMap<>();
        for (CostPriceResultInfo i : infos) {
            out.put(i.getEntryId() == null ? 0L : i.getEntryId(), i.isSuccess() + " " + (i.isDetail() ? i.getCostSubElementUnitcostMap() : i.getEntryUnitcostMap())
                    + " " + i.getSrcSchemeNum() + "/" + i.getSrcBillno() + (i.getErrMsg() == null ? "" : " " + i.getErrMsg()));
        }
        return out;
    }

    static List<Long> longs(String csv) {
        List<Long> ids = new ArrayList<>();
        for (Object id : ids(csv)) {
            ids.add((Long) id);
        }
        return ids;
    }

    static Object[] ids(String csv) {
        List<Object> ids = new ArrayList<>();
        for (String s : csv.split(",")) {
            ids.add(Long.valueOf(s.trim()));
        }
        return ids.toArray();
    }

    static Date date(String ymd) {
        return ymd == null ? new Date() : java.sql.Date.valueOf(ymd);
    }
}
