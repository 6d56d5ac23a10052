/*
 * Builds group records that link source and target cost-record entries from write-off records,
 * then replaces older bill-group records that cover the same target entries. Each public
 * createRelations stores the write-off records, then calls loadWfRelationConfig,
 * updateOrAddRelation and saveAndSyncCost in that order, because each step reads the fields the
 * step before it filled: config, configDyc, holder and allValidBizBillids. updateOrAddRelation
 * matches each write-off entry to its cost-record row and hands the values to createBillGroupInfo,
 * which adds entries to the holder grouped by the configured main-field value. saveAndSyncCost
 * keeps only groups that have both a source and a target. The holder is created once per instance
 * and never replaced, so a later call on the same instance starts from whatever it already holds.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 根据核销记录生成成组关系
 */
public class BillGroupWfRelationHelper {
    /**
     * 核销记录
     */
    private DynamicObject[] wfRecordDycs;
    /**
     * 核销成组关系配置
     */
    private WfGroupRelationConfig config;
    /**
     * 成组配置
     */
    private DynamicObject configDyc;
    /**
     * 成组关系holder
     */
    private BillGroupRecordHolder holder = new BillGroupRecordHolder();
    /**
     * True when the write-off records are of entity im_oswfrecord; it turns on the outsourcing
     * handling in updateOrAddRelation.
     */
    private Boolean isPurOmWf;

    /**
     * Read once when the instance is built; it decides the entry id keys, the group record entity
     * and the extra save step used everywhere below.
     */
    private Boolean isNewGroupModel = AcctGroupModelHelper.isNewGroupModel();
    /**
     * Under the new model the group entries store calbillid/calentryid; under the old model they
     * store billid/billentryid.
     */
    private String calBillIdKey = isNewGroupModel ? "calbillid" : "billid";
    private String calEntryIdKey = isNewGroupModel ? "calentryid" : "billentryid";
    /**
     * Entity that saveAndSyncCost reloads from and that deleteRelationGroupRecord searches and
     * deletes under the new model.
     */
    private String groupRecKey = isNewGroupModel ? "cal_account_grouprecord" :"cal_groupbillrecord";

    /**
     * Filled by saveAndSyncCost with the business bill ids of groups that kept both a source and a
     * target; passed to AccountGroupRecordHelper under the new model.
     */
    private Set<Long> allValidBizBillids;

    /**
     * 批量根据核销记录生成成组关系
     * @param wfRecordDycs 核销记录
     */
    public List<DynamicObject> createRelations(DynamicObject[] wfRecordDycs){
        // Returning before reading index 0 matters, because the entity check below and
        // loadWfRelationConfig both read the first record.
        if (wfRecordDycs.length < 1){
            return new ArrayList(0);
        }
        this.wfRecordDycs = wfRecordDycs;
        // The first record's entity type decides the outsourcing handling for the whole batch.
        this.isPurOmWf = "im_oswfrecord".equals(wfRecordDycs[0].getDataEntityType().getName());

        // Order is required: the main-field map loaded here is rewritten and read by
        // updateOrAddRelation, and saveAndSyncCost works on what that step put in the holder.
        loadWfRelationConfig();
        updateOrAddRelation();
        saveAndSyncCost();

        //新账簿模型
        if(isNewGroupModel){
            // Under the new model saveAndSyncCost does not save the records itself; they are saved
            // here together with the bill ids gathered during that step.
            AccountGroupRecordHelper accountGroupRecordHelper = new AccountGroupRecordHelper(this.allValidBizBillids, new ArrayList<>(holder.getGroupRecords().values()));
            accountGroupRecordHelper.save();
        }
        // The list holds the records left in the holder after empty or one-sided groups were
        // removed; under the old model these are the reloaded copies.
        return new ArrayList<>(holder.getGroupRecords().values());
    }

