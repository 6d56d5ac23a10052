/*
 * Static helpers for provision bills. They gather extension-plugin contributions, normalise
 * comma-separated dimension strings and derive a setting's dimension list from its provision way,
 * and look up a cost policy's currency and the material-group long-number delimiter. Given a batch
 * of provision bills, they reset the end period to 999999 on the predecessor of each entry that is
 * persisted but no longer present in memory. One variant also deletes zero-replenishment entries
 * and closes the sequence gaps they leave. getEntityAgeFieldMap builds a per-entity date-field map
 * from report column mappings, and plugin mappings override it.
 */
package kd.fi.cal.business.fallprice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.sdk.fi.cal.extpoint.fallprice.ICalFallPriceEx;

public class FallPriceHelper {

    /**
     * Merges the maps of every plugin registered under the fall-price extension point in plugin
     * order, so a later plugin overwrites an earlier one's key; with no plugins or only empty maps
     * the result is an empty map.
     */
    public static Map<String, String> getProvBillBeginDateField() {
        PluginProxy<ICalFallPriceEx> pluginProxy = PluginProxy.create(ICalFallPriceEx.class, "FI_CAL_FALLPRICEEX");
        List<ICalFallPriceEx> plugins = pluginProxy.getPlugins();
        Map<String, String> dateFieldMapping=new HashMap<>();
        if (plugins != null && plugins.size() > 0) {
            for (ICalFallPriceEx plugin : plugins) {
                Map<String, String> dateField = plugin.getProvBillBeginDateField();
                if(dateField != null && !dateField.isEmpty()){
                    dateFieldMapping.putAll(dateField);
                }
            }
        }
        return dateFieldMapping;
    }

    /**
     * Hands the same object to each plugin in turn, so changes from earlier plugins are visible to
     * later ones; with no plugins the object is left untouched.
     */
    public static void extract2ProvBillSetPropsEx(DynamicObject provDyc){
        PluginProxy<ICalFallPriceEx> pluginProxy = PluginProxy.create(ICalFallPriceEx.class, "FI_CAL_FALLPRICEEX");
        List<ICalFallPriceEx> plugins = pluginProxy.getPlugins();
        if (plugins != null && plugins.size() > 0) {
            for (ICalFallPriceEx plugin : plugins) {
                plugin.extract2ProvBillSetProps(provDyc);
            }
        }
    }

    /**
     * Splits on commas and keeps the first occurrence of each token in order, dropping "x" and
     * blank tokens; for example "a,x,b,a,,c" becomes "a,b,c", and null becomes the empty string.
     */
    public static String getDropdownListStr(final String source) {
        String newSource = source;
        if (newSource == null) {
            newSource = "";
        }
        final String[] setDims = newSource.split(",");
        final List<String> setDimList = new ArrayList<String>(16);
        for (String dim : setDims) {
            if (!"x".equals(dim)) {
                if (!StringUtils.isBlank(dim)) {
                    if (!setDimList.contains(dim)) {
                        setDimList.add(dim);
                    }
                }
            }
        }
        newSource = StringUtils.join(setDimList.toArray(new String[0]), ",");
        if (newSource.startsWith(",")) {
            newSource = newSource.substring(1);
        }
        if (newSource.endsWith(",")) {
            newSource = newSource.substring(0, newSource.length() - 1);
        }
        return newSource;
    }

    /**
     * An empty normalised string splits into a single empty token, which the removal below drops,
     * so null or empty input yields an empty set.
     */
    public static Set<String> getDropdownList(final String source) {
        final Set<String> dims = new HashSet<String>(16);
        final String dropdownListStr = getDropdownListStr(source);
        final String[] split = dropdownListStr.split(",");
        dims.addAll(Arrays.asList(split));
        dims.remove("");
        dims.remove(" ");
        return dims;
    }

