/*
 * Groups cost record rows into standard cost difference adjustment bills and writes them to the
 * database in one transaction. Rows are grouped by a key made from the configured head fields.
 * Callers must call setHeadKey first, then createHead, createEntry and createDetail for each row
 * in that order, because each step looks up what the step before it stored. Each sub-element adds
 * its amount to the matching difference slot of its entry and appends a detail to the entry's JSON
 * column. doWrite2Db drops bills with only zero differences, inserts the rest, updates balances
 * and, when asked and enabled, starts group difference bill creation.
 */
package kd.fi.cal.business.groupacct;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 核算-标准成本差异调整单分录&明细数据持有者<br/>
 */
public class StdOrderDiffHolder {
    // 成本调整明细json数据的字段索引
    private static final String[] indexStrs = {"id", "seq", "sub_material", "costelement", "costsubelement",
            "sub_currency", "sub_adjustamt", "ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r",
            "ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y", "sub_material_id",
            "costelement_id", "costsubelement_id", "sub_currency_id"};

    // 差异类型，顺序与分录、明细中的差异金额字段一致
    private static final String diffTypes = "G,H,K,P,Q,R,M,S,T,C,X,W,Y";

    /**
     * Written into each new head as its creation type; setCreateType must be called before
     * createHead for a different value to take effect.
     */
    private String createType = CostAdjustBilCreateTypeEnum.BILL_SYNC.getValue();

    /**
     * 按表头key存放的标准成本差异调整单信息
     */
    private Map<String, StdCostDiffBillModel> headKeyCostAdjInfo = new HashMap<>(16);

    /**
     * Row field names whose values, joined, form the grouping key; must be set through setHeadKey
     * before any row is processed.
     */
    private String[] headKeys;

    /**
     * Extension fields of the cost record sub-entity; their order fixes both the trailing entry
     * slots from index 59 and the extra insert columns, so the two always line up.
     */
    private List<EntityExInfo> entityExInfos;

    public StdOrderDiffHolder() {
        this.entityExInfos = new ExFieldHelper().getEntityExInfos("cal_costrecord_subentity");
    }

    /**
     * Creates and registers the head for the row's key only on first sight of that key; the return
     * value is the model present before the call, so it is null exactly when this call created the
     * head.
     */
    public StdCostDiffBillModel createHead(Row row) {
        String headKey = getHeadKey(row);
        // 头信息不存在时创建
        StdCostDiffBillModel diffBill = headKeyCostAdjInfo.get(headKey);
        if (diffBill == null) {
            //表头初始化值
            StdCostDiffBillModel adjBillModel = new StdCostDiffBillModel();
            headKeyCostAdjInfo.put(headKey, adjBillModel);
            // The 22 slots match the 22 placeholders of the head insert, in column order;
            // fcalstatus is fixed in the SQL and has no slot.
            Object[] head = new Object[22];
            adjBillModel.setHeaders(head);

            Object[] head_l = new Object[4];
            adjBillModel.setHeaders_l(head_l);

            // The same generated id serves as the head id, the localized row's fid, the entries'
            // fid and the suffix of the bill number, e.g. id 1001 gives bill number CBTZ1001.
            long costAdjustId = DBServiceHelper.genLongIds("t_cal_costadjustbill", 1)[0];

            head[0] = costAdjustId; //id
            head_l[0] = costAdjustId; //fid
            head_l[1] = DBServiceHelper.genStringIds("t_cal_costadjustbill_l", 1)[0]; //fpkid

            head[1] = getRowValue(row, "period"); //会计期间
            head[2] = getRowValue(row, "calorg"); //组织
            head[3] = getRowValue(row, "costaccount");//核算体系
            head[4] = "C";//单据状态
            head[5] = "";//来源单据类型
            // IN maps to A and OUT to B; any other value is stored as its string form unchanged.
            String bizType = String.valueOf(getRowValue(row, "calbilltype"));
            if ("IN".equals(bizType)) {
                bizType = "A";
            } else if ("OUT".equals(bizType)) {
                bizType = "B";
            }
            head[6] = bizType;//业务类型
            head[7] = getRowValue(row, "bookdate"); //业务日期
            head[8] = getRowValue(row, "bookdate"); //会计日期
            head[9] = getRowValue(row, "billtype"); //单据类型
            String calbilltype = (String) getRowValue(row, "calbilltype");
            // The counterparty type and the counterparty value both follow the same IN test: IN
            // takes the supplier, every other value takes the customer.
            if ("IN".equals(calbilltype)) {
                head[10] = "bd_supplier";
            } else {
                head[10] = "bd_customer";
            }
            head[11] = createType;//创建方式
            head[12] = getRowValue(row, "currency"); //币别
            head[13] = getRowValue(row, "adminorg"); //行政组织
            if ("IN".equals(getRowValue(row, "calbilltype"))) {
                head[14] = getRowValue(row, "supplier");
            } else {
                head[14] = getRowValue(row, "customer");
            }

            head_l[2] = ResManager.getLanguage();  //系统多语言id
            head_l[3] = "";  //备注

            head[15] = "CBTZ" + costAdjustId; //单据编号
            // Creator, modifier and auditor share the current user and one timestamp, so the bill
            // is stored already audited, matching status C.
            Long userId = RequestContext.get().getCurrUserId();
            Date date = TimeServiceHelper.now();
            head[16] = userId; //创建人
            head[17] = date; //创建时间
            head[18] = userId; //修改人
            head[19] = date; //修改时间
            head[20] = userId; //审核人
            head[21] = date; //审核日期
        }
        return diffBill;
    }

