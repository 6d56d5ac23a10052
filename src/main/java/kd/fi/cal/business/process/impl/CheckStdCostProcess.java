/*
 * Runs when business documents are audited and checks that each qualifying material line has a
 * standard cost that is in effect on its pricing date. Opening-balance documents are handed to
 * CreateInitCalBillProcess. For other documents the cost records for the audited ids are loaded;
 * when none exist they are built in memory: init loads the sync rules and metadata, createCalBill
 * maps document lines into accounting bills keyed by document and owner, and createCostRecord
 * expands each bill across the owner's cost accounts. The records then drive a DataSet join
 * against the standard-cost query, and lines without an effective price are reported per document.
 * Instance fields such as errMap, exFieldMap, rules and the two inventory id sets are shared by
 * these steps, so init must run before createCalBill, and every error collected along the way is
 * flushed through addErrorMsg in the finally block of doProcessor.
 */
package kd.fi.cal.business.process.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.builder.CostAccountCache;
import kd.fi.cal.business.builder.CostRecordBuilder;
import kd.fi.cal.business.builder.IBillNoGenerator;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.business.process.inner.FieldMappingResult;
import kd.fi.cal.business.process.inner.FilterInfoChecker;
import kd.fi.cal.business.process.inner.NoUpdateCalFieldsHandle;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountTypeHelperNew;
import kd.fi.cal.common.helper.CalBillRuleCheckHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.MulCalBillSyncRuleHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.DateUtils;

/**
 * 描述: 业务单据审核时校验物料的标准成本
 * <p>
 *  没有成本记录时，先按核算单同步规则构造核算单与成本记录，再校验标准成本
 * </p>
 */
public class CheckStdCostProcess extends AbstractBizProcessor{
    /**
     * Shared logger; the timing messages of the calbill and cost-record builders also go through
     * it.
     */
    private static final Log logger = LogFactory.getLog(CheckStdCostProcess.class);
    /**
     * Class name used as the prefix of every Algo and queryDataSet name in this class, so each
     * data set can be traced back to the step that created it.
     */
    private static final String ALGOKEY = CheckStdCostProcess.class.getName();

    /**
     * Columns loaded for each cal_calbillrule row: the fieldmap entry columns are read by
     * getFieldMapping and by the extension-field scan in createCalBill, and filter_tag is the JSON
     * filter that createCalBill and getValidEntrys both parse.
     */
    private static final String CALRULEFIELDS = "id,number,calbill.id,calbill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield,errortip";
    private static final String COSTACCOUNTFIELDS = "id,name,number,calpolicy,calpolicy.currency,calpolicy.currency.amtprecision,calpolicy.currency.priceprecision,dividebasis,calpolicy.currency.number,calpolicy.currency.name,calpolicy.convertmode,calpolicy.exratetable,calpolicy.calbycostelement,calpolicy.supporttaxamt,calorg,calorg.name,calorg.number";

    //缓存所有成本核算账簿
    private Map<Long,DynamicObjectCollection> costAccountMap=new HashMap<Long, DynamicObjectCollection>(32);
    //保存允许核算单据存货所需信息(方案、类型)
    private Set<Long> isCalInvSchemeIds = new HashSet<>(16);
    /**
     * Filled with the ids of im_invscheme and bd_invtype rows whose isforwardamount is true; only
     * cost-record lines whose scheme and type are both in these sets are checked. Both sets only
     * grow, and repeated loads are harmless because they are sets.
     */
    private Set<Long> isCalInvTypeIds = new HashSet<>(16);

    //核算单信息缓存，key为核算单标识
    private Map<String, CalBillInfo> calbilltypemap;
    //业务单据类型
    private MainEntityType bizbillentitytype;
    //业务单据实体名
    private String bizbillentityname;
    //业务单据分录key
    private String bizbillentrykey;
    /**
     * The bos_entityobject row whose number equals the audited entity name, loaded by init and set
     * as bizentityobject on every accounting bill createCalBill builds.
     */
    private DynamicObject bizEntityObject;
    
    /**
     * Key is an accounting bill id, value is the set of calfield names whose rule entry is flagged
     * isextendfield; written in createCalBill and handed to CostRecordBuilder in createCostRecord.
     */
    private Map<Long,Set<String>> exFieldMap = new HashMap<>(32);
    //记录核算单生成异常的原始单据及异常原因
    private Map<Long,SynBillErrInfo> errMap =new HashMap<>(32);
    
    /**
     * Enabled sync rules for the audited entity, replaced by init; createCalBill reports a
     * missing-configuration error for every document when this is empty.
     */
    private Collection<DynamicObject> rules = new HashSet<>(16);