    /**
     * The setdimension value is normalised first, then dimensions implied by the provision way are
     * appended: A adds material, B adds material and materialgroup, C adds warehousegroup, and any
     * other code adds nothing. provisionway must be non-null, since equals is called on it.
     */
    public static List<String> getSetDimStrs(final DynamicObject accsettingInfo) {
        final List<String> setDimStrs = new ArrayList<String>(16);
        final String[] setDims = getDropdownListStr(accsettingInfo.getString("setdimension")).split(",");
        setDimStrs.addAll(Arrays.asList(setDims));
        setDimStrs.remove("");
        setDimStrs.remove(" ");
        final String provisionWay = accsettingInfo.getString("provisionway");
        if (provisionWay.equals("A")) {
            setDimStrs.add("material");
        }
        if (provisionWay.equals("B")) {
            setDimStrs.add("material");
            setDimStrs.add("materialgroup");
        }
        if (provisionWay.equals("C")) {
            setDimStrs.add("warehousegroup");
        }
        return setDimStrs;
    }

    /**
     * List.remove drops only the first matching element of each group dimension; for example way B
     * with setdimension "lot" gives [lot, material].
     */
    public static List<String> getSetDimStrsWithoutGroup(final DynamicObject accsettingInfo) {
        final List<String> setDimStrs = getSetDimStrs(accsettingInfo);
        setDimStrs.remove("warehousegroup");
        setDimStrs.remove("materialgroup");
        return setDimStrs;
    }