    /**
     * 根据单条核销记录生成成组关系，并维护成本域内分摊关系
     * @param wfRecordDyc 核销记录
     */
    public DynamicObject createRelations(DynamicObject wfRecordDyc){
        // A null record gives null, and no field of the helper is touched.
        if(wfRecordDyc == null){
            return null;
        }
        this.wfRecordDycs = new DynamicObject[]{wfRecordDyc};
        this.isPurOmWf = "im_oswfrecord".equals(wfRecordDycs[0].getDataEntityType().getName());

        loadWfRelationConfig();
        updateOrAddRelation();
        saveAndSyncCost();

        // createBillGroupInfo stores the write-off record's primary key as groupno, so this search
        // finds the first group record that holds an entry from this write-off.
        for(DynamicObject record : holder.getGroupRecords().values()){
            for(DynamicObject recordEntry : record.getDynamicObjectCollection("entryentity")){
                if(recordEntry.getLong("groupno") == wfRecordDyc.getLong("id")){
                    //新账簿模型
                    if(isNewGroupModel){
                        AccountGroupRecordHelper accountGroupRecordHelper = new AccountGroupRecordHelper(this.allValidBizBillids, Collections.singletonList(record));
                        accountGroupRecordHelper.save();
                    }

                    //维护成本域内分摊关系
                    Set<Long> calbillids = new HashSet<>(4);
                    Set<Long> calentryids = new HashSet<>(4);
                    for(DynamicObject recordEntry1 : record.getDynamicObjectCollection("entryentity")){
                        if ("1".equals(recordEntry1.getString("type"))) {
                            calbillids.add(recordEntry1.getLong(calBillIdKey));
                            calentryids.add(recordEntry1.getLong(calEntryIdKey));
                        }
                    }
                    new CostDomainGroupHelper().insertAndUpdateCostDomainGroup(calbillids, calentryids);

                    return record;
                }
            }
        }
        // Reached when no group contains this write-off. This happens when all its entries had
        // zero quantity or no cost row, or when the group lacked a source or a target.
        return null;
    }

    /**
     * 在新事务中根据单条核销记录生成成组关系，并收集目标核算单据及分录id
     * @param wfRecordDyc 核销记录
     * @param calbillids 收集目标核算单据id
     * @param calentryids 收集目标核算分录id
     * @return 包含该核销记录的成组记录
     */
    public DynamicObject createRelations(DynamicObject wfRecordDyc, Set<Long> calbillids, Set<Long> calentryids){
        if(wfRecordDyc == null){
            return null;
        }
        // All work runs in a fresh transaction. On any exception it is marked for rollback and the
        // exception is rethrown, so nothing from this call is committed and the caller still sees
        // the failure.
        try(TXHandle requiresNew = TX.requiresNew()){
            try {
                this.wfRecordDycs = new DynamicObject[]{wfRecordDyc};
                this.isPurOmWf = "im_oswfrecord".equals(wfRecordDycs[0].getDataEntityType().getName());

                loadWfRelationConfig();
                updateOrAddRelation();
                saveAndSyncCost();

                for(DynamicObject record : holder.getGroupRecords().values()){
                    for(DynamicObject recordEntry : record.getDynamicObjectCollection("entryentity")){
                        if(recordEntry.getLong("groupno") == wfRecordDyc.getLong("id")){
                            //新账簿模型
                            if(isNewGroupModel){
                                AccountGroupRecordHelper accountGroupRecordHelper = new AccountGroupRecordHelper(this.allValidBizBillids, Collections.singletonList(record));
                                accountGroupRecordHelper.save();
                            }
                            // Instead of calling CostDomainGroupHelper, the target ids are added
                            // to the caller's sets, which leaves the cost-domain upkeep to the
                            // caller.
                            for(DynamicObject recordEntry1 : record.getDynamicObjectCollection("entryentity")){
                                if ("1".equals(recordEntry1.getString("type"))) {
                                    calbillids.add(recordEntry1.getLong(calBillIdKey));
                                    calentryids.add(recordEntry1.getLong(calEntryIdKey));
                                }

                            }
                            //组成记录
                            return record;
                        }
                    }
                }
                return null;
            } catch (Exception e) {
                requiresNew.markRollback();
                throw e;
            }
        }
    }