    /**
     * Entry point for a batch of audited documents. Cost records are either loaded or built, then
     * every qualifying line is priced through StandardCostHelper and any line without a price in
     * effect is turned into a per-document message. Early returns still pass through the finally
     * block, so errors gathered before the return are reported.
     */
    @Override
    public void doProcessor(Map paramMap, DynamicObject[] bills) {
        logger.info("CheckStdCostProcess deal start");
        try {
            // An empty batch also takes this branch, so the opening-balance processor is the one
            // that handles it.
            if (bills.length == 0
                    || "im_initbill".equals(bills[0].getDataEntityType().getName())) {
                // 期初单据单独处理
                if (paramMap == null) {
                    // The caller may pass no parameter map; a fresh one is needed so the audit
                    // flag can be set.
                    paramMap = new HashMap<>(1);
                }
                // Tells the opening-balance processor that it runs as an audit check.
                paramMap.put("isAuditCheck",Boolean.TRUE);
                CreateInitCalBillProcess process = new CreateInitCalBillProcess();
                process.doProcessor(paramMap,bills);
                // The delegate's errors become this processor's errors; nothing below runs for
                // these bills.
                getErrors().addAll(process.getErrors());

                return;
            }
            //获取审核传入单据id
            Set<Long> idSet = new HashSet<>(bills.length);
            for (DynamicObject info:bills) {
                //获取id
                idSet.add(info.getLong("id"));
            }

            // Existing cost records are matched by bizbillid, so a document that already has
            // records skips the whole build path below. All fields of cal_costrecord are requested
            // because later steps read dates, orgs, entries and account settings.
            DynamicObject[] infos = BusinessDataServiceHelper.load("cal_costrecord", getCostReorcdField(false), new QFilter("bizbillid", "in", idSet).toArray());
            //设置审核日期
            java.util.Date auditdate = new java.util.Date();
            // Records without an audit date get the current time; CostTypeHelper reads the
            // auditdate field to pick the cost type. These objects are not saved in this method.
            for(DynamicObject costrecord : infos){
                if(costrecord.getDate("auditdate")==null){
                    costrecord.set("auditdate",auditdate);
                }
            }
            // No record exists yet, so records are built from the sync rules the same way the
            // accounting bills would be, without saving.
            if (infos == null || infos.length < 1) {

                //1.初始化参数
                init(bills[0]);
                //2.规则检查，移除未通过检查的单据
                CalBillRuleCheckHelper checkHelper = new CalBillRuleCheckHelper(bizbillentityname, idSet);
                // The rule check ignores billstatus, so a document still being audited is not
                // rejected for its status.
                checkHelper.addSkipProperty("billstatus");
                Set<Long> noCheckPassIds = checkHelper.check();
                // Documents that fail the rule check are dropped from idSet and then from bills,
                // so no accounting bill is built for them.
                for (Long noCheckPassId : noCheckPassIds) {
                    idSet.remove(noCheckPassId);
                }
                //判断是否存在存货核算单据
                if (idSet.isEmpty()) {
                    return;
                }
                // Rebuild the bill array from the passed ids, keeping the caller's order.
                List<DynamicObject> bizBillList = new ArrayList<>(16);
                //获取核算单据
                for (DynamicObject bizBill : bills) {
                    //判断id是否存在
                    if (idSet.contains(bizBill.getLong("id"))) {
                        bizBillList.add(bizBill);
                    }

                }
                bills = bizBillList.toArray(new DynamicObject[0]);
                //3.创建分单据规则的核算单
                Map<String, List<DynamicObject>> calBillMap = createCalBill(bills);
                if (calBillMap.isEmpty()) {
                    return ;
                }
                //4.构造成本记录
                infos = createCostRecord(calBillMap);
                if (infos == null || infos.length < 1) {
                    return ;
                }
            }

            // Records whose business type is in this set never update balances and are skipped
            // entirely in the check.
            Set<Long> notUpdBalBizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();

          //缓存所有允许核算单据存货所需的信息（方案、类型）
            cacheInvSchemeAndInvTypeInfos(isCalInvSchemeIds, isCalInvTypeIds);
            // Used only as the initial capacity of the account id set.
            int costRecordSize = infos.length;
            //存放成本核算账簿Ids
            Set<Object> costAccountIds = new HashSet(costRecordSize);
            //存放业务单据Id与成本核算账簿Id的map,失败后记录失败消息使用
            Map<Long,String> bizBillCostAccountMap = new HashMap(16);
            //收集成本核算账簿Id
            for (DynamicObject info : infos) {
                // Collects the distinct cost accounts of all records so their standard-cost
                // setting is read in one query.
                costAccountIds.add(info.get("costaccount_id"));
            }
            QFilter q = new QFilter("id", "in", costAccountIds);
            //获取成本核算账簿：启用标准成本，成本类型
            DynamicObjectCollection costAccounts = QueryServiceHelper.query(
                    "cal_bd_costaccount", "id,enablestandardcost,costtype,costtype.name,costtype.number", q.toArray());
            int costAccountCapacity = costAccountIds == null ? 16 : costAccountIds.size();
            Map<Long, Long> billCostTypeMap = new HashMap(costAccountCapacity);
            Map<String,Boolean> enableStandCostMap = new HashMap(costAccountCapacity);
            // Only accounts that have a cost type get an entry; for others enableStandCostMap
            // yields null and only a line valued at standard cost can qualify.
            for (DynamicObject costaccount : costAccounts) {
                String id = costaccount.getString("id");
                String costtype = costaccount.getString("costtype");
                Boolean enableStandCost = costaccount.getBoolean("enablestandardcost");
                if (id != null && costtype != null) {
                    enableStandCostMap.put(id,enableStandCost);
                }
            }
            // One row per qualifying entry line. The auditdate column carries the derived pricing
            // date, not the raw audit time, and costtype may be null when no cost type was found.
            RowMeta rowMeta = new RowMeta(new Field[]{
                    new Field("entryid", DateType.LongType), new Field("bizbillid", DateType.LongType),
                    new Field("costtype", DateType.LongType), new Field("material", DateType.LongType),
                    new Field("auditdate", DateType.TimestampType), new Field("bookdate", DateType.TimestampType)
            });

            DataSetBuilder billMatCostDataSetBuilder = Algo.create(ALGOKEY+".checkBillStdCost_createData").createDataSetBuilder(rowMeta);
            Set<Long> costTypeSet = new HashSet<>(16);
            Set<Long> materialIdSet = new HashSet<>(16);
            //根据单据找到成本核算账簿对应的成本核算类型
            billCostTypeMap = CostTypeHelper.getCostTypeByBillAndBookDate(infos,
                    new String[]{"auditdate", "costaccount", "calorg", "storageorgunit", "bookdate"},0);

            // Key is "calorgId_costAccountId", for example "100_200", and the value holds one
            // parameter map per qualifying entry line for the standard-cost query.
            Map<String, List<Map<String, Object>>> paramsMap = new HashMap<>(16);
            // 获取选择的核算维度，并转成set集合
            Set<String> calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
            // The dimension names are resolved against the cost record type to tell basedata
            // fields from plain values.
            MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
            for (DynamicObject info : infos) {
                // The field may be loaded as a full object or only as an id, so both shapes are
                // handled.
                Long invscheme = (info.get("invscheme") instanceof DynamicObject) ? info.getLong("invscheme.id") : info.getLong("invscheme");
                Long bizType = (info.get("biztype") instanceof DynamicObject) ? info.getLong("biztype.id") : info.getLong("biztype");
                // Skipped business types add no row and no query parameter, so they can never
                // produce a missing-cost message.
                if (!notUpdBalBizTypeIdSet.contains(bizType)) {
                    //根据审核日期与核算单上的业务日期，获取标准成本获取日期
                    Date bookdate = info.getDate("bookdate");
                    // Pricing date for this record, built from the audit time and the record's
                    // bookdate; see getStandardCostDate for the same-day and other-day rules. The
                    // same value goes into the query parameter and into the data set row.
                    auditdate = getStandardCostDate(auditdate, bookdate);
                    Long bizBillId = info.getLong("bizbillid");
                    String costAccountId = info.getString("costaccount_id");
                    //把单据id与成本核算账簿放入map
                    bizBillCostAccountMap.put(bizBillId, costAccountId);
                    //成本核算组织
                    String calorgId = info.getString("calorg_id");
                    //成本核算组织，成本核算账簿组成的key,`组织id_账簿id`
                    String paramKey = calorgId + "_" + costAccountId;
                    //库存组织
                    String storageorgunitId = info.getString("storageorgunit_id");
                    // Null when the account has no cost type or was not returned by the query;
                    // Boolean.TRUE.equals below treats null as false.
                    Boolean enableStandCost = enableStandCostMap.get(costAccountId);
                    //获取成本类型
                    Long costTypeId = billCostTypeMap.get(info.getLong("id"));
                    DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
                    for (DynamicObject entryInfo : coll) {
                        Long invtype = (entryInfo.getLong("invtype_id"));
                        //库存事务与库存类型均参与核算，且计价方法为标准成本或账簿启用标准成本
                        if (isCalInvSchemeIds.contains(invscheme) && isCalInvTypeIds.contains(invtype)) {
                            String accounttype = entryInfo.getString("accounttype");
                            // The line qualifies when its valuation method is standard cost or
                            // when its cost account enables standard cost for all lines.
                            if (AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype) || Boolean.TRUE.equals(enableStandCost)) {
                                Map<String, Object> param = new HashMap<>(16);
                                // 取物料id
                                Long materialId = entryInfo.getLong("material_id");
                                String noupdatecalfields = entryInfo.getString("noupdatecalfields");
                                materialIdSet.add(materialId);
                                Long entryid = entryInfo.getLong("id");
                                // The entry id is the key that ties each query parameter to its
                                // data set row; the query result is joined back on entryid.
                                param.put("uniqueID", entryid);
                                param.put("invorg", storageorgunitId);
                                param.put("date", auditdate);
                                param.put("material", materialId);
                                if (calDimensionSet != null && calDimensionSet.size() > 0) {
                                    for (String calDimension : calDimensionSet) {
                                        // 核算维度夹带字段在noupdatecalfields中，不管维度
                                        if (StringUtils.isNotEmpty(calDimension)  && noupdatecalfields.contains(calDimension)) {
                                            continue;
                                        }
                                        Object value = null;
                                        // A dimension that the cost record type does not define is
                                        // still put into the parameters, with a null value.
                                        IDataEntityProperty srcProperty = costRecordEntityType.findProperty(calDimension);
                                        if (srcProperty != null){
                                            // For basedata dimensions the primary key of the
                                            // loaded object is used, falling back to the raw "_id"
                                            // column when the object is not loaded.
                                            if (srcProperty instanceof BasedataProp) {
                                                DynamicObject calDimensionDy = entryInfo.getDynamicObject(calDimension);
                                                if (calDimensionDy != null)
                                                    value = entryInfo.getDynamicObject(calDimension).getPkValue();
                                                else
                                                    value = entryInfo.get(calDimension+"_id");
                                            } else {
                                                value = entryInfo.get(calDimension);
                                            }
                                        }
                                        param.put(calDimension, value);
                                    }
                                }

                                // Groups parameters by org and account so the helper receives one
                                // list per "calorg_costaccount" key.
                                List<Map<String, Object>> paramss = paramsMap.get(paramKey);
                                //如果为null，就新建一个list，如果不为null，就使用循环前定义的list
                                if (null == paramss || paramss.size() == 0) {
                                    paramss = new ArrayList<>(16);
                                    //把getstandardcost入参包装成一个list
                                    paramss.add(param);
                                    paramsMap.put(paramKey, paramss);
                                } else {
                                    paramss.add(param);
                                }
                                // Row order matches rowMeta: entry id, document id, cost type,
                                // material, pricing date, bookdate.
                                billMatCostDataSetBuilder.append(new Object[]{entryid, bizBillId, costTypeId, materialId, auditdate,bookdate});
                            }

                        }
                    }
                }
            }

            // Filled by the cost-type lookup with one message per document whose org has no usable
            // cost type.
            Map<Long, SynBillErrInfo> costTypeErrMap = new HashMap<>(32);
            //根据组织获取每个组织的成本类型
            costTypeSet = CostTypeHelper.getCostTypeByOrgAndBookDate(infos,
                    new String[]{"auditdate", "costaccount", "calorg", "storageorgunit","accounttype","bookdate"},costTypeErrMap,0);
            if (!costTypeErrMap.isEmpty()) {
                for (Map.Entry<Long, SynBillErrInfo> costTypeErr : costTypeErrMap.entrySet()) {
                    // These errors are recorded under code "3" with the helper's message.
                    errMap.put(costTypeErr.getKey(),new SynBillErrInfo("3",costTypeErr.getValue().getErrorMsg()));
                }
            }
            // Nothing to price: no cost type, no qualifying material or no parameters. Errors
            // recorded so far are still reported through the finally block.
            if (costTypeSet.isEmpty() || materialIdSet.isEmpty() || paramsMap.isEmpty()) {
                return;
            }
            // Cost type rows by id; a cost type missing from this map is reported as an account
            // configuration problem below.
            Map<Long, DynamicObject> costTypeInfosMap = CostTypeHelper.getCostTypeInfos(costTypeSet);
            // Both data sets are closed when the block ends, including on exceptions.
            try (DataSet queryMatCostInfoDataSet = new StandardCostHelper().getStandardCost(paramsMap,true);
                 DataSet billMatCostDataSet = billMatCostDataSetBuilder.build();){
                // Rows are first made distinct per entry and pricing date, then inner-joined to
                // the priced rows and kept only where effectdate <= date < expdate. For example a
                // price with effectdate at the start of a day and expdate at the start of the next
                // day covers a pricing date of 23:59:59 on the first day but not exactly midnight
                // of the second.
                DataSet dataSet = billMatCostDataSet.groupBy(new String[]{"entryid","bizbillid","costtype","material","auditdate"}).finish()
                        .join(queryMatCostInfoDataSet,JoinType.INNER).on("entryid","entryid")
                        .select(new String[]{"entryid","bizbillid","costtype","material","auditdate"},new String[]{"effectdate","expdate"}).finish()
                        .where("effectdate <= auditdate and expdate > auditdate");
                // Left join of every qualifying row against the rows that found a price; the
                // right-side auditdate stays null when no price covered the line.
                dataSet = billMatCostDataSet.join(dataSet, JoinType.LEFT).on("entryid","entryid")
                        .select(new String[] { "entryid","bizbillid","costtype","material" },
                                new String[] { "auditdate"}).finish();
                // Keeps lines with no effective price that do have a cost type; lines without a
                // cost type are covered by the cost-type errors instead.
                dataSet = dataSet.where("auditdate = null and costtype is not null");

                Set<Long> matIds = new HashSet(16);
                // Document id to cost type id to the set of material ids that lack a price, so
                // each document gets one message per cost type.
                Map<Long,Map<Long,Set<Long>>> noCostInfoBizBillIdCostTypeMatMaps = new HashMap(16);
                //按业务单据、成本类型收集没有标准成本的物料
                for (Row row : dataSet) {
                    Long bizbillid = row.getLong("bizbillid");
                    Long costType = row.getLong("costtype");
                    Long matId = row.getLong("material");
                    Map<Long, Set<Long>> noCostInfoCostTypeMatMaps = noCostInfoBizBillIdCostTypeMatMaps.get(bizbillid);
                    if (noCostInfoCostTypeMatMaps == null) {
                        noCostInfoCostTypeMatMaps = new HashMap<>(16);
                        noCostInfoBizBillIdCostTypeMatMaps.put(bizbillid,noCostInfoCostTypeMatMaps);
                    }
                    Set<Long> noCostInfoMatIds = noCostInfoCostTypeMatMaps.get(costType);
                    if (noCostInfoMatIds == null) {
                        noCostInfoMatIds = new HashSet<>(16);
                        noCostInfoCostTypeMatMaps.put(costType,noCostInfoMatIds);
                    }
                    noCostInfoMatIds.add(matId);
                    matIds.add(matId);
                }
                // With no missing materials the number lookup uses all qualifying materials
                // instead, so the query never runs with an empty id list.
                if (matIds.isEmpty()) {
                    matIds = materialIdSet;
                }
                Map<Long,String> materialNumMap = new HashMap<>(16);
                QFilter materialFilter = new QFilter("id","in",matIds);
                try(DataSet materialDS = QueryServiceHelper.queryDataSet(ALGOKEY+".checkBillStdCost_queryMaterial","bd_material","id,number",materialFilter.toArray(),null);) {
                    for (Row row : materialDS) {
                        Long matId = row.getLong("id");
                        String number = row.getString("number");
                        materialNumMap.put(matId,number);
                    }
                }
                // Template takes the joined material numbers as %1$s and the cost type display
                // "number (name)" as %2$s.
                String noCostMsgFormat= ResManager.loadKDString("物料“%1$s”没有找到标准成本，请联系成本会计在“管理会计云>标准成本核算>产品成本估算>价格管理>物料成本信息”菜单下维护该物料在成本类型为“%2$s”下的标准成本","SyncBizBill4AuditServiceProcess_31","fi-cal-business",new Object[0]);
                Set<String> materialNames = new HashSet<>(16);
                for(Map.Entry<Long,Map<Long,Set<Long>>> bizBillMapEntry : noCostInfoBizBillIdCostTypeMatMaps.entrySet()) {
                    Long bizBillId = bizBillMapEntry.getKey();
                    Map<Long, Set<Long>> noCostInfoCostTypeMatMaps = bizBillMapEntry.getValue();
                    StringBuilder msg = new StringBuilder();
                    for (Map.Entry<Long,Set<Long>> mapEntry : noCostInfoCostTypeMatMaps.entrySet()) {
                        Long costtypeId = mapEntry.getKey();
                        Set<Long> matids = mapEntry.getValue();
                        // The record's cost type is not among the loaded cost type rows, so an
                        // account-level error linking to the cost type to org mapping replaces any
                        // earlier entry for this document and its materials are not listed.
                        if (costTypeInfosMap.get(costtypeId) == null) {
                            String costAccId = bizBillCostAccountMap.get(bizBillId);
                            //获取成本核算账簿用于提示
                            DynamicObject costAccObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(costAccId)),
                                    "cal_bd_costaccount", "id,number,name");
                            String costAccDisplay = costAccObj != null
                                    ? costAccObj.getString("name")+"("+costAccObj.getString("number")+")"
                                    : String.valueOf(costAccId);

                            String erroMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”未找到匹配的成本类型。请到“财务云>存货核算>基础配置>核算配置>成本类型与组织对应表”菜单下维护相应的成本类型数据。", "SyncBizBill4AuditServiceProcess_15", "fi-cal-business", new Object[0]),costAccDisplay);
                            LogLinkInfo linkInfo = new LogLinkInfo("cal_costtypeorg_relation","cal","form","{\"costaccount\":"+costAccId+"}");
                            errMap.put(bizBillId, new SynBillErrInfo("3",erroMsg,linkInfo));
                            continue;
                        }
                        String costTypeName = costTypeInfosMap.get(costtypeId).getString("name");
                        String costTypeNum = costTypeInfosMap.get(costtypeId).getString("number");
                        // The set is reused across cost types, so it is cleared before each one;
                        // being a HashSet, the listed order is not the order of the lines.
                        materialNames.clear();
                        for(Long matId : matids) {
                            String materialNum = materialNumMap.get(matId);
                            materialNames.add("【" + materialNum + "】");
                        }
                        if(!materialNames.isEmpty()) {
                            // For materials A and B under cost type CT01 named Std the text gets
                            // "【A】,【B】" and "CT01 (Std)".
                            String errorMsg = String.format(noCostMsgFormat,String.join(",",materialNames),costTypeNum + " (" + costTypeName + ")");
                            msg.append(errorMsg);
                        }
                    }
                    // Messages for all cost types of one document are concatenated; an existing
                    // error, such as a cost type error, gets the text appended rather than
                    // replaced.
                    if (msg.length() > 0) {
                        SynBillErrInfo synBillErrInfo = errMap.get(bizBillId);
                        if (synBillErrInfo == null) {
                            synBillErrInfo = new SynBillErrInfo("3",msg.toString());
                        } else {
                         synBillErrInfo.setErrorMsg(synBillErrInfo.getErrorMsg() + msg);
                        }
                        errMap.put(bizBillId,synBillErrInfo);
                    }
                }
            }
        } finally {
            // Runs on every exit path, including early returns and exceptions, so each document's
            // last recorded error is reported once through addErrorMsg.
            if (!errMap.isEmpty()) {
                for (Map.Entry<Long, SynBillErrInfo> entry : errMap.entrySet()) {
                    addErrorMsg(entry.getKey(), entry.getValue());
                }
            }
        }

    }



    /**
     * 描述:生成成本记录
     *
     * @param calBillMap 数据包
     * @return 成本记录，没有可用的成本记录时返回null
     */
    private DynamicObject[] createCostRecord(Map<String, List<DynamicObject>> calBillMap){
        // Expands each accounting bill into one cost record per usable cost account of its owner.
        // Any document that fails anywhere, including earlier steps that wrote errMap, loses all
        // its records, and a document whose records have entries without a calculation range is
        // dropped after the range handling. The method returns null when no document is left.
        Long currtime = System.currentTimeMillis();
        Collection<DynamicObject> costAccounts = null;
        //key为业务单据id,value为该单据的成本记录
        Map<Long,Set<DynamicObject>> costRecordMap =  new HashMap<>();
        Set<DynamicObject> costRecordAllSet = new HashSet<>(16);
        Map<Long, CostAccountCache> costAccountCache = new HashMap<>();
        Map<Long, DynamicObject> ownerMap = new HashMap<>();
        IDGenerator cosRecIdGen = new IDGenerator("t_cal_calcostrecord");
        //有效利润中心集合
        Set<Long> allProfitcenterIds = new HashSet<>();
        // Profit center checks may add entries to errMap; those documents are removed with all
        // other failed ones further down.
        SynBizBillHelper.checkProfitcenterAccount(allProfitcenterIds,calBillMap,errMap);
        //获取成本账簿对应的单据ID集合
        Map<Long,Set<Long>> acctIdBillIdsMap = SynBizBillHelper.getAcctIdBillIdsMap(costAccountMap, calBillMap);
        //获取非核算序时簿同步按钮的成本账簿
        acctIdBillIdsMap = SynBizBillHelper.getAcctIdBillIdsMap4Ex(bizbillentityname,acctIdBillIdsMap);

        for (Map.Entry<String,List<DynamicObject>> mapEntry : calBillMap.entrySet()) {
            Set<DynamicObject> costRecordSet = new HashSet<>(16);
            String key = mapEntry.getKey();
            // The map key is "documentId,ownerId", for example "100,7" gives document 100 and
            // owner 7.
            long billId = Long.parseLong(key.split(",")[0]);
            Long ownerId = Long.valueOf(key.split(",")[1]);
            costAccounts = SynBizBillHelper.getAllCostAccount(costAccountMap, ownerId);
            // Accounts that may not receive this document are removed from the owner's account
            // list before records are built.
            SynBizBillHelper.removeNotSyncAcct4Ex(costAccounts,acctIdBillIdsMap,billId);
            //如果没有正确的核算账簿(在数据准备时，没有找到对应的核算账簿)，则记录异常提示
            if (costAccounts.isEmpty()) {
                //根据货主获取货主-组织、货主-供应商、货主-客户信息
                DynamicObject owner = ownerMap.get(ownerId);
                if (owner == null) {
                    owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId,"bos_org","id,number,name");
                }
                if (owner == null) {
                    owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId,"bd_supplier","id,number,name");
                }
                if (owner == null) {
                    owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId,"bd_customer","id,number,name");
                }
                if (owner != null) {
                    ownerMap.put(ownerId, owner);
                }
                // Shown as "number（name）", or an empty string when the owner is found in none of
                // the three entities.
                String ownerDisplay = owner == null?"":owner.getString("number")+"（"+owner.getString("name")+"）";
                // Any account row for this owner means accounts exist but none is usable, so the
                // message asks to enable an account; otherwise it asks to create one.
                boolean hasDisabledAccount = QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[]{new QFilter("calorg","=",ownerId)});
                String costAccMsg;
                if (hasDisabledAccount) {
                    costAccMsg = String.format(ResManager.loadKDString("货主“%1$s”对应的成本账簿未启用。请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该货主启用相应的成本账簿。", "SyncBizBill4AuditServiceProcess_34", "fi-cal-business", new Object[0]),ownerDisplay);
                } else {
                    costAccMsg = String.format(ResManager.loadKDString("货主“%1$s”没有找到可用的成本账簿。请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该货主建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_27", "fi-cal-business", new Object[0]),ownerDisplay);
                }

                LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount","cal","list","{\"calorg\":"+ownerId+"}");
                // Code "3" with a link to the account list filtered by this owner.
                errMap.put(billId, new SynBillErrInfo("3",costAccMsg,linkInfo));
                continue;
            }

            int size = costAccounts.size();
            DynamicObject calBill = null;
            if (size > 0) {
                List<DynamicObject> calBillList = mapEntry.getValue();
                int listSize = calBillList.size();

                // A single bill keeps its own number for its records; several bills make numbers
                // with a sequence suffix.
                boolean isSingle = listSize == 1;
                if (listSize > 1) {
                    // The comparator looks only at the first argument: -1 when it is an out-bill,
                    // 1 when it is an in-bill, otherwise 0.
                    Collections.sort(calBillList, new Comparator<DynamicObject>(){
                        @Override
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            if ("cal_outcalbill".equals(o1.getDataEntityType().getName())) {
                                return -1;
                            }
                            if ("cal_incalbill".equals(o1.getDataEntityType().getName())) {
                                return 1;
                            }
                            return 0;                        }

                    });
                }
                boolean isErr = false;
                currtime = System.currentTimeMillis();
                for (int i = 0; i < listSize; i++) {
                    //循环每条核算单
                    calBill = calBillList.get(i);
                    String calNo = calBill.getString("billNo");
                    //循环成本账簿
                    for (DynamicObject costAccount : costAccounts) {
                        // For bill number CB001, the second of two bills gives records numbered
                        // "CB001-2"; a lone bill gives "CB001". Every account of the same bill
                        // gets the same number.
                        IBillNoGenerator generator = new CostRecordNoGenerator(calNo,isSingle,i+1);
                        Set<String> exFieldSet = exFieldMap.get(calBill.getLong("id"));
                        try {
                            //核算单根据成本账簿生成成本记录
                            CostRecordBuilder builder = new CostRecordBuilder(calBill, costAccount, exFieldSet,  costAccountCache);
                            DynamicObject record = builder.createCostRecord(generator, costAccountCache);
                            // The builder's id is replaced with one from the cost record id
                            // generator.
                            record.set("id", cosRecIdGen.getId());
                            costRecordSet.add(record);
                            // Success moves on to the next account; any exception falls through to
                            // the break, stopping this bill and then the whole document.
                            continue;
                        } catch (KDBizException e) {
                            // Business exceptions are recorded as code "3" and any other exception
                            // as code "4", keeping only the message.
                            errMap.put(billId, new SynBillErrInfo("3",e.getMessage()));
                            isErr = true;
                        } catch(Exception e) {
                            errMap.put(billId, new SynBillErrInfo("4",e.getMessage()));
                            isErr = true;
                        }
                        break;
                    }
                    if (isErr) {
                        break;
                    }
                }
                //收集成本记录
                currtime = System.currentTimeMillis();
                // Records of a failed document are not collected, and the check below removes any
                // collected by an earlier key of the same document.
                if (!isErr) {
                    Set<DynamicObject> set = costRecordMap.get(billId);
                    if (set == null) {
                        set = new HashSet<>(16);
                        costRecordMap.put(billId, set);
                    }
                    set.addAll(costRecordSet);
                }
            }
        }
        logger.info("SyncBizBill4AuditServiceProcess-成本账簿:构造成本记录："+(currtime-System.currentTimeMillis()));

        //判断该单据处理过程中是否有异常，如果有移除成本记录
        for (long id : errMap.keySet()) {
            costRecordMap.remove(id);
        }
        if (costRecordMap.isEmpty()) {
            return null;
        }
        for (Map.Entry<Long,Set<DynamicObject>> entry : costRecordMap.entrySet()) {
            for (DynamicObject info : entry.getValue()) {
                costRecordAllSet.add(info);
            }

        }
        //清除非参与核算标记单据的不处理字段
        SynBizBillHelper.clearNoDealFields4Ex(costRecordMap);
        //缓存允许参与核算成本记录的库存事务Id，库存类型Id
        cacheInvSchemeAndInvTypeInfos();
        logger.info("SyncBizBill4AuditServiceProcess-缓存参与存货核算的库存事务和库存类型："+(currtime-System.currentTimeMillis()));
        currtime = System.currentTimeMillis();
        DynamicObject [] infos = costRecordAllSet.toArray(new DynamicObject[costRecordAllSet.size()]);
        //计价方法及核算范围处理
        logger.info("SyncBizBill4AuditServiceProcess-开始处理核算成本记录分录的计价方法与核算范围："+System.currentTimeMillis());
        AccountTypeHelperNew accountTypeHelperNew = new AccountTypeHelperNew(infos);
        // The range check below relies on this handling having filled calrange on the record
        // entries.
        accountTypeHelperNew.handleCalRangeAccountType();
        logger.info("SyncBizBill4AuditServiceProcess-不更新核算余额的业务类型id集合："+(currtime-System.currentTimeMillis()));
        currtime = System.currentTimeMillis();

        for (Iterator<Map.Entry<Long, Set<DynamicObject>>> it = costRecordMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Set<DynamicObject>> entry = it.next();
            long billId = entry.getKey();
            Set<DynamicObject> set = entry.getValue();
            boolean isErr = false;
            StringBuilder calRangeMsgBuilder = new StringBuilder();
            //用于下钻核算范围查询数据，可能存在多笔记录，取第一笔即可
            Object firstCalOrgId = null;
            for (DynamicObject info : set) {
                //获取成本记录的账簿与核算组织
                Object costAccountId = info.get("costaccount_id");
                Object calOrgId = info.get("calorg_id");
                DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
                boolean calRangeMissing = false;
                for (DynamicObject entryInfo : coll) {
                    // A null or zero calrange on any entry marks the whole record as missing a
                    // range; the first such entry ends the scan.
                    if (entryInfo.get("calrange") == null || Long.parseLong(entryInfo.get("calrange").toString()) == 0) {
                        calRangeMissing = true;
                        break;
                    }
                }
                if (calRangeMissing) {
                    //根据核算账簿Id获取账簿描述
                    DynamicObject costAccountInfo = BusinessDataServiceHelper.loadSingleFromCache(costAccountId,
                            "cal_bd_costaccount", "id,number,name");
                    // The account is shown as "number（name）"; several failing accounts of one
                    // document are joined with "；".
                    String acctDesc = costAccountInfo.getString("number")+"（"+costAccountInfo.getString("name")+"）";
                    if(calRangeMsgBuilder.length() > 0) {
                        calRangeMsgBuilder.append("；");
                    }
                    calRangeMsgBuilder.append(acctDesc);
                    // The link opens the range list filtered by the calorg of the first failing
                    // record of the document.
                    if (firstCalOrgId == null) {
                        firstCalOrgId = calOrgId;
                    }
                    isErr = true;
                }
            }
            if (isErr) {
                String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”没有找到可用的核算范围。请到“财务云>存货核算>基础配置>核算配置>核算范围”菜单下，根据业务单据的维度维护相应的核算范围配置。","SyncBizBill4AuditServiceProcess_28", "fi-cal-business", new Object[0]),calRangeMsgBuilder.toString());
                LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_calrange","cal","list","{\"calorg\":"+firstCalOrgId+"}");
                errMap.put(billId, new SynBillErrInfo("3",msg,linkInfo));
                // Removes the document through the iterator so the map can change during the loop.
                it.remove();
            }
        }
        if(costRecordMap.isEmpty()) {
            return null;
        }
        logger.info("SyncBizBill4AuditServiceProcess-结束处理核算成本记录分录的计价方法与核算范围："+(currtime-System.currentTimeMillis()));
        currtime = System.currentTimeMillis();
        // The output is rebuilt from the surviving documents, so records removed by the range
        // check are left out.
        costRecordAllSet.clear();
        for (Map.Entry<Long,Set<DynamicObject>> entry : costRecordMap.entrySet()) {
            for (DynamicObject info : entry.getValue()) {
                costRecordAllSet.add(info);
            }
        }
        infos = costRecordAllSet.toArray(new DynamicObject[costRecordAllSet.size()]);
        return infos;
    }


    /**
     * 描述:在缓存中保存参与存货核算的库存事务和库存类型
     *
     */
    private void cacheInvSchemeAndInvTypeInfos() {
        //满足核算单据要求的库存事务
        QFilter invSchemeFilter = new QFilter("isforwardamount", "=", true);
        // Schemes and types with isforwardamount set are the only ones whose lines are priced; ids
        // are added to the instance sets.
        DynamicObjectCollection invSchemes = QueryServiceHelper.query("im_invscheme", "id", invSchemeFilter.toArray());
        for (DynamicObject dynamicObject : invSchemes) {
            isCalInvSchemeIds.add(dynamicObject.getLong("id"));
        }
        //满足核算单据要求的库存类型
        QFilter invTypeFilter = new QFilter("isforwardamount", "=", true);
        DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "id", invTypeFilter.toArray());
        for (DynamicObject dynamicObject : invTypes) {
            isCalInvTypeIds.add(dynamicObject.getLong("id"));
        }

    }

    /**
     * 描述:创建分单据规则的核算单
     *
     * @param bizBills 业务单据
     * @return key为业务单据id与货主id，以","分割；value为对应的核算单列表
     */
    private Map<String,List<DynamicObject>> createCalBill(DynamicObject[] bizBills) {
        // Builds accounting bills for each enabled rule. Each document line is grouped by document
        // and owner, so one bill type holds one bill per document and owner pair. Documents that
        // fail a rule filter get their messages merged across rules, and a document that receives
        // at least one bill loses its rule-filter error. Bills built by several rules for the same
        // document are handled by MulCalBillSyncRuleHelper.
        long currtime = System.currentTimeMillis();
        Map<String,List<DynamicObject>> costBillMap = new HashMap<>(128);
        // Without rules every document gets code "5" and a link to the rule list for this entity,
        // and no bill is built.
        if (rules == null || rules.isEmpty()) {
            String bizEntityDisplayName = MetadataServiceHelper.getDataEntityType(bizbillentityname).getDisplayName().getLocaleValue();
            String msg = String.format(ResManager.loadKDString("%1$s没有进行核算字段映射配置。请到“财务云>存货核算>基础配置>核算单同步配置”菜单下维护。","SyncBizBill4AuditServiceProcess_1", "fi-cal-business", new Object[0]),bizEntityDisplayName);
            for (DynamicObject info : bizBills) {
                LogLinkInfo linkInfo = new LogLinkInfo("cal_calbillrule","cal","list","{\"sourcebill\":\""+bizbillentityname+"\"}");
                errMap.put(info.getLong("id"), new SynBillErrInfo("5",msg, linkInfo));
            }
            //异常信息补充
            return costBillMap;

        }
        //收集要过滤的单据Id
        Set<Long> idSet = new HashSet<>(bizBills.length);

        for (DynamicObject info : bizBills) {
            //获取业务单据id
            idSet.add(info.getLong("id"));
        }

        // Guards the checker against an empty id set.
        if (idSet.isEmpty()) {
            return costBillMap;
        }
        Map<CalBillInfo,Map<String,DynamicObject>> calBillMap = new HashMap<>(128);
        Map<Long,String> unValidIdMap = new HashMap<>(16);
        //根据id与实体名构造checker
        final FilterInfoChecker checker = new FilterInfoChecker(bizbillentityname, idSet);
        //获取指定id的业务单据，必录字段进行初步判断
        checker.loadSyncBillsByID();
        if (idSet.isEmpty()) {
            return costBillMap;
        }

        //记录已生成核算单的key 避免一条业务单据分录生成多条核算单
        Set<String> genCalEntityBizBillIdStrs = new HashSet<>(16);
        //记录核算单生成时，需要校验多条相同业务分录生成核算单的业务单据id
        Set<Long> mulRuleBillIds = new HashSet<>(16);
        //循环规则
        for (DynamicObject rule : rules) {
            //获取核算单标识
            String calBillNumber = rule.getDynamicObject("calbill").getString("number");
            //核算单
            CalBillInfo calBillInfo = getCalBillInfo(calBillNumber);
            //核算单分录key
            String calBillEntryKey = calBillInfo.getEntrykey();
            //根据规则与核算单号获取字段映射
            FieldMappingResult mappingResult = getFieldMapping(rule, calBillNumber);
            //货主字段
            String ownerkey = mappingResult.getOwnerField().getTotalkey();
            //核算组织字段
            kd.fi.cal.business.process.inner.Field calorgField = mappingResult.getCalOrgField();
            StringBuilder bizEntryKey = new StringBuilder();
            // Derives the line id path from the owner path: "billentry.owner" becomes
            // "billentry.id", and an owner on the header ("owner") becomes "id".
            String[] entryOwners = ownerkey.split("\\.");
            entryOwners[entryOwners.length - 1] = "id";
            for (String name : entryOwners) {
                //改为使用行Id
                bizEntryKey.append(name).append('.');
            }
            String bizEntryKeyStr =  bizEntryKey.toString().substring(0,bizEntryKey.length()-1);
            //获取业务单据映射字段
            String bizSelector = getBizBillSelector(mappingResult.getBizFieldSet());
            // The line id must be selected so getValidEntrys can tell lines apart.
            if (!bizSelector.contains(bizEntryKeyStr)) {
                bizSelector += ","+ bizEntryKeyStr;
            }
            //获取过滤条件
            String filter = rule.getString("filter_tag");
            //去除单据状态过滤条件
            if (StringUtils.isNotEmpty(filter)) {
                // Status rows are removed from the rule filter so documents under audit still pass
                // it.
                filter = skipBillStatusFilter(filter);
            }
            //重设查询字段与过滤条件，检查业务单据
            checker.setBizSelector(bizSelector);
            checker.setFilterStr(filter);
            // The checker is reused with this rule's fields and filter; its messages for one
            // document are concatenated across rules.
            Map<Long,String> checkErrorInfo = checker.doCheckErrorInfo();
            for (Map.Entry<Long, String> e : checkErrorInfo.entrySet()) {
                long id = e.getKey();
                String msg = e.getValue();
                String errorMsg = unValidIdMap.get(id);
                if (errorMsg != null) {
                    errorMsg = errorMsg + msg;
                } else {
                    errorMsg = msg;
                }
                unValidIdMap.put(id,errorMsg);
            }
            //通过过滤，并筛选出可创建核算单的分录
            Map<Long,DynamicObjectCollection> validEntryMaps = getValidEntrys(rule,idSet,bizSelector,bizEntryKeyStr);
            //根据符合的业务单据id,创建核算单
            for (Map.Entry<Long, DynamicObjectCollection> entry : validEntryMaps.entrySet()) {
                //单据id
                long billId = entry.getKey();
                //单据分录所有值
                DynamicObjectCollection bizBillColl = entry.getValue();
                if (bizBillColl.isEmpty()) {
                    continue;
                }
                //同一核算单被多条规则生成时记录业务单据id
                boolean isAddBillIdSucess = genCalEntityBizBillIdStrs.add(calBillNumber + billId);
                if (!isAddBillIdSucess) {
                    mulRuleBillIds.add(billId);
                }
                //成本记录扩展字段
                Set<String> exFieldSet = new HashSet<>();
                // The same extension-field set is stored for every bill this rule creates for the
                // document.
                for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
                    boolean isExtendField = ruleEntry.getBoolean("isextendfield");
                    if (isExtendField) {
                        String calFieldName = ruleEntry.getString("calfield");
                        exFieldSet.add(calFieldName);
                    }
                }

                //获取指定核算单Map
                Map<String,DynamicObject> ownerMapCalBill = calBillMap.get(calBillInfo);
                if (ownerMapCalBill == null) {
                    ownerMapCalBill = new HashMap<>(16);
                    calBillMap.put(calBillInfo, ownerMapCalBill);
                }


                Map<kd.fi.cal.business.process.inner.Field, kd.fi.cal.business.process.inner.Field> headMapping = mappingResult.getHeadmap();
                Map<kd.fi.cal.business.process.inner.Field, kd.fi.cal.business.process.inner.Field> entryMapping = mappingResult.getEntrymap();
                int billCollSize = bizBillColl.size();
                // Both generators reserve as many ids as there are lines, since each line may
                // start a new bill.
                IDGenerator inIdGenerator = new IDGenerator("t_cal_incalbill",billCollSize);
                IDGenerator outIdGenerator = new IDGenerator("t_cal_outcalbill",billCollSize);
                for (DynamicObject billentry : bizBillColl) {
                    //获取货主
                    Long ownerid = billentry.getLong(ownerkey);
                    //采购收货单有核算组织时，取核算组织为货主，其它保持原规则不变
                    boolean isPurRecBill = "im_purreceivebill".equals(bizbillentityname);
                    if(isPurRecBill && calorgField != null && StringUtils.isNotEmpty(calorgField.getTotalkey())
                            && billentry.getLong(calorgField.getTotalkey()) != 0) {
                        ownerid = billentry.getLong(calorgField.getTotalkey());
                    }
                    // Lines with owners 7, 7 and 9 on document 100 produce two bills keyed "100,7"
                    // and "100,9", the first holding two entry rows.
                    DynamicObject calBill = ownerMapCalBill.get(billId + "," + ownerid);
                    long id = 0;
                    if (calBill == null) {
                        //构造指定单号核算单
                        calBill = BusinessDataServiceHelper.newDynamicObject(calBillNumber);
                        // Out-bills and in-bills draw ids from separate generators.
                        if ("cal_outcalbill".equals(calBillNumber)) {
                            id = outIdGenerator.getId();
                        } else {
                            id = inIdGenerator.getId();
                        }
                        calBill.set("id",id);
                        // Header values come from the first line that creates the bill; later
                        // lines of the same key only add entries.
                        for (Map.Entry<kd.fi.cal.business.process.inner.Field, kd.fi.cal.business.process.inner.Field> mapEntry : headMapping.entrySet()) {
                            calBill.set(mapEntry.getKey().getProperty(), billentry.get(mapEntry.getValue().getTotalkey()));
                        }
                        //保存单据头映射值
                        for (Map.Entry<kd.fi.cal.business.process.inner.Field, kd.fi.cal.business.process.inner.Field> mapEntry : headMapping.entrySet()) {
                            calBill.set(mapEntry.getKey().getProperty(), billentry.get(mapEntry.getValue().getTotalkey()));
                        }
                        //保存源单id
                        calBill.set("bizbillid", billentry.get("id"));
                        //业务实体
                        calBill.set("bizentityobject", bizEntityObject);
                        // Bills are created with status "B".
                        calBill.set("billstatus", "B");
                        ownerMapCalBill.put(billId + "," + ownerid,calBill);

                    }
                    DynamicObjectCollection entryCol = calBill.getDynamicObjectCollection(calBillEntryKey) ;
                    //新增核算单分录
                    DynamicObject costBillEntry = entryCol.addNew();
                    //构造单据分录
                    costBillEntry.set("seq", entryCol.size());
                    //单据不参与更新核算余额字段映射到核算单entry对应字段
                    Map<String, String> invBillKeyCalBillKeyMap = NoUpdateCalFieldsHandle.getInvBillKeyCalBillKeyMap(headMapping, entryMapping);
                    for(Map.Entry<kd.fi.cal.business.process.inner.Field, kd.fi.cal.business.process.inner.Field> entryMap : entryMapping.entrySet()) {
                        costBillEntry.set(entryMap.getKey().getProperty(), billentry.get(entryMap.getValue().getTotalkey()));
                        //核算单分录不参与核算字段处理
                        if ("noupdatecalfields".equals(entryMap.getKey().getPropertyNotId().getName())) {
                            String srcNoUpdateCalFields = billentry.getString(entryMap.getValue().getTotalkey());
                            String noUpdateCalFields = NoUpdateCalFieldsHandle.getNoUpdateCalFieldsStr(srcNoUpdateCalFields, invBillKeyCalBillKeyMap);
                            costBillEntry.set("noupdatecalfields", noUpdateCalFields);
                        }
                    }
                    // Without a derived line path the id under the entity's first entry key is
                    // used as the source line id.
                    if (StringUtils.isEmpty(bizEntryKeyStr)) {
                        costBillEntry.set("bizbillentryid", billentry.get(bizbillentrykey + ".id"));
                    } else {
                        costBillEntry.set("bizbillentryid", billentry.get(bizEntryKeyStr));
                    }
                    //保存扩展字段
                    exFieldMap.put(calBill.getLong("id"), exFieldSet);
                }
            }
        }
        // After all rules, each bill type's map is checked for documents built by several rules;
        // those documents get the returned errors and lose any rule-filter error.
        for (Map.Entry<CalBillInfo,Map<String,DynamicObject>> mapEntry : calBillMap.entrySet()) {
            Map<String,DynamicObject> map = mapEntry.getValue();
            //校验指定核算单分录有没有多条规则生成的核算单，去除多生成的核算单
            Map<Long, SynBillErrInfo> billIdErrMap = new MulCalBillSyncRuleHelper().removeMulRuleCalBill(mulRuleBillIds,map,bizbillentityname);
            for (Long mulRuleBillId : billIdErrMap.keySet()) {
                unValidIdMap.remove(mulRuleBillId);
            }
            errMap.putAll(billIdErrMap);
            //获取业务单指向该核算单
            for (Map.Entry<String,DynamicObject> mapEntry1 : map.entrySet()) {
                String key = mapEntry1.getKey();
                long billId = Long.parseLong(key.split(",")[0]);
                // A document that still has a bill is treated as valid here even if some rule
                // filter failed for it.
                unValidIdMap.remove(billId);
                // 如果该核算单没有问题
                List<DynamicObject> billList = costBillMap.get(key);
                if (billList == null) {
                    billList = new ArrayList<>(16);
                    costBillMap.put(key,billList);
                }
                billList.add(mapEntry1.getValue());
            }
        }
        logger.info("SyncBizBill4AuditServiceProcess-结束保存核算单："+System.currentTimeMillis());
        // Documents that never got a bill keep their merged rule-filter messages as code "5"
        // errors.
        if (!unValidIdMap.isEmpty()) {
            for (Map.Entry<Long, String> entry : unValidIdMap.entrySet()) {
                errMap.put(entry.getKey(), new SynBillErrInfo("5",entry.getValue()));
                idSet.remove(entry.getKey());
            }
        }
        logger.info("SyncBizBill4AuditServiceProcess-结束创建核算单createCalBill："+(currtime - System.currentTimeMillis()));
        return costBillMap;
    }
    /**
     * 描述:初始化参数
     *
     * @param bizBill 业务单据
     */
    protected void init(DynamicObject bizBill) {
        // Order matters: the entity name is needed by the rule query, and getEntryKey reads the
        // rules just loaded. The bill-info cache is reset for each call.
        Long currtime = System.currentTimeMillis();
        //获取业务单据实体名
        logger.info("SyncBizBill4AuditServiceProcess-进入插件-"+bizBill.getString("billno")+":"+String.valueOf(System.currentTimeMillis()));
        bizbillentityname = bizBill.getDataEntityType().getName();
        //获取业务单据实体
        bizbillentitytype = EntityMetadataCache.getDataEntityType(bizbillentityname);
        rules = getCalBillRules();
        //业务单据分录key
        bizbillentrykey = getEntryKey(bizbillentityname);
        //核算单业务Map
        calbilltypemap = new HashMap<>();
        //业务实体编号
        bizEntityObject = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
                "id,number,name", new QFilter("number","=",bizbillentityname).toArray());
        logger.info("SyncBizBill4AuditServiceProcess-结束初始化方法init："+(currtime - System.currentTimeMillis()));
    }

    //根据单号获取核算单信息，缓存结构
    private CalBillInfo getCalBillInfo(String calBillNo) {
        // Creates and caches CalBillInfo per bill number so entry keys and types are built once
        // per number.
        CalBillInfo info = calbilltypemap.get(calBillNo);
        if (info == null) {
            info = new CalBillInfo(calBillNo);
            calbilltypemap.put(calBillNo,info);
        }
        return info;
    }

    /**
     * 描述:根据业务单据映射字段拼接查询字段
     *
     * @param bizFields
     * @return java.lang.String
     */
    private String getBizBillSelector(Collection<kd.fi.cal.business.process.inner.Field> bizFields){
        // Joins the total keys of the mapped fields with commas. For fields "billentry.material"
        // and "billno" with entry key "billentry" the result is
        // "id,billentry.id,billentry.material,billno"; "id," is not added for opening-balance
        // documents.
        StringBuilder bizSelectorsSb = new StringBuilder();
        for (kd.fi.cal.business.process.inner.Field bizField : bizFields) {
            bizSelectorsSb.append(bizField.getTotalkey()).append(',');
        }
        bizSelectorsSb.setLength(bizSelectorsSb.length() - 1);
        String fields = bizSelectorsSb.toString();
        if (!fields.contains(bizbillentrykey + ".id")) {
            fields = bizbillentrykey + ".id," + fields;
        }
        if (!"im_initbill".equals(bizbillentityname)) {
            fields = "id,"+ fields;
        }
        return fields;
    }
    /**
     * 描述: 根据规则获取核算单字段与业务单据字段的映射关系
     * <p>//key:核算单字段<br>
     * //value:业务单据字段
     * </p>
     * @param rule :
     * @param calBillNumber :
     * @return kd.fi.cal.business.process.inner.FieldMappingResult
     */
    private FieldMappingResult getFieldMapping( DynamicObject rule,String calBillNumber) {
        //保存核算单与业务单据字段映射
        FieldMappingResult result = new FieldMappingResult();
        //获取字段映射
        for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
            String bizFieldName = ruleEntry.getString("sourcefield");
            //未配置业务单据字段则跳过
            if (StringUtils.isEmpty(bizFieldName)) {
                continue;
            }
            String calFieldName = ruleEntry.getString("calfield");
            CalBillInfo calBillInfo = getCalBillInfo(calBillNumber);
            //获取核算单字段属性
            IDataEntityProperty calEntity = calBillInfo.getType().findProperty(calFieldName);
            //获取业务单据字段属性
            IDataEntityProperty bizEntity = bizbillentitytype.findProperty(bizFieldName.split("\\.")[0]);
            if (calEntity != null && bizEntity != null) {
                //获取核算单头或核算单entry,获取业务头或单据头
                IDataEntityType parentyCalEntity = calEntity.getParent(),parentBizEntity = bizEntity.getParent();
                if (parentyCalEntity instanceof LinkEntryType || parentBizEntity instanceof LinkEntryType) {
                    continue;
                }
                kd.fi.cal.business.process.inner.Field calField = null, bizField = null;

                if (parentyCalEntity instanceof EntryType) {
                    calField = new kd.fi.cal.business.process.inner.Field(calFieldName, true,calBillInfo.getEntrykey(),calEntity);
                } else {
                    calField = new kd.fi.cal.business.process.inner.Field(calFieldName, false,null,calEntity);
                }

                // A document field on a sub-entry gets the path "entryKey.subEntryName", one on
                // the entry gets the entry key, a header field none.
                if (parentBizEntity instanceof SubEntryType) {
                    bizField = new kd.fi.cal.business.process.inner.Field(bizFieldName, true,bizbillentrykey + "." + parentBizEntity.getName(),bizEntity);
                } else if (parentBizEntity instanceof EntryType) {
                    bizField = new kd.fi.cal.business.process.inner.Field(bizFieldName, true,bizbillentrykey,bizEntity);
                } else {
                    bizField = new kd.fi.cal.business.process.inner.Field(bizFieldName, false,null,bizEntity);
                }
                //判断bizField为货主字段，把bizField加入缓存
                if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".owner")) {
                    result.setOwnerField(bizField);
                }
                //核算组织
                if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".companyorg")) {
                    result.setCalOrgField(bizField);
                }
                //保存字段映射关系
                result.addMapping(calField, bizField);
            }
        }
        if (!result.hasOwnerField()) {
            String msg =String.format(ResManager.loadKDString("%1$s映射规则中缺少货主字段的配置。请到“财务云>存货核算>基础配置>核算单同步配置”菜单，补充配置货主字段信息。","SyncBizBill4AuditServiceProcess_5", "fi-cal-business", new Object[0]),calBillNumber);
            throw new KDBizException(msg);
        }
        return result;
    }
    /**
     * 描述:获取有效的分录
     *
     * @param rule
     * @param bizBillID :    业务单据id信息
     * @param selectors :    获取所需字段
     * @param bizEntryKey :  分录id字段
     * @return 业务单据id对应的有效分录
     */
    protected Map<Long,DynamicObjectCollection> getValidEntrys(DynamicObject rule,Object bizBillID,String selectors,String bizEntryKey) {
        // Queries the documents' lines that pass the rule filter, with status conditions turned
        // into always-true ones. A line id already seen for a document is not added again, so a
        // query that repeats lines yields each line once.
        logger.info("SyncBizBill4AuditServiceProcess-开始过滤符合条件的分录："+System.currentTimeMillis());
        QFilter[] qs;
        //解析单据的过滤条件
        String filter = rule.getString("filter_tag");
        if (StringUtils.isNotEmpty(filter)) {
            //解析json字符串
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(bizbillentitytype, filterCondition);
            filterBuilder.buildFilter();
            // The rule filter is applied together with the id list; without a filter only the id
            // list is used.
            QFilter qf = new QFilter("id", "in", bizBillID);
            QFilter ruleFilter = filterBuilder.getQFilter();
            skipStatusFilter(ruleFilter);
            qs = qf.and(ruleFilter).toArray();
        } else {
            qs = new QFilter[]{new QFilter("id", "in", bizBillID)};
        }
        DynamicObjectCollection bizBillColl = QueryServiceHelper.query(bizbillentityname, selectors, qs);
        Map<Long,DynamicObjectCollection> map = new HashMap<>();
        for (DynamicObject info : bizBillColl) {
            long id = info.getLong("id");
            DynamicObjectCollection coll = map.get(id);
            if (coll != null) {
                boolean isExist = false;
                for (DynamicObject dy : coll) {
                    // Lines are compared by the value under bizEntryKey, the line id path built in
                    // createCalBill.
                    long entryId = dy.getLong(bizEntryKey);
                    if (entryId == info.getLong(bizEntryKey)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    coll.add(info);
                }
            } else {
                coll = new DynamicObjectCollection();
                coll.add(info);
                map.put(id, coll);
            }
        }
        logger.info("SyncBizBill4AuditServiceProcess-结束过滤符合条件的分录："+System.currentTimeMillis());
        return map;
    }

    /**
     * 描述: 根据物料字段获取业务单据的分录key
     *
     * @param entityname :
     * @return java.lang.String
     */
    private String getEntryKey(String entityname) {
        // The entry key is the first entry holding the material field according to the loaded
        // rules, so rules must be loaded first.
        return SynBizBillHelper.getFirstEntryKeyByMatField(entityname, rules);
    }
    //获取单据满足条件的核算单生成规则
    private Collection<DynamicObject> getCalBillRules() {
        // Enabled rules whose source document number equals the audited entity name; null entries
        // from the load are dropped.
        QFilter filter = new QFilter("sourcebill.number","=",bizbillentityname);
        filter.and(new QFilter("enable","=","1"));
        DynamicObject [] billRules = BusinessDataServiceHelper.load("cal_calbillrule",CALRULEFIELDS,filter.toArray());
        Set<DynamicObject> billRuleSet = new HashSet<>(billRules.length);
        for (DynamicObject rull : billRules) {
            if (rull != null) {
                billRuleSet.add(rull);
            }
        }
        return billRuleSet;
    }
    /**
     * Supplies the record number for CostRecordBuilder: the bill number itself for a single bill,
     * else "number-seq" with seq counted from 1.
     */
    private static class CostRecordNoGenerator implements IBillNoGenerator{
        private String calNo;
        private boolean isSingle;
        private int seq;
        CostRecordNoGenerator(String calNo,boolean isSingle,int seq) {
            this.calNo = calNo;
            this.isSingle = isSingle;
            this.seq = seq;
        }
        @Override
        public String getNumber() {
            String number = null;
            if (isSingle) {
                number = calNo;
            } else {
                number = calNo + "-" +seq;
            }
            return number;
        }
    }

    /**
     * Single-document calls go straight to the base processor.
     */
    @Override
    public void doProcessor(Map map, DynamicObject dynamicObject) {
        super.doProcessor(map,dynamicObject);
    }

    /**
     * 描述:缓存物料版本维度中价格生效的核算维度Ids
     * @param calDimensionIds
     * @return java.util.Set<java.lang.Long>
     */
    private static Set<Long> cacheMatVerEffectPriceIds(Set<Long> calDimensionIds){
        Set<Long> matversionEffectPriceCalDimensionIds= new HashSet<>(16);
        QFilter calDimensionFilter = new QFilter("id","in",calDimensionIds);
        calDimensionFilter.and("caldimension","like","%mversion%");
        try(DataSet calDimensionDS = QueryServiceHelper.queryDataSet(ALGOKEY + ".cacheMatVersionEffectPriceCalDimensionIds",
                "cal_bd_caldimension","id",calDimensionFilter.toArray(),null);){
            for (Row row : calDimensionDS) {
                matversionEffectPriceCalDimensionIds.add(row.getLong("id"));
            }
        }
        return matversionEffectPriceCalDimensionIds;
    }

    /**
     * 描述:辅助属性影响价格的物料
     * @param materialIds
     * @return java.util.Set<java.lang.Long>
     */
    private static Set<Long> cacheAsstEffectPriceMatIds(Set<Long> materialIds){
        Set<Long> assistEffectPriceMaterialIds = new HashSet<>(16);
        QFilter qFilter = new QFilter("id","in",materialIds);
        qFilter.and("auxptyentry.isaffectprice", "=",true);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY + ".cacheAssistEffectPriceMaterialIds",
                "bd_material","id",qFilter.toArray(),null);){
            for (Row row : ds) {
                assistEffectPriceMaterialIds.add(row.getLong("id"));
            }
        }
        return assistEffectPriceMaterialIds;
    }

    /**
     * 在缓存中保存参与存货核算的库存事务和库存类型
     */
    private static void cacheInvSchemeAndInvTypeInfos(Set<Long> isCalInvSchemeIds, Set<Long> isCalInvTypeIds) {
        //满足核算单据要求的库存事务
        QFilter invSchemeFilter = new QFilter("isforwardamount","=",true);
        // Same query as the instance method, but fills the sets passed in; doProcessor passes the
        // instance sets.
        DynamicObjectCollection invSchemes = QueryServiceHelper.query("im_invscheme", "id", invSchemeFilter.toArray());
        for (DynamicObject dynamicObject : invSchemes) {
            isCalInvSchemeIds.add(dynamicObject.getLong("id"));
        }
        //满足核算单据要求的库存类型
        QFilter invTypeFilter = new QFilter("isforwardamount","=",true);
        DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "id", invTypeFilter.toArray());
        for (DynamicObject dynamicObject : invTypes) {
            isCalInvTypeIds.add(dynamicObject.getLong("id"));
        }
    }

    /**
     * 获取标准成本的取价日期：
     * 审核日期与业务日期为同一天时，取业务日期加审核时间的时分秒；否则取业务日期当天的结束时间
     * @param auditdate
     * @param bookdate
     * @return
     */
    public static java.util.Date getStandardCostDate(Date auditdate, Date bookdate) {
        // Returns auditdate unchanged when either date is null. On the same day the result is
        // bookdate's day with the audit time, so an audit at 14:30:05 gives that day at 14:30:05;
        // on another day the result is the end of bookdate's day, per the comment below at
        // 23:59:59.
        WriteLogHelper.writeInfoLog(logger, "CheckStdCostProcess-getStandardCostDate auditdate："+auditdate);
        WriteLogHelper.writeInfoLog(logger, "CheckStdCostProcess-getStandardCostDate bookdate1："+bookdate);
        if(null == auditdate || null == bookdate) {
            return auditdate;
        }
        if(DateUtils.isTheSameDay(auditdate,bookdate)) {
            //取业务日期当天的开始时间
            bookdate = DateUtils.getDayStartTime(bookdate);
            //时分秒都取审核日期的
            int hour = DateUtils.getIntByDate(auditdate, Calendar.HOUR_OF_DAY);
            int minute = DateUtils.getIntByDate(auditdate, Calendar.MINUTE);
            int second = DateUtils.getIntByDate(auditdate, Calendar.SECOND);

            // Only hours, minutes and seconds are set, so the rest comes from the day start of
            // bookdate.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bookdate);
            //按24小时制设置时分秒
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            bookdate = calendar.getTime();
        }
        else { //业务日期与审核日期不一致时，标准成本查询时间为业务日期的23:59:59
            bookdate = DateUtils.getDayEndTime(bookdate);
        }
        WriteLogHelper.writeInfoLog(logger, "CheckStdCostProcess-getStandardCostDate bookdate2："+bookdate);

        return bookdate;
    }

    /**
     * 描述:将规则过滤条件中的单据状态条件替换为恒真条件
     * @param ruleQFilter
     */
    private void skipStatusFilter(QFilter ruleQFilter) {
        // Turns every billstatus condition, at the top level and in the nests returned by
        // getNests(true), into the condition 1 = 1, so the rule filter no longer depends on
        // document status.
        String billStatusField="billstatus";
        if (ruleQFilter != null) {
            if (billStatusField.equals(ruleQFilter.getProperty())) {
                ruleQFilter.__setProperty("1");
                ruleQFilter.__setCP("=");
                ruleQFilter.__setValue(1);

            }
            final List<QFilter.QFilterNest> nests = ruleQFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter curFilter = nest.getFilter();
                if (billStatusField.equals(curFilter.getProperty())) {
                    curFilter.__setProperty("1");
                    curFilter.__setCP("=");
                    curFilter.__setValue(1);
                }
            }
        }
    }

    /**
     * 获取成本记录的查询字段
     *
     * @param hasCostDetail
     * @return
     */
    protected String getCostReorcdField(boolean hasCostDetail){
        // Builds a select list of every field of cal_costrecord, or of cal_costrecord_subentity
        // when the flag is set, plus account conversion settings, entry seq and the two sub-entry
        // ids.
        String costRecordEntity = "cal_costrecord";
        if(hasCostDetail){
            costRecordEntity ="cal_costrecord_subentity";
        }
        StringBuilder fields =  new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(costRecordEntity);
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String o : selectorsSet) {
            fields.append(o).append(',');
        }
        fields.append("costaccount.calpolicy.convertmode,");
        fields.append("entry.seq,");
        fields.append("costaccount.calpolicy.exratetable,");
        fields.append("entry.subentryentity.id,entry.subentryentityest.id");
        return fields.toString();
    }

    private String skipBillStatusFilter(String filter) {
        // Parses the rule's JSON filter, removes every row on billstatus and serializes it back,
        // so the checker in createCalBill ignores document status.
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);
        Iterator<SimpleFilterRow> filterItr = filterCondition.getFilterRow().iterator();
        while(filterItr.hasNext()) {
            SimpleFilterRow row = filterItr.next();
            if ("billstatus".equals(row.getFieldName())) {
                filterItr.remove();
            }
        }
        filter = SerializationUtils.toJsonString(filterCondition);
        return filter;
    }
}