    /**
     * Returns 0 rather than null when no cost policy row matches the id.
     */
    public static Long getCurrencyByCalPolicy(Long calPolicyId) {
        Long currencyId = 0L;
        DynamicObject currencyDyc =
                QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter("id", "=",
                        calPolicyId).toArray());
        if (currencyDyc != null) {
            currencyId = currencyDyc.getLong("currency");
        }
        return currencyId;
    }

    public static void writeBackPreEndPeriod(DynamicObject[] dataEntities) {
        // The bill ids drive the database query, and the entry ids are the entries still present
        // in memory for comparison against what is persisted.
        Set<Object> billIds = new HashSet<>(dataEntities.length);
        Set<Object> entryIds = new HashSet<>(16);
        for (DynamicObject billDyc : dataEntities) {
            billIds.add(billDyc.getPkValue());
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("entry");
            for (DynamicObject entryDyc : entryDycs) {
                entryIds.add(entryDyc.getPkValue());
            }
        }
        List<Object[]> preEntryUpdateIds = new ArrayList<>(16);
        QFilter idf = new QFilter("id", "in", billIds);
        // Reads every persisted entry of these bills together with the id of the entry it
        // continues from.
        try (DataSet entryDs = QueryServiceHelper.queryDataSet(FallPriceHelper.class.getName(), "cal_price_provbill", "entry.id entryid,entry.preentryid preentryid",
                new QFilter[]{idf}, null)) {
            for (Row row : entryDs) {
                Long preEntryId = row.getLong("preentryid");
                final boolean preEntryIdNotNull = preEntryId != null && !preEntryId.equals(0L);
                // An entry that is persisted but absent from memory has been removed from the
                // bill, so its predecessor is reopened; for example persisted entries 11 and 12
                // with predecessors 5 and 6, and only 11 in memory, reopen entry 6.
                if (preEntryIdNotNull && !entryIds.contains(row.get("entryid"))) {
                    preEntryUpdateIds.add(new Object[]{preEntryId});
                }
            }
        }
        // Skips the batch call when no predecessor needs reopening.
        if (preEntryUpdateIds.size() > 0) {
            //将前次计提关联表体的结束期间恢复为999999
            DB.executeBatch(DBRoute.of("cal"), "update t_cal_price_proventry set fendperiod = 999999 where fentryid = ?", preEntryUpdateIds);

        }
    }

    /**
     * Works like writeBackPreEndPeriod, but an entry of a non-initial bill whose replenishment
     * amount is exactly zero is left out of the kept set. Its predecessor is therefore reopened as
     * if it had been removed, and its row is then deleted and the sequences after it are shifted
     * down.
     */
    public static void writeBackPreEndPeriodDelEntry(DynamicObject[] dataEntities) {
        Set<Object> billIds = new HashSet<>(dataEntities.length);
        Set<Object> entryIds = new HashSet<>(16);
        Set<String> deleteEntryIds = new HashSet<>(16);//要删除的表体id
        List<Object[]> seqUpateSqlParams = new ArrayList<>(16);
        for (DynamicObject billDyc : dataEntities) {
            Boolean notInitBill = !billDyc.getBoolean("isinitbill");
            billIds.add(billDyc.getPkValue());
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("entry");
            for (DynamicObject entryDyc : entryDycs) {
                //是否要删除表体行
                BigDecimal repAmount = entryDyc.getBigDecimal("replenishamount");
                // A null replenishment amount keeps the row, and entries of initial bills are
                // never deleted whatever their amount.
                boolean delete = notInitBill && repAmount!= null && repAmount.compareTo(BigDecimal.ZERO) == 0;
                if (delete) {
                    deleteEntryIds.add(entryDyc.getPkValue().toString());
                    // Records the bill id and the deleted row's sequence so that later rows of the
                    // same bill can be renumbered.
                    seqUpateSqlParams.add(new Object[]{billDyc.getPkValue(),entryDyc.getInt("seq")});
                } else {
                    entryIds.add(entryDyc.getPkValue());
                }
            }
        }


        List<Object[]> preEntryUpdateIds = new ArrayList<>(16);
        QFilter idf = new QFilter("id", "in", billIds);
        try (DataSet entryDs = QueryServiceHelper.queryDataSet(FallPriceHelper.class.getName(), "cal_price_provbill", "entry.id entryid,entry.preentryid preentryid",
                new QFilter[]{idf}, null)) {
            for (Row row : entryDs) {
                Long preEntryId = row.getLong("preentryid");
                final boolean preEntryIdNotNull = preEntryId != null && !preEntryId.equals(0L);
                if (preEntryIdNotNull && !entryIds.contains(row.get("entryid"))) {
                    preEntryUpdateIds.add(new Object[]{preEntryId});
                }
            }
        }
        if (preEntryUpdateIds.size() > 0) {
            //将前次计提关联表体的结束期间恢复为999999
            DB.executeBatch(DBRoute.of("cal"), "update t_cal_price_proventry set fendperiod = 999999 where fentryid = ?", preEntryUpdateIds);

        }
        if (deleteEntryIds.size() > 0) {
            // Deleted entry ids are joined directly into the IN list, so they must be numeric
            // primary keys.
            DB.execute(DBRoute.of("cal"),"delete t_cal_price_proventry where fentryid in ( "+ StringUtils.join(deleteEntryIds.toArray(new String[]{}), ",") +")");
        }
        if (seqUpateSqlParams.size() > 0) {
            //同一单据中序号大于被删除行的分录序号都减一
            seqUpateSqlParams.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
            DB.executeBatch(DBRoute.of("cal"),"update t_cal_price_proventry set fseq = fseq - 1 where fid = ? and fseq > ?", seqUpateSqlParams);
        }
    }

    public static String getMatGroupDLM() {
        // The delimiter comes from the metadata of the material group's parent property, which is
        // expected to be a ParentBasedataProp; any other property type makes the cast fail.
        MainEntityType matEntityType = EntityMetadataCache.getDataEntityType("bd_materialgroup");
        IDataEntityProperty property = matEntityType.findProperty("parent");
        String longNumberDLM = ((ParentBasedataProp) property).getLongNumberDLM();
        return longNumberDLM;

    }

    /**
     * 获取存货年龄字段映射档案配置,cal_stock_age_col_repo
     * @return 获取存货年龄字段映射档案配置过滤条件
     */
    private static QFilter getEntityAgeFieldMapFilter() {

        // 是否启用存货年龄档案映射 公共映射：false 单据映射：true
        boolean useCusMapping = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.PRICE_PROV_BEGINDATE_USE_CUSMAPPING);

        // With the parameter off, only system-preset mappings from the stock-age repository for
        // the two source entities are selected.
        if (!useCusMapping) {
            // 不使用档案映射
            QFilter qFilter = new QFilter("repoentity", QCP.equals, "cal_stock_age_col_repo");
            qFilter.and(new QFilter("srcentity", QCP.in, new String[]{"cal_costrecord_subentity", "cal_initbill"}));
            qFilter.and(new QFilter("sysdata", QCP.equals, Boolean.TRUE));
            return qFilter;
        }

        // 使用档案配置
        // 第一步 获取cal_stock_age_newrpt配置的映射
        QFilter reportFilter = new QFilter("report.number", QCP.equals, "cal_stock_age_newrpt");
        QFilter repoFilter = new QFilter("repo.number", QCP.equals, "cal_stock_age_col_repo");
        reportFilter.and(repoFilter).and(new QFilter("status", QCP.equals, "1"));

        // Reads the enabled report configuration that links the stock-age report to the
        // repository, one row per source entry and column map.
        DynamicObjectCollection scmc_report_conf = QueryServiceHelper.query("scmc_report_conf", "srcentry.srcentity.number,srcentry.colmap.id", new QFilter[]{reportFilter});

        Set<Long> numberSet = new HashSet<>(scmc_report_conf.size());
        // Only column maps whose source entity is one of the two entities used later are kept, so
        // mappings for other sources never reach the final filter.
        for (DynamicObject srcentryDy : scmc_report_conf) {
            // 只记录来源单据为cal_initbill和cal_costrecord_subentity的映射
            if ("cal_initbill".equals(srcentryDy.getString("srcentry.srcentity.number")) || "cal_costrecord_subentity".equals(srcentryDy.getString("srcentry.srcentity.number"))) {
                numberSet.add(srcentryDy.getLong("srcentry.colmap.id"));
            }
        }
        // 第二步 用档案的cal_stock_age_col_repo 过滤出符合的来源单据和映射
        QFilter qFilter = new QFilter("repoentity", QCP.equals, "cal_stock_age_col_repo");
        qFilter.and(new QFilter("srcentity", QCP.in, new String[]{"cal_costrecord_subentity", "cal_initbill"}));
        qFilter.and(new QFilter("id", QCP.in, numberSet));
        return qFilter;
    }

    /**
     * 获取各单据实体存货年龄的字段
     * key:单据实体标识 value:映射到bookdate的实体字段
     *
     */
    public static Map<String, String> getEntityAgeFieldMap(){

        // Keys are source entity numbers and values are the full source column mapped to the
        // repository's bookdate column.
        Map<String, String> entityAgeFieldMap = new HashMap<>(16);
        // 获取存货年龄字段映射档案配置
        try (DataSet ageFieldDs = QueryServiceHelper.queryDataSet(FallPriceHelper.class.getName(), "scmc_report_colmap", "srcentity,mapinfo_tag", new QFilter[]{getEntityAgeFieldMapFilter()}, null)) {
        for (Row row : ageFieldDs) {
            String entity = row.getString("srcentity");
            String mapInfo = row.getString("mapinfo_tag");
            // Rows without mapping JSON are skipped rather than parsed.
            if (StringUtils.isEmpty(mapInfo)) {
                continue;
            }
            // The JSON holds two parallel arrays: repocol[i] is a repository column and
            // fullsrccol[i] is the source column feeding it, so fullsrccol must be at least as
            // long as repocol.
            JSONObject colInfo = JSONObject.parseObject(mapInfo);
            JSONArray repoCols = colInfo.getJSONArray("repocol");
            JSONArray fullSrcCols = colInfo.getJSONArray("fullsrccol");
            int len = repoCols.size();
            for (int i = 0; i < len; i++) {
                String repoCal = repoCols.getString(i);
                String fullSrcCol = fullSrcCols.getString(i);
                // Only the bookdate pair is kept; if several rows cover the same entity, the last
                // one read wins.
                if ("bookdate".equals(repoCal)){
                    entityAgeFieldMap.put(entity,fullSrcCol);
                }
            }
        }
        }
        // Plugin mappings are applied last, so they override any report-derived field for the same
        // entity.
        Map<String, String> dateField = getProvBillBeginDateField();
        if(!dateField.isEmpty()){
            entityAgeFieldMap.putAll(dateField);
        }
        return entityAgeFieldMap;
    }
}