    public void setHeadKey(String[] headKeys) {
        this.headKeys = headKeys;
    }

    /**
     * Adds at most one entry per cost record entry id within the row's bill; a repeated id returns
     * at once so later sub-elements reuse the first entry. The row's head must already exist,
     * otherwise the bill lookup gives null and reading its entries fails.
     */
    public void createEntry(Row row) {
        String headerKey = getHeadKey(row);
        StdCostDiffBillModel costAdjustBillModel = this.headKeyCostAdjInfo.get(headerKey);
        // 成本记录分录id
        String entryKey = String.valueOf(getRowValue(row, "costrecordentryid"));
        Object[] entry = costAdjustBillModel.getEntrys().get(entryKey);
        if (entry != null) {
            // 已经创建好的则直接添加明细即可
            return;
        } else {
            // 未创建则新建分录
            int fixFieldSize = 59;
            // Slots 0 to 58 are the fixed columns; 22 to 35 are left empty here and filled by
            // createDetail, and 52 holds the detail JSON built there.
            entry = new Object[fixFieldSize + this.entityExInfos.size()];
            costAdjustBillModel.getEntrys().put(entryKey, entry);

            long costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", 1)[0]; //分录id
            if (costAdjustBillModel != null) {
                entry[0] = costAdjustBillModel.getHeaders()[0]; //fid
                entry[1] = costAdjustEntryId;
                entry[2] = costAdjustBillModel.getEntrySeq();  //seq
                // The entry keeps the sequence number before the increment, so the first entry of
                // a bill gets 1 and the next gets 2.
                costAdjustBillModel.setEntrySeq(costAdjustBillModel.getEntrySeq() + 1);
                entry[3] = getRowValue(row, "storageorgunit"); //storageorgunit

                entry[4] = getRowValue(row, "material"); //物料
                entry[5] = getRowValue(row, "mversion"); //物料版本
                entry[6] = getRowValue(row, "assist"); //辅助属性
                entry[7] = getRowValue(row, "lot"); //批号
                entry[8] = getRowValue(row, "baseunitid"); //基本单位
                entry[9] = getRowValue(row, "warehouse"); //仓库
                entry[10] = getRowValue(row, "location"); //库位
                entry[11] = getRowValue(row, "invtype"); //库存类型
                entry[12] = getRowValue(row, "billtype"); //单据类型
                entry[13] = getRowValue(row, "invstatus"); //库存状态
                entry[14] = getRowValue(row, "ownertype"); //货主类型
                entry[15] = getRowValue(row, "owner"); //货主
                entry[16] = getRowValue(row, "project"); //项目
                entry[17] = getRowValue(row, "tracknumber"); //跟踪号
                entry[18] = getRowValue(row, "configuredcode"); //配置码
                entry[19] = getRowValue(row, "calrange"); //核算范围
                entry[20] = getRowValue(row, "caldimension"); //核算维度
                entry[21] = getRowValue(row, "accounttype"); //账簿类型

                entry[36] = getRowValue(row, "costrecordid"); //成本记录表ID
                entry[37] = getRowValue(row, "costrecordentryid"); //成本记录表分录ID
                entry[38] = getRowValue(row, "costrecordbillno"); //成本记录表单号
                entry[39] = "cal_costrecord_subentity"; //实体标识
                entry[40] = getRowValue(row, "costrecordseq"); //成本记录表行号
                entry[41] = getRowValue(row, "bookdate"); //单据日期
                entry[42] = getRowValue(row, "auditdate"); //审核日期
                // Source bill fields are filled with placeholder zero or blank values because
                // these bills are built from cost records rather than source bills.
                entry[43] = 0L; //来源单据ID
                entry[44] = " "; //来源单据编号
                entry[45] = 0L; //来源单据行ID
                entry[46] = 0; //来源单据行号
                entry[47] = " "; //来源单据实体标识

                entry[48] = getRowValue(row, "biztype"); //业务类型
                entry[49] = getRowValue(row, "transtype"); //交易类型
                entry[50] = getRowValue(row, "queuetype"); //排队类型
                entry[51] = getRowValue(row, "signnum"); //单据标识号

                entry[53] = getRowValue(row, "ecostcenter"); //电商成本中心
                entry[54] = getRowValue(row, "productline"); //产品线
                entry[55] = getRowValue(row, "noupdatecalfields"); //禁止更新核算维度字段集合

                entry[56] = getRowValue(row, "stocktype"); //成本库存类型
                entry[57] = getRowValue(row, "invscheme"); //成本库存方案

                entry[58] = getRowValue(row, "wbs"); //WBS

                // Extension values are read by property name in the same order their database
                // fields are appended to the insert.
                for (int i = 0; i < this.entityExInfos.size(); i++) {
                    entry[fixFieldSize + i] = getRowValue(row, this.entityExInfos.get(i).getPropertyName());
                }
            }
        }
    }