    /**
     * 加载关系配置
     */
    private void loadWfRelationConfig() {
        //查询关系配置
        DynamicObject wfRecordDyc = wfRecordDycs[0];
        // Only the first record's write-off type and entity name select the setting.
        Long wfTypeDyc = wfRecordDyc.getLong("writeofftypeid_id");
        String wfRecordEntity = wfRecordDyc.getDynamicObjectType().getName();
        List<QFilter> configFilters = new ArrayList<>(16);
        QFilter wfTypef = new QFilter("entryentity.wftype", QCP.equals, wfTypeDyc);
        configFilters.add(wfTypef);
        QFilter wfRecordEntityf = new QFilter("entryentity.wfrecord.number", QCP.equals, wfRecordEntity);
        configFilters.add(wfRecordEntityf);
        QFilter enablef = new QFilter("enable", QCP.equals, Boolean.TRUE);
        configFilters.add(enablef);

        // -1 marks "no setting found". If several rows match, the last row's id is used, while the
        // bill types of all rows are merged.
        Long configId = -1L;
        List<String> srcBillTypes = new ArrayList<>(16);
        List<String> tgtBillTypes = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_writeoffgroupsetting",
                "id,entryentity.sbilltypeids as sbilltypeids,entryentity.dbilltypeids as dbilltypeids",
                configFilters.toArray(new QFilter[0]), null)) {
            for (Row row : dataSet) {
                configId = row.getLong("id");
                String srcBillType = row.getString("sbilltypeids");
                String tgtBillType = row.getString("dbilltypeids");
                // Each column holds a comma-separated list; for example "a,b" adds the two types a
                // and b.
                srcBillTypes.addAll(Arrays.asList(srcBillType.split(",")));
                tgtBillTypes.addAll(Arrays.asList(tgtBillType.split(",")));
            }
        }
        // A missing enabled setting for this write-off type and entity stops the whole run with a
        // business exception.
        if (-1 == configId) {
            throw new KDBizException(ResManager.loadKDString("找不到对应的核销成组关系配置，请检查核销成组关系配置。", "BillGroupWfRelationHelper_0", "fi-cal-business", new Object[0]));
        }
        this.config = new WfGroupRelationConfig();
        config.setSrcBillTypes(srcBillTypes);
        config.setTgtBillTypes(tgtBillTypes);

        // 获取核销成组方案
        QFilter idf = new QFilter("id", QCP.equals, configId);
        // configDyc is the key the holder uses to build group records.
        this.configDyc = BusinessDataServiceHelper.load("cal_writeoffgroupsetting",
                "id,costcolumn,costfields", idf.toArray())[0];

        List<QFilter> configMainFieldFilters = new ArrayList<>(16);
        configMainFieldFilters.add(idf);
        //配置关联单据主字段
        Set<String> allBillTypes = new HashSet<>(config.getSrcBillTypes().size() + config.getTgtBillTypes().size());
        allBillTypes.addAll(config.getSrcBillTypes());
        allBillTypes.addAll(config.getTgtBillTypes());
        QFilter billTypesf = new QFilter("mfieldentry.billtype.number", QCP.in, allBillTypes);
        configMainFieldFilters.add(billTypesf);
        Map<String, String> billMainFieldMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_writeoffgroupsetting",
                "id,costfields,costcolumn,mfieldentry.billtype.number as billtype,mfieldentry.mainfield as mainfield",
                configMainFieldFilters.toArray(new QFilter[0]), null)) {
            // One main field is stored per bill type. costfields and costcolumn come from the same
            // setting on every row, so the last row's values are kept.
            for (Row row : dataSet) {
                billMainFieldMap.put(row.getString("billtype"), row.getString("mainfield"));
                config.setSubElements(row.getString("costfields"));
                config.setCostColumn(row.getString("costcolumn"));
            }
        }
        config.setBillMainFieldMap(billMainFieldMap);
    }

    /**
     * 调用cal_costrecord维护或者新建关系
     */
    private void updateOrAddRelation() {
        //记录核销事务级核算规则涉及到的业务单据的主字段
        //1.从关系配置中找出上下游业务单据关联的字段
        //2. 从核算规则中找到上面业务单据主字段对应的内置字段
        QFilter billTypesf = new QFilter("sourcebill.number", QCP.in, config.getBillMainFieldMap().keySet());
        QFilter mainFieldsf = new QFilter("fieldmap.sourcefield", QCP.in, config.getBillMainFieldMap().values());
        QFilter enablef = new QFilter("enable", QCP.equals, Boolean.TRUE);
        Map<String, Set<String>> calBillBizMainFields = new HashMap<>(16);
        try (DataSet billRuleDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_calbillrule",
                "calbill.number as calbillnum,sourcebill.number as srcbillnum,fieldmap.calfield as calfield,fieldmap.sourcefield as sourcefield",
                new QFilter[]{billTypesf, mainFieldsf, enablef}, null)){
            for(Row row : billRuleDs){
                String calBillNum = row.getString("calbillnum");
                String srcBillNum = row.getString("srcbillnum");
                // Maps each cost bill number to the select expressions "path as calfield" that are
                // added to the cost-record query below.
                calBillBizMainFields.putIfAbsent(calBillNum, new HashSet<>(16));
                Set<String> mainFields = calBillBizMainFields.get(row.getString("calbillnum"));
                String calField = row.getString("calfield");
                // The field is prefixed with its entry names so that it can be selected from
                // cal_costrecord.
                String fieldPath = getAllFieldPath("cal_costrecord_subentity", calField);
                mainFields.add(fieldPath + " as " + calField);
                //实体结构中业务主键的字段修改为内置字段
                if(config.getBillMainFieldMap().get(srcBillNum).equals(row.getString("sourcefield"))){
                    config.getBillMainFieldMap().put(srcBillNum, calField);//原先为上下游单据的单据体主键字段想改为核算单据的成本归集单据体主键
                }
            }
        }

        // The key is "<business entity>,<business entry id>", and the same form is built from the
        // write-off entries further down.
        Map<String, Map<String, Object>> srcBilEntrylFieldValueMap = new HashMap<>(16);//业务单据标识+单据体id=>成本中间表中的字段值
        Set<Long> entryIds = new HashSet<>(16);//核销记录中业务单据的单据体id
        Set<Long> bizbillIds = new HashSet<>(16);//核销记录中业务单据的单据id

        //其他单据体id和入库单单据体id映射,<其他单据体id，入库单单据体id>
        Map<Long,Long> omWfBillEntryIdMap = new HashMap<>(16);
        //入库单单据体id和其成组主字段值映射,<入库单单据体id，主字段值>
        Map<Long,Long> omWfSrcEntryIdMap = new HashMap<>(16);
        //组织数据
        for (DynamicObject item : wfRecordDycs) {
            DynamicObjectCollection wfRecordEntrys = item.getDynamicObjectCollection("entry");
            // Holds the outsourcing inbound entry of this write-off record; if there are several,
            // the last one is kept.
            Long inBillEntryId = null;
            for(DynamicObject entryDyc : wfRecordEntrys){
                entryIds.add(entryDyc.getLong("billentryid"));
                bizbillIds.add(entryDyc.getLong("billid"));
                if(isPurOmWf && "im_ospurinbill".equals(entryDyc.getDynamicObject("billtype").getString("number"))){
                    inBillEntryId = entryDyc.getLong("billentryid");
                }
            }
            // Every other entry of the same write-off record is paired with that inbound entry id.
            if(inBillEntryId != null) {
                for (DynamicObject entryDyc : wfRecordEntrys) {
                    if ("im_ospurinbill".equals(entryDyc.getDynamicObject("billtype").getString("number"))) {
                        continue;
                    }
                    omWfBillEntryIdMap.put(entryDyc.getLong("billentryid"), inBillEntryId);
                }
            }
        }
        //根据业务单据及单据体id在成本中间表中查找记录
        QFilter entryIdsf = new QFilter("entry.bizbillentryid", QCP.in, entryIds);
        entryIdsf.and("bizbillid", QCP.in, bizbillIds);
        for(Map.Entry<String, Set<String>> item : calBillBizMainFields.entrySet()){
            // Cost rows of type IN are read for every cost bill except cal_outcalbill, which reads
            // OUT rows.
            QFilter filter1 = new QFilter("calbilltype", QCP.equals, "IN");
            if(item.getKey().equals("cal_outcalbill")){
                filter1 = new QFilter("calbilltype", QCP.equals, "OUT");
            }
            filter1.and(entryIdsf);
            // Fixed columns used by createBillGroupInfo plus the main-field expressions for this
            // cost bill.
            String selectFields = "calbillid as id,bizentityobject as bizentity,bizbillid,"
                    + "entry.bizbillentryid as bizbillentryid,entry.calentryid as entryid,billno,bizdate,bookdate,"
                    + "entry.material as material,entry.owner as owner,entry.baseqty as baseqty," +
                    StringUtils.join(item.getValue().toArray(), ",");

            try(DataSet calBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costrecord", selectFields
                    , filter1.toArray(), null);){
                for(Row row : calBillDs){
                    String billEntity = row.getString("bizentity");
                    String bizBillEntryId = row.getString("bizbillentryid");
                    // A match needs the write-off entry's billtype_id to equal this
                    // bizentityobject value.
                    String key = billEntity + "," + bizBillEntryId;
                    srcBilEntrylFieldValueMap.putIfAbsent(key, new HashMap<>(16));
                    Map<String, Object> filedValueMap = srcBilEntrylFieldValueMap.get(key);
                    // Copies every selected column. If a key comes back again from another row or
                    // query, the later values overwrite the earlier ones.
                    for (String mainField : calBillDs.getRowMeta().getFieldNames()) {
                        filedValueMap.put(mainField, row.get(mainField));

                        //记录委外入库单单据体对应的成组主字段值
                        if(isPurOmWf && "im_ospurinbill".equals(billEntity)
                                && config.getBillMainFieldMap().get(billEntity).equals(mainField)){
                            // The value is cast to Long, so the inbound bill's main field must
                            // hold a long.
                            omWfSrcEntryIdMap.put(Long.valueOf(bizBillEntryId), (Long)row.get(mainField));
                        }
                    }
                }
            }
        }

        //委外领料出库单使用对应入库单的成组主字段值
        if(isPurOmWf) {
            // Gives each paired material-request-out entry the inbound entry's group value, so
            // both land in the same group record.
            for (Map.Entry<Long, Long> entry : omWfBillEntryIdMap.entrySet()) {
                String billEntity = "im_osmaterialreqoutbill";
                Long reqBillEntryId = entry.getKey();
                Long srcEntryId = omWfSrcEntryIdMap.get(entry.getValue());
                String key = billEntity + "," + reqBillEntryId;
                Map<String, Object> filedValueMap = srcBilEntrylFieldValueMap.get(key);
                // Skipped when the request entry had no cost row or the inbound entry had no group
                // value.
                if (filedValueMap == null || srcEntryId == null) {
                    continue;
                }
                filedValueMap.put(config.getBillMainFieldMap().get(billEntity), srcEntryId);
            }
        }

        //按核销记录分录生成成组信息
        String wfBaseQtyField = getWfCalBaseField();
        for (DynamicObject item : wfRecordDycs) {
            DynamicObjectCollection wfRecordEntrys = item.getDynamicObjectCollection("entry");
            for(DynamicObject entryDyc : wfRecordEntrys){
                BigDecimal wfBaseQty = entryDyc.getBigDecimal(wfBaseQtyField);
                // compareTo is used so that a value such as 0.00 also counts as zero.
                if(wfBaseQty.compareTo(BigDecimal.ZERO) == 0){
                    //核销数量为0的行不参与成组
                    continue;
                }
                String key = entryDyc.getString("billtype_id") + "," + entryDyc.getString("billentryid");
                Map<String, Object> filedValueMap = srcBilEntrylFieldValueMap.get(key);
                if(filedValueMap == null || filedValueMap.isEmpty()){
                    //成本中间表中没有对应记录的行跳过
                    continue;
                }
                // The cost row's baseqty becomes the weight of target entries.
                createBillGroupInfo(filedValueMap, "baseqty", wfBaseQty, item.getPkValue());
            }
        }
    }

    /**
     * 获得核销数量字段
     * @return 核销记录分录上的数量字段标识
     */
    private String getWfCalBaseField() {
        // Falls back to qty when no calculateqty field exists or no entry is found.
        String wfCalQtyFIeld = "qty";
        DynamicObject entryDyc = null;
        // The first non-empty write-off record's first entry decides the field for all records.
        for (DynamicObject item : this.wfRecordDycs){
            DynamicObjectCollection wfRecordEntrys = item.getDynamicObjectCollection("entry");
            if(!wfRecordEntrys.isEmpty()){
                entryDyc = wfRecordEntrys.get(0);
                break;
            }
        }
        if(entryDyc == null){
            return wfCalQtyFIeld;
        }
        // Prefers calculateqty and then the ISV-prefixed form. For example, ISV id "x" gives
        // "x_calculateqty".
        String isvId = ISVService.getISVInfo().getId();
        String calQty = "calculateqty";
        String isvCalQty = isvId + "_" + calQty;
        DataEntityPropertyCollection properties = entryDyc.getDataEntityType().getProperties();
        if(properties.containsKey(calQty)){
            wfCalQtyFIeld = calQty;
        } else if(properties.containsKey(isvCalQty)){
            wfCalQtyFIeld = isvCalQty;
        }
        return wfCalQtyFIeld;
    }

    /**
     * 获取字段带单据体路径的完整标识
     * @param billEntityNum 成本中间表的单据体标识
     * @param calField 核算标准字段
     * @return 字段完整路径
     */
    private String getAllFieldPath(String billEntityNum, String calField) {
        // Finds the property in the cost-record sub entity and walks up its parent entries to
        // build the full path.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntityNum);
        Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
        IDataEntityProperty property = billAllFields.get(calField);
        IDataEntityType parentProp = property.getParent();
        return getFieldPath(calField, parentProp);
    }

    /**
     * Each EntryType parent prepends its name and recursion continues; it stops at the first
     * parent that is not an entry, whose name is not added. For example, field f in entry E gives
     * "E.f".
     */
    private String getFieldPath(String field, IDataEntityType parentProp) {
        if(parentProp instanceof EntryType){
            field = parentProp.getName()+ "." + field;
            return getFieldPath(field, parentProp.getParent());
        }
        return field;
    }

    /**
     * 创建中间表
     *
     * @param filedValueMap 成本中间表字段值
     * @param weightField   权重字段标识
     * @param wfBaseQty     核销数量
     * @param wfRecordId    核销记录id
     */
    private void createBillGroupInfo(Map<String, Object> filedValueMap, String weightField,
                                     BigDecimal wfBaseQty, Object wfRecordId) {
        String bizEntity = (String) filedValueMap.get("bizentity");
        String mainField = config.getBillMainFieldMap().get(bizEntity);
        // The string form of the main-field value is the group key: entries with equal values go
        // into the same group record.
        String groupValueStr = filedValueMap.get(mainField).toString();
        Long entryId = (Long) filedValueMap.get("entryid");
        // The duplicate check uses the cost entry id plus the write-off id, so one cost entry is
        // added to a given write-off's group only once.
        if (holder.isComtainEntry(configDyc, groupValueStr, entryId.toString()+","+wfRecordId)) {
            return; //记录已存在，不需要更新。
        }
        Map<String, Object> entry = new HashMap<>(16);

        // Entries of source bill types get weight 1. All other entries are targets, weighted by
        // the cost row's baseqty.
        if (config.getSrcBillTypes().contains(bizEntity)) {
            entry.put("type", "0"); //源
            entry.put("weight", BigDecimal.ONE); //源关联单据权重为1
        } else {
            entry.put("type", "1");//目标
            entry.put("weight", filedValueMap.get(weightField)); //目标关联单据权重为实际权重字段值
        }
        entry.put(calBillIdKey, filedValueMap.get("id"));
        entry.put(calEntryIdKey, entryId);
        entry.put("billno", filedValueMap.get("billno"));
        //新版本账簿，不需要该字段
        if(!isNewGroupModel){
            entry.put("bizdate", filedValueMap.get("bizdate"));
        }
        entry.put("bookdate", filedValueMap.get("bookdate"));
        entry.put("material", filedValueMap.get("material"));
        entry.put("owner", filedValueMap.get("owner"));
        entry.put("islastentry", true);
        entry.put("bizbillid", filedValueMap.get("bizbillid"));//单据id而非单据体id
        entry.put("baseqty", filedValueMap.get("baseqty"));
        // occupiedqty is the write-off quantity, while baseqty is the cost row's own quantity.
        entry.put("occupiedqty", wfBaseQty); //核销数量
        entry.put("groupno", wfRecordId);//核销记录

        holder.addEntry(configDyc, groupValueStr, entry);
    }

    /**
     * 保存核销结果数据
     */
    private void saveAndSyncCost(){

        // Reset on every call so that only this run's kept groups are passed on.
        this.allValidBizBillids = new HashSet<>(16);

        Map<String, DynamicObject> records = holder.getGroupRecords();
        Iterator<Map.Entry<String, DynamicObject>> it = records.entrySet().iterator();
        Set<Long> bizbillids = new HashSet<>();
        boolean isLastEntry = false;
        while (it.hasNext()){
            Map.Entry<String, DynamicObject> recordEntry = it.next();
            DynamicObject record = recordEntry.getValue();
            Set<Long> targetIds = new HashSet<>(16);
            Set<Long> srcIds = new HashSet<>(16);
            DynamicObjectCollection entryCol = record.getDynamicObjectCollection("entryentity");
            // Groups with no entries are removed through the iterator, so iteration can continue.
            if (entryCol.isEmpty()){
                //为空，则不保存
                it.remove();
                continue;
            }
            for(DynamicObject entry : entryCol){
                if ("1".equals(entry.getString("type"))) {
                    targetIds.add(entry.getLong(calEntryIdKey));
                } else {
                    srcIds.add(entry.getLong(calEntryIdKey));
                }
                // Business bill ids are gathered per record and cleared before the next record.
                bizbillids.add(entry.getLong("bizbillid"));
                if(!isLastEntry){
                    isLastEntry = entry.getBoolean("islastentry");
                }
            }

            // A group needs at least one source and one target; otherwise it is dropped and its
            // gathered bill ids are discarded.
            if(targetIds.isEmpty() || srcIds.isEmpty()){
                //缺少源或目标，则不保存
                it.remove();
                bizbillids.clear();
                continue;
            }

            //删除已成组中已存在的目标单据id
            deleteRelationGroupRecord(targetIds);
            this.allValidBizBillids.addAll(bizbillids);

            //标记成组完成
            record.set("iscompleted", true);
            // Under the old model the record is saved now and reloaded, and the reloaded copy
            // replaces the value under the same holder key.
            if(!isNewGroupModel){
                //保存 成组记录
                SaveServiceHelper.save(new DynamicObject[]{record});

                DynamicObject reloadRecord = BusinessDataServiceHelper.loadSingle(record.getPkValue(), groupRecKey);
                this.holder.setGroupRecord(recordEntry.getKey(), reloadRecord);
            }
            //清空临时数据
            bizbillids.clear();
            isLastEntry = false;
        }
    }

    /**
     * 删除已成组成本
     * @param targetIds 目标分录id
     */
    private void deleteRelationGroupRecord(Set<Long> targetIds) {

        // Under the new model, account group records from cal_billgroupsetting that contain any
        // target cost entry are deleted.
        if(isNewGroupModel){
            //查询账簿上的分摊记录
            QFilter filter = new QFilter("entryentity." + calEntryIdKey, QCP.in, targetIds);
            filter.and("groupsettingtype", QCP.equals, "cal_billgroupsetting");

            DynamicObject[] groupRecords = BusinessDataServiceHelper.load(groupRecKey, "id", filter.toArray());
            if (groupRecords == null || groupRecords.length == 0){
                return;
            }
            Set<Long> groupRecordIds = new HashSet<>(groupRecords.length);
            for (DynamicObject groupRecord : groupRecords) {
                groupRecordIds.add(groupRecord.getLong("id"));
            }

            //核算域的维护
            new CostDomainGroupHelper().deleteAndUpdateCostDomainGroup(targetIds);

            DeleteServiceHelper.delete(groupRecKey,
                    (new QFilter("id", QCP.in, groupRecordIds)).toArray());
        }else {
            // Under the old model, matching is by billentryid on cal_groupbillrecord.
            QFilter filter = new QFilter("entryentity.billentryid", QCP.in, targetIds);
            filter.and("groupsettingtype", QCP.equals, "cal_billgroupsetting");

            DynamicObject[] groupRecords = BusinessDataServiceHelper.load("cal_groupbillrecord", "id", filter.toArray());
            if (groupRecords == null || groupRecords.length == 0){
                return;
            }
            Set<Long> groupRecordIds = new HashSet<>(groupRecords.length);
            for (DynamicObject groupRecord : groupRecords) {
                groupRecordIds.add(groupRecord.getLong("id"));
            }

            DeleteServiceHelper.delete("cal_groupbillrecord",
                    (new QFilter("id", QCP.in, groupRecordIds)).toArray());
            // Account group records linked to the deleted records through bizgrouprecordid are
            // deleted as well.
            DeleteServiceHelper.delete("cal_account_grouprecord",
                    (new QFilter("bizgrouprecordid", QCP.in, groupRecordIds)).toArray());
        }

    }
}
