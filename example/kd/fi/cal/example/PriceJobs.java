/*
 * Registers nine jobs, R1 to R9, that call the cost-price lookups, cost-record building,
 * price-fall provision write-back and amount sharing. Each job parses its string arguments and
 * calls one helper. It returns either that helper's result or a summary read back from the store.
 * R3, R4, R7 and R8 write through their helpers and then query the stored rows, so the output
 * shows what was persisted. results formats price results by entry id, entryCosts reads back the
 * stored costs, and ids, longs and date parse the arguments.
 */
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
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.builder.CostRecordBuilder;
import kd.fi.cal.business.builder.CreateCostRecordHelper;
import kd.fi.cal.business.costprice.CostPrice4CostRecordUpdateHelper;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.business.costprice.CostPriceHelper;
import kd.fi.cal.business.costprice.CostPrice4SCMHelper;
import kd.fi.cal.business.costprice.CostPrice4SyncBillHelper;
import kd.fi.cal.business.fallprice.FallPriceHelper;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.business.process.inner.FieldMappingResult;
import kd.fi.cal.business.sharemodel.AmtShareModel;
import kd.fi.cal.business.sharemodel.AmtShareParams;
import kd.fi.cal.business.sharemodel.StandardAmtExchange;
import kd.fi.cal.common.model.CostPriceResultInfo;

/** The start's jobs R1-R9: prices and cost-record building. */
final class PriceJobs {

    /**
     * Holds only static members and is never instantiated.
     */
    private PriceJobs() {
    }