    /**
     * Merges one sub-element difference into the row's entry and appends a detail for it.
     * Sub-elements of rows whose entry was never created are skipped. Each call sets exactly one
     * of the 13 difference slots, chosen by the sub-element's diff type, and adds it to any
     * earlier amounts.
     */
    public void createDetail(Row row, SubEleInfo subEleInfo) {
        String headerKey = getHeadKey(row);
        StdCostDiffBillModel currStdCostDiffBillModel = headKeyCostAdjInfo.get(headerKey);

        // 记录是否存在差异金额不为0的子要素
        Boolean hasSubEleNotZero = currStdCostDiffBillModel.getHasSubEleNotZero();
        // Only checked while the flag is still false, so a later zero amount cannot clear an
        // earlier non-zero one.
        if (!hasSubEleNotZero) {
            boolean curDiffIsNotZero = subEleInfo.getDiffAmt().compareTo(BigDecimal.ZERO) != 0;
            currStdCostDiffBillModel.setHasSubEleNotZero(curDiffIsNotZero);
        }

        // 先判断分录是否存在
        String entryKey = String.valueOf(getRowValue(row, "costrecordentryid"));
        Object[] entry = currStdCostDiffBillModel.getEntrys().get(entryKey);
        long detailId = DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0];
        Object[] detail = new Object[24];
        if (entry == null) {
            // 分录不存在则忽略该子要素
            return;
        }
        // 按差异类型累加分录调整金额
        BigDecimal entryTotalDiff = BigDecimal.ZERO;
        String billDiffType = subEleInfo.getDiffType();
        Long eleId = subEleInfo.getCostEleMent();
        Long subEleId = subEleInfo.getCostSubEleMent();
        int entryIndex = 1;
        // The entry slot for a type is 22 plus its position in diffTypes: type K is third, so an
        // amount of 10 is added to slot 25 while the other twelve slots only keep their prior
        // values.
        for (String diffType : diffTypes.split(",")) {
            BigDecimal currAdjAmt = BigDecimal.ZERO;
            if (diffType.equals(billDiffType)) {
                currAdjAmt = subEleInfo.getDiffAmt();
            }
            // 叠加分录原有调整金额
            BigDecimal oldAdjAmt = (BigDecimal) entry[22 + entryIndex];
            oldAdjAmt = oldAdjAmt == null ? BigDecimal.ZERO : oldAdjAmt;
            currAdjAmt = currAdjAmt.add(oldAdjAmt);
            entry[22 + entryIndex++] = currAdjAmt;
            // 累计调整金额
            entryTotalDiff = entryTotalDiff.add(currAdjAmt);
        }
        // Recomputed as the sum of the accumulated type slots, so it always equals the total of
        // every detail added to this entry; after details of 10 on K and 5 on G it is 15.
        entry[22] = entryTotalDiff; // 调整金额