    /**
     * Each put replaces any job already under that key. The jobs run only when the caller applies
     * them to an argument map.
     */
    static void register(Map<String, Function<Map<String, String>, Object>> jobs) {
        // R1: price cost-record entries by the enabled schemes of a price object, reference cost as fallback
        // (args: entries, records, priceobject; price: only that price source, the keyed form)
        jobs.put("R1", a -> {
            List<Long> entryIds = longs(a.get("entries"));
            // The mere presence of the price key, even with an empty value, selects the keyed
            // form. That form returns results by entry id and passes the value as the price
            // source.
            if (a.containsKey("price")) {
                Map<Long, CostPriceResultInfo> map = new CostPrice4Others().getPrice4MoveAddAverage(entryIds,
                        new QFilter("priceobject", "=", a.getOrDefault("priceobject", "E")), null, a.get("price"));
                return map == null ? null : results(map.values());
            }
            // Without price, the array form is used. records is optional and passed as null when
            // absent.
            CostPriceResultInfo[] infos = new CostPrice4Others().getPrice4MoveAddAverage(entryIds,
                    new QFilter("priceobject", "=", a.getOrDefault("priceobject", "E")),
                    a.containsKey("records") ? longs(a.get("records")).toArray(new Long[0]) : null);
            return infos == null ? null : results(Arrays.asList(infos));
        });
        // R2: price free-form parameter rows (args: rows = rowIndex:calorg:material:bookdate;..., priceobject, price;
        // entityobject given: the keyed form, rows keyed by Integer row index, currency 1)
        jobs.put("R2", a -> {
            // Each ';'-separated row is rowIndex:calorg:material:bookdate. Example:
            // "1:100:200:2024-03-31" gives row 1, org 100, material 200 and that book date. Both
            // the list and the keyed map are filled from the same parameter maps, and only one is
            // used.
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
                // The currency id is fixed at 1 for every row.
                parm.put("currency", 1L);
                parms.add(parm);
                // A repeated row index keeps only its last row in the keyed map, while the list
                // keeps every row.
                keyed.put(Integer.valueOf(v[0]), parm);
            }
            if (a.containsKey("entityobject")) {
                // The keyed form gets priceobject as its third argument, where the list form below
                // gets price.
                return new CostPrice4Others().getPriceFromEntryParmsMap(keyed,
                        new QFilter("priceobject", "=", a.getOrDefault("priceobject", "E")), a.getOrDefault("priceobject", "E"));
            }
            return new CostPrice4Others().getPriceFromEntryParmsMap(parms,
                    new QFilter("priceobject", "=", a.getOrDefault("priceobject", "E")), a.get("price"));
        });
        // R3: price the cost records of synced business bills by the month-end schemes (price object C) of the
        // bill type and write the cost back (args: entity, entrykey, bills, orgs, maxdate)
        jobs.put("R3", a -> {
            // The sets drop duplicate bill and org ids.
            java.util.Set<Long> bills = new java.util.HashSet<>(longs(a.get("bills")));
            java.util.Set<Long> orgs = new java.util.HashSet<>(longs(a.get("orgs")));
            // A missing maxdate makes date return the current time.
            CostPrice4SyncBillHelper helper = new CostPrice4SyncBillHelper(a.get("entity"), a.get("entrykey"), bills, orgs,
                    date(a.get("maxdate")));
            // When pricing returns null, nothing is written back.
            List<CostPriceResultInfo> infos = helper.getCostPrice();
            if (infos == null) {
                return null;
            }
            // Collects each cost-record entry's base quantity and local-currency amount precision
            // for the synced bills. Both maps are keyed by entry id and passed with the prices to
            // the write-back.
            Map<Long, BigDecimal> qty = new HashMap<>();
            Map<Long, Integer> precision = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id,entry.baseqty,localcurrency.amtprecision",
                    new QFilter("bizbillid", "in", bills).toArray())) {
                qty.put(row.getLong("entry.id"), row.getBigDecimal("entry.baseqty"));
                precision.put(row.getLong("entry.id"), row.getInt("localcurrency.amtprecision"));
            }
            helper.updateCostRecordCost(bills, qty, precision, infos);
            // The results are copied into a LinkedHashMap so the "stored" key can follow them. The
            // price results keep their entry-id order from results.
            Map<Object, Object> out = new java.util.LinkedHashMap<>(results(infos));
            out.put("stored", entryCosts(qty.keySet()));
            return out;
        });
        // R4: re-price the rework entries of a cost account's current period and update balances (args: account,
        // materials, entityobject, priceobject, isupdatebal)
        jobs.put("R4", a -> {
            Map<Long, java.util.Set<Long>> param = new HashMap<>();
            // One account maps to its materials, or to an empty set when materials is absent.
            param.put(Long.valueOf(a.get("account")), a.containsKey("materials") ? new java.util.HashSet<>(longs(a.get("materials")))
                    : new java.util.HashSet<>());
            Map<String, Object> scheme = new HashMap<>();
            scheme.put("entityobject", a.get("entityobject"));
            scheme.put("priceobject", a.get("priceobject"));
            // Updating the balance is on unless isupdatebal is exactly "false"; a missing value
            // means true.
            scheme.put("isupdatebal", !"false".equals(a.get("isupdatebal")));
            // Copied into a TreeMap so the helper's keys come out sorted.
            Map<String, Object> out = new java.util.TreeMap<>(new CostPrice4CostRecordUpdateHelper().getPriceAndUpdate(param, scheme));
            java.util.Set<Long> entryIds = new java.util.HashSet<>();
            // Reads every cost-record entry flagged as rework, from all cost records and not only
            // those of the given account.
            for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id", new QFilter("entry.isrework", "=", "1").toArray())) {
                entryIds.add(row.getLong("entry.id"));
            }
            out.put("stored", entryCosts(entryIds));
            return out;
        });
        // R5: price supply-chain documents (price object G) or, with ext = a price object, external documents (args:
        // rows = key:calorg:material:bookdate;..., account, entityobject, int = 1: Integer keys)
        jobs.put("R5", a -> {
            // Each ';'-separated row is key:calorg:material:bookdate, and the parameters are keyed
            // by the first part.
            Map<Object, Map<String, Object>> params = new java.util.LinkedHashMap<>();
            for (String r : a.get("rows").split(";")) {
                String[] v = r.split(":");
                Map<String, Object> parm = new HashMap<>();
                parm.put("calorg", Long.valueOf(v[1]));
                parm.put("material", Long.valueOf(v[2]));
                parm.put("bookdate", date(v[3]));
                parm.put("entityobject", a.get("entityobject"));
                parm.put("currency", 1L);
                // The cost account is null when account is absent.
                parm.put("costaccount", a.containsKey("account") ? Long.valueOf(a.get("account")) : null);
                // The (Object) cast keeps the Integer key. Without it, the conditional would unbox
                // both sides and promote Integer to long, so both branches would give Long keys.
                params.put("1".equals(a.get("int")) ? (Object) Integer.valueOf(v[0]) : Long.valueOf(v[0]), parm);
            }
            // With ext, its value is the price object for the external-system call. Otherwise the
            // supply-chain call runs with priceobject, defaulting to "G".
            return a.containsKey("ext") ? new CostPrice4SCMHelper().getCostPriceFromMap4ExtSys(a.get("ext"), params)
                    : new CostPrice4SCMHelper().getCostPriceFromMap4SCM(params, a.getOrDefault("priceobject", "G"));
        });
        // R6: the older pricing calls (args: priceobject; entries: price those cost-record entries for moving average
        // (detail prices), or with byentry = 1 / price = only that price source: by entry ids; rows = rowIndex:material;... with account: by parameter rows)
        jobs.put("R6", a -> {
            // priceobject defaults to "O" in the older calls.
            QFilter q = new QFilter("priceobject", "=", a.getOrDefault("priceobject", "O"));
            // rows takes precedence over every other option. Each row is rowIndex:material, and
            // account must name a cal_bd_costaccount, which is loaded and passed along.
            if (a.containsKey("rows")) {
                List<Map<String, Object>> parms = new ArrayList<>();
                for (String r : a.get("rows").split(";")) {
                    String[] v = r.split(":");
                    Map<String, Object> parm = new HashMap<>();
                    parm.put("rowIndex", Integer.valueOf(v[0]));
                    parm.put("material", Long.valueOf(v[1]));
                    parms.add(parm);
                }
                return new CostPriceHelper().getPriceFromEntry(parms, q, a.get("price"),
                        BusinessDataServiceHelper.loadSingle(Long.valueOf(a.get("account")), "cal_bd_costaccount"));
            }
            // The presence of either price or byentry selects the lookup by entry ids, with the
            // price source (possibly null) and a null last argument.
            if (a.containsKey("price") || a.containsKey("byentry")) {
                return new CostPriceHelper().getPriceFromCostRecordEntryIds(longs(a.get("entries")), q, a.get("price"), null);
            }
            // Otherwise the moving-average array form is used. A null result is returned as null.
            CostPriceResultInfo[] infos = new CostPriceHelper().getPrice4MoveAddAverage(longs(a.get("entries")), q);
            return infos == null ? null : results(Arrays.asList(infos));
        });
        // R7: build a cost record from a cal bill under a cost account and save it (args: bill, entity =
        // cal_outcalbill | cal_incalbill, account); with rule: the biz-bill field mapping of that sync rule
        // (args: rule, entity, bizentity, entrykey)
        jobs.put("R7", a -> {
            // With rule, only the field mapping is computed; no cost record is built or saved.
            if (a.containsKey("rule")) {
                DynamicObject rule = BusinessDataServiceHelper.loadSingle(Long.valueOf(a.get("rule")), "cal_calbillrule");
                FieldMappingResult m = CreateCostRecordHelper.getFieldMapping(rule, a.get("entity"),
                        MetadataServiceHelper.getDataEntityType(a.get("bizentity")), new CalBillInfo(a.get("entity")), a.get("entrykey"));
                Map<String, String> out = new java.util.TreeMap<>();
                // Head and entry mappings are merged into one sorted map from cost-record field
                // key to business-bill field key. An entry key equal to a head key overwrites the
                // head mapping.
                m.getHeadmap().forEach((c, b) -> out.put(c.getTotalkey(), b.getTotalkey()));
                m.getEntrymap().forEach((c, b) -> out.put(c.getTotalkey(), b.getTotalkey()));
                out.put("owner", m.getOwnerField().getTotalkey());
                // Adds the selector string built from the mapped business fields and the entry
                // key.
                out.put("selector", CreateCostRecordHelper.getBizBillSelector(m.getBizFieldSet(), a.get("entrykey"), a.get("bizentity")));
                return out;
            }
            // The entity defaults to cal_outcalbill.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(a.get("bill")), a.getOrDefault("entity", "cal_outcalbill"));
            // the cost account as the sync processes read it
            DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name,number,calpolicy,calpolicy.currency,"
                    + "calpolicy.currency.amtprecision,calpolicy.currency.priceprecision,dividebasis,calpolicy.currency.number,"
                    + "calpolicy.currency.name,calpolicy.convertmode,calpolicy.exratetable,calpolicy.calbycostelement,"
                    + "calpolicy.supporttaxamt,calorg,calorg.name,calorg.number", new QFilter("id", "=", Long.valueOf(a.get("account"))).toArray());
            // Passes a null third argument, empty maps, and a supplier that yields the cal bill's
            // billno.
            DynamicObject record = new CostRecordBuilder(bill, account, null, new HashMap<>())
                    .createCostRecord(() -> bill.getString("billno"), new HashMap<>());
            // Saved before the summary is built; the summary reads the in-memory record.
            SaveServiceHelper.save(new DynamicObject[] {record});
            // One line: the record's billno, bill type, period id and write-off date, then per
            // entry its cal entry id, quantity and material, fee, actual and unit costs.
            StringBuilder sb = new StringBuilder(record.getString("billno") + " " + record.getString("calbilltype") + " period="
                    + record.getLong("period_id") + " writeoffdate=" + record.getDate("writeoffdate"));
            for (DynamicObject e : record.getDynamicObjectCollection("entry")) {
                sb.append("; ").append(e.getLong("calentryid")).append(": qty=").append(e.getBigDecimal("baseqty"))
                        .append(" material=").append(e.getBigDecimal("materialcost")).append(" fee=").append(e.getBigDecimal("fee"))
                        .append(" actual=").append(e.getBigDecimal("actualcost")).append(" unit=").append(e.getBigDecimal("unitactualcost"));
            }
            return sb.toString();
        });
        // R8: price-fall provision bills saved with entries dropped (args: bills, drop = entry ids taken off the
        // bills in memory, del = 1: also remove zero-replenish entries); then the bills' entries as stored and the
        // stock-age date fields by entity
        jobs.put("R8", a -> {
            // The provision bills are loaded by id with the cal_price_provbill entity type.
            DynamicObject[] bills = BusinessDataServiceHelper.load(ids(a.get("bills")),
                    MetadataServiceHelper.getDataEntityType("cal_price_provbill"));
            // With no drop argument, the drop list is empty and no entries are removed.
            List<Long> drop = a.containsKey("drop") ? longs(a.get("drop")) : List.of();
            for (DynamicObject bill : bills) {
                // Entries are removed only in memory, so the write-back helpers get the trimmed
                // bills.
                bill.getDynamicObjectCollection("entry").removeIf(e -> drop.contains((Long) e.getPkValue()));
            }
            // del=1 selects the write-back variant that also handles zero-replenish entries.
            if ("1".equals(a.get("del"))) {
                FallPriceHelper.writeBackPreEndPeriodDelEntry(bills);
            } else {
                FallPriceHelper.writeBackPreEndPeriod(bills);
            }
            Map<String, Object> out = new java.util.LinkedHashMap<>();
            // With no filter, this lists every provision bill entry in entry-id order, keyed by
            // the entry id as a string.
            for (DynamicObject row : QueryServiceHelper.query("cal_price_provbill", "entry.id,entry.seq,entry.endperiod",
                    null, "entry.id")) {
                out.put(row.getString("entry.id"), "seq=" + row.getInt("entry.seq") + " end=" + row.getInt("entry.endperiod"));
            }
            // The age-field map is added to the same output under the key "agefields".
            out.put("agefields", FallPriceHelper.getEntityAgeFieldMap());
            return out;
        });
        // R9: share an amount over cost-record entries by a standard (args: records, standard, amt, taxamt,
        // currency = standard currency id, exratetable, date, billcurrency = currency of the bill amounts)
        jobs.put("R9", a -> {
            // Collects the entries of every cost record given, in the order of the ids, as the
            // bills to share over.
            List<DynamicObject> bills = new ArrayList<>();
            for (Object id : ids(a.get("records"))) {
                bills.addAll(BusinessDataServiceHelper.loadSingle(id, "cal_costrecord_subentity").getDynamicObjectCollection("entry"));
            }
            DynamicObject stdCur = BusinessDataServiceHelper.loadSingle(Long.valueOf(a.get("currency")), "bd_currency");
            // The bill currency defaults to the standard currency.
            DynamicObject billCur = BusinessDataServiceHelper.loadSingle(Long.valueOf(a.getOrDefault("billcurrency", a.get("currency"))), "bd_currency");
            AmtShareParams p = new AmtShareParams();
            p.setDividestandard(a.get("standard"));
            p.setTotalstandardamt(new BigDecimal(a.get("amt")));
            // The tax amount defaults to 0.
            p.setTotalstandardtaxamt(new BigDecimal(a.getOrDefault("taxamt", "0")));
            p.setSharebills(bills);
            // The exchange uses the standard currency and, when given, the exchange-rate table id.
            p.setExchange(new StandardAmtExchange(stdCur, a.containsKey("exratetable") ? Long.valueOf(a.get("exratetable")) : null));
            // A missing date makes date return the current time.
            p.setBizdate(date(a.get("date")));
            // The model is built once. The four shared amounts are then read for each entry id.
            AmtShareModel model = new AmtShareModel(p);
            Map<Object, List<BigDecimal>> out = new LinkedHashMap<>();
            for (DynamicObject bill : bills) {
                Object id = bill.getPkValue();
                // Values in order: standard amount, bill-currency amount, standard tax amount,
                // bill-currency tax amount.
                out.put(id, List.of(model.getSharedStandardAmt(id), model.getSharedBillAmt(id, billCur),
                        model.getSharedStandardTaxAmt(id), model.getSharedBillTaxAmt(id, billCur)));
            }
            return out;
        });
    }

    /** entry id -> success, unit costs by variable or sub-element, source, message. */
    static Map<Long, Object> results(java.util.Collection<CostPriceResultInfo> infos) {
        // A TreeMap keyed by entry id. A null entry id becomes 0, so several null ids collapse
        // into one key and the last one wins.
        Map<Long, Object> out = new java.util.TreeMap<>();
        for (CostPriceResultInfo i : infos) {
            // Value layout: the success flag; the sub-element unit-cost map when the result is
            // detail, otherwise the entry unit-cost map; then scheme number "/" bill number; then
            // the error message when present.
            out.put(i.getEntryId() == null ? 0L : i.getEntryId(), i.isSuccess() + " " + (i.isDetail() ? i.getCostSubElementUnitcostMap() : i.getEntryUnitcostMap())
                    + " " + i.getSrcSchemeNum() + "/" + i.getSrcBillno() + (i.getErrMsg() == null ? "" : " " + i.getErrMsg()));
        }
        return out;
    }

    /** entry id -> unit actual cost / actual cost as stored. */
    static Map<Long, String> entryCosts(java.util.Collection<Long> entryIds) {
        Map<Long, String> out = new java.util.TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id,entry.unitactualcost,entry.actualcost",
                new QFilter("entry.id", "in", entryIds).toArray())) {
            // stripTrailingZeros with toPlainString trims the scale. Example: 12.5000 prints as
            // "12.5" and 100.00 as "100".
            out.put(row.getLong("entry.id"), row.getBigDecimal("entry.unitactualcost").stripTrailingZeros().toPlainString() + "/"
                    + row.getBigDecimal("entry.actualcost").stripTrailingZeros().toPlainString());
        }
        return out;
    }

    /**
     * Casts each parsed value to Long, keeping duplicates and input order.
     */
    static List<Long> longs(String csv) {
        List<Long> ids = new ArrayList<>();
        for (Object id : ids(csv)) {
            ids.add((Long) id);
        }
        return ids;
    }

    /**
     * Trims and parses each comma part as a Long and keeps duplicates, unlike the Set returned by
     * PeriodEndJobs.ids. Null input or an empty part throws.
     */
    static Object[] ids(String csv) {
        List<Object> ids = new ArrayList<>();
        for (String s : csv.split(",")) {
            ids.add(Long.valueOf(s.trim()));
        }
        return ids.toArray();
    }

    static Date date(String ymd) {
        // java.sql.Date.valueOf accepts yyyy-[m]m-[d]d and throws IllegalArgumentException
        // otherwise. Null gives the current time, including the time of day.
        return ymd == null ? new Date() : java.sql.Date.valueOf(ymd);
    }
}