        detail[0] = detailId; //id
        if (currStdCostDiffBillModel != null) {
            // 分录明细行号
            Map<String, Integer> detailSeqs = currStdCostDiffBillModel.getDetailSeqs();
            // Detail numbers count up per entry, not per bill: the first detail of an entry gets 1
            // and each later one the stored value plus one.
            if (detailSeqs == null || currStdCostDiffBillModel.getDetailSeqs().get(entryKey) == null) {
                detail[1] = 1; //明细行号
                currStdCostDiffBillModel.getDetailSeqs().put(entryKey, 1);
            } else {
                Integer currSeq = currStdCostDiffBillModel.getDetailSeqs().get(entryKey);
                detail[1] = currSeq + 1; //明细行号
                currStdCostDiffBillModel.getDetailSeqs().put(entryKey, currSeq + 1);
            }
            detail[2] = getRowValue(row, "material"); //成本物料
            detail[3] = eleId; //成本要素
            detail[4] = subEleId; //成本子要素

            detail[5] = getRowValue(row, "currency"); //币别

            int index = 1;
            BigDecimal totalDiff = BigDecimal.ZERO;
            // 按差异类型设置明细调整金额
            for (String diffType : diffTypes.split(",")) {
                BigDecimal currAdjAmt = BigDecimal.ZERO;
                if (diffType.equals(billDiffType)) {
                    currAdjAmt = subEleInfo.getDiffAmt();
                }
                detail[6 + index++] = currAdjAmt;
                totalDiff = totalDiff.add(currAdjAmt);
            }
            detail[6] = totalDiff;//调整金额
            // Slots 20 to 23 repeat material, element, sub-element and currency so that all 24
            // slots line up with the names in indexStrs.
            detail[20] = getRowValue(row, "material"); //物料
            detail[21] = eleId; //成本要素
            detail[22] = subEleId; //成本子要素
            detail[23] = getRowValue(row, "currency"); //币别
            // The entry's JSON column grows by one detail array per call.
            entry[52] = dealJsonData(entry[52], detail);//成本调整明细
        }
    }

    /**
     * Joins the configured field values with a trailing comma each, e.g. period 5 and org 100 give
     * "5,100,"; a null value is appended as the text null.
     */
    public String getHeadKey(Row row) {
        StringBuilder headValueSB = new StringBuilder();
        for (String headKey : this.headKeys) {
            headValueSB.append(row.get(headKey)).append(",");
        }
        String headKey = headValueSB.toString();
        return headKey;
    }

    private Object getRowValue(Row row, String field) {
        Object value = row.get(field);
        return value;
    }


    /**
     * The first detail creates an object with a data array holding that detail and an index array
     * naming its slots; each later detail parses the stored text, appends to data and serializes
     * it again, so the cost grows with the entry's detail count.
     */
    private Object dealJsonData(Object val, Object[] detailVals) {// 解析
        if (val == null) {//自定义json数据
            JSONObject valJson = new JSONObject();
            JSONArray datas = new JSONArray();
            datas.add(detailVals);
            valJson.put("data", datas);
            valJson.put("index", JSON.toJSON(indexStrs));
            val = valJson.toJSONString();
        } else {
            JSONObject vaJson = JSON.parseObject(val.toString());
            JSONArray data = vaJson.getJSONArray("data");
            data.add(detailVals);
            val = vaJson.toString();
        }
        return val;
    }

    public String getCreateType() {
        return this.createType;
    }

    /**
     * Saves without triggering group difference bill creation.
     */
    public void write2Db() {
        doWrite2Db(false);
    }

    /**
     * Removes from the holder itself every bill without a non-zero sub-element, so the removal
     * also shows through getHeadKeyCostAdjInfo. Nothing is written when no bill is left. All
     * database work runs in a new transaction that is rolled back and rethrown on any error, so
     * inserts and the balance update succeed or fail together.
     */
    public void doWrite2Db(boolean needGroupDiffBill) {
        // 去掉子要素差异金额全为0的调整单
        Iterator<Map.Entry<String, StdCostDiffBillModel>> iterator = this.headKeyCostAdjInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, StdCostDiffBillModel> next = iterator.next();
            if (!next.getValue().getHasSubEleNotZero()) {
                iterator.remove();
            }
        }
        if (this.headKeyCostAdjInfo.values().isEmpty()) {
            // 如果调整记录为空，直接返回
            return;
        }
        OperateOption operateOption = OperateOption.create();
        // The balance update operation receives creation type W through this option.
        operateOption.setVariableValue("createtype", "W");
        Collection<StdCostDiffBillModel> adjInfos = this.headKeyCostAdjInfo.values();
        Set<Long> adjIds = new HashSet<>(16);
        for (StdCostDiffBillModel adjInfo : adjInfos) {
            // Head slot 0 holds the generated bill id; these ids drive both the balance update and
            // the group bill request.
            adjIds.add((Long) adjInfo.getHeaders()[0]);
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 1、生成调整单
                saveStdCostDiffBillToDB(this.headKeyCostAdjInfo.values());
                // 2、更新余额
                OperationServiceHelper.executeOperate("updatebal", "cal_stdcostdiffbill", adjIds.toArray(), operateOption);
                // 3、集团差异生单
                if (needGroupDiffBill) {
                    // Group bills are only requested when the caller asks for them and the
                    // isgroupdiffbill parameter is on.
                    boolean isGroupDiffBill = CalDbParamServiceHelper.getBoolean("isgroupdiffbill");
                    if (isGroupDiffBill) {
                        Map<String, Set<Long>> diffBillEntryIdMap = new HashMap<>(16);
                        diffBillEntryIdMap.put("diffbillid", adjIds);
                        DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupDiffBillService", "createDiffGroupBill", new Object[]{diffBillEntryIdMap});
                    }
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Builds three batch inserts for heads, localized heads and entries, and runs them against the
     * cal route inside the current transaction. Bill status fields fcalstatus, fentrystatus and
     * fecalstatus are fixed in the SQL, which is why the value arrays carry no slot for them.
     */
    private void saveStdCostDiffBillToDB(Collection<StdCostDiffBillModel> headKeyCostAdjInfos) {
        StringBuilder headInsertSql = new StringBuilder();
        headInsertSql.append("insert into t_cal_stdcostdiff(");
        headInsertSql.append("FID,fperiodid,forgid,fcostaccount,fbillstatus,");
        headInsertSql.append("fbillsrctype,fbiztype,fbizdate,fbookdate,fsrcbilltypeid,");
        headInsertSql.append("fcstypeid,fcreatetype,fcurrencyid,fadminorgid,");
        headInsertSql.append("fcustsupplierid,fbillno,fcreatorid,fcreatetime,fmodifierid,");
        headInsertSql.append("fmodifytime,fauditorid,fauditdate,fcalstatus)");
        headInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A')");

        StringBuilder headInsertSql_l = new StringBuilder();
        headInsertSql_l.append("insert into t_cal_stdcostdiff_l(");
        headInsertSql_l.append("FID,FPKID,FLOCALEID,FREMARK)");
        headInsertSql_l.append("values(?,?,?,?)");

        StringBuilder entryInsertSql = new StringBuilder();
        entryInsertSql.append("insert into t_cal_stdcostdiffentry(");
        entryInsertSql.append("fid,fentryid,fseq,fstorageorgunitid,fmaterialid,");
        entryInsertSql.append("fmversionid,fauxpropertyid,flot,fbaseunitid,fwarehsouseid,");
        entryInsertSql.append("flocationid,finvtypeid,finvbilltype,finvstatusid,fownertype,");
        entryInsertSql.append("fownerid,fprojectid,ftracknumberid,fconfiguredcodeid,fcalrangeid,");
        entryInsertSql.append("fcaldimensionid,faccounttype,fadjustamt,FDiff_G,FDiff_H,");
        entryInsertSql.append("FDiff_K,FDiff_P,FDiff_Q,FDiff_R,FDiff_M,");
        entryInsertSql.append("FDiff_S,FDiff_T,FDiff_C,FDiff_X,FDiff_W,");
        entryInsertSql.append("FDiff_Y,finvbillid,finvbillentryid,finvbillnum,finvbizentityobject,");
        entryInsertSql.append("finventryseq,finvbizdate,finvauditdate,fsrcbillid,fsrcbillnum,");
        entryInsertSql.append("fsrcbillentryid,fsrcentryseq,fsrcbizentityobject,finvbiztypeid,ftranstype,");
        entryInsertSql.append("fqueuetype,fsignnum,fsubentryentity,fentrystatus,fecalstatus,");
        entryInsertSql.append("fecostcenterid,fproductlineid,fnoupdatecalfields,fstocktypeid,finvschemeid,fwbsid");

        for (int index = 0; index < this.entityExInfos.size(); index++) {
            entryInsertSql.append(",").append(this.entityExInfos.get(index).getDbField());
        }
        entryInsertSql.append(")");

        // Fifty-three placeholders, then the two fixed status values, then six more make 59
        // positions, one per fixed entry slot; one further placeholder is added per extension
        // field.
        entryInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,'C','A',?,?,?,?,?,?");
        for (int index = 0; index < this.entityExInfos.size(); index++) {
            entryInsertSql.append(",?");
        }
        entryInsertSql.append(")");
        DBRoute route = new DBRoute("cal");
        List<Object[]> heads = new ArrayList<>(16);
        List<Object[]> heads_l = new ArrayList<>(16);
        List<Object[]> entrys = new ArrayList<>(16);
        // Entries from all bills go into one batch; each entry keeps its own bill id in slot 0.
        for (StdCostDiffBillModel stdCostDiffBillModel : headKeyCostAdjInfos) {
            heads.add(stdCostDiffBillModel.getHeaders());
            heads_l.add(stdCostDiffBillModel.getHeaders_l());
            entrys.addAll((stdCostDiffBillModel.getEntrys().values()));
        }
        try (TXHandle handler = TX.required()) {
            DB.executeBatch(route, headInsertSql.toString(), heads);
            DB.executeBatch(route, headInsertSql_l.toString(), heads_l);
            DB.executeBatch(route, entryInsertSql.toString(), entrys);
        } catch (Throwable e) {
            throw e;
        }
    }

    public Map<String, StdCostDiffBillModel> getHeadKeyCostAdjInfo() {
        return this.headKeyCostAdjInfo;
    }

    public void setCreateType(String createType) {
        this.createType = createType;
    }

}
