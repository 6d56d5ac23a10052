/*
 * Compares the material cost on purchase-inbound cost records with the material cost that enabled
 * inbound costing rules would take from the source purchase inbound bills, and reports each entry
 * where the two differ. The base check queries cal_costrecord rows limited by addDataCheckFilter.
 * collectExceptionObj gathers their source bill ids, getPurInBillDS rebuilds the rule-driven costs
 * from im_purinbill, and the two sides are inner-joined on the source entry id. getAllFieldPath
 * and getFieldPath turn a rule's source field into an entry-qualified path for those queries.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.helper.CalHugeInQueryHelper;
import kd.fi.cal.common.constant.DataCheckConstant;
import kd.fi.cal.common.enums.BosEntityObjEnum;

/**
 * @description: 未核销的采购入库单核算成本记录材料成本与采购入库单按核算规则取得的材料成本差异校验
 **/
public class PurInUnwriteOffCheckPlugin extends DataEntityDataCheck{
    @Override
    protected String getDataEntityType() {
        return "cal_costrecord";
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        // The copy is iterated to collect source bill ids, which leaves the original dataset
        // available for the join below.
        DataSet dataSetCopy = dataSet.copy();
        Set<Long> bizBillids = new HashSet<>();
        for (Row row : dataSetCopy) {
            bizBillids.add(row.getLong("bizbillid"));
        }
        DataSet calInDataSet = getPurInBillDS(bizBillids);
        // Entries with no rule-derived row drop out of the inner join, so only entries present on
        // both sides with unequal costs pass the where clause.
        dataSet = dataSet.join(calInDataSet, JoinType.INNER).on("bizbillentryid", "calinbizbillentryid")
                .select(this.getExceptionSelectedFields().split(","), new String[]{"calinmaterialcost"}).finish()
                .where("materialcost <> calinmaterialcost");
        List<ExceptionObj> exceptionObjs = new LinkedList<>();
        for (Row row : dataSet) {
            ExceptionObj exceptionObj = new ExceptionObj(row.getLong("entryid"), getDataEntityType());
            // stripTrailingZeros with toPlainString prints 12.500 as "12.5" and 100.00 as "100"
            // rather than "1E+2".
            String msg = String.format(ResManager.loadKDString("未核销的采购入库单核算成本记录材料成本“%1$s”入库核算单材料成本“%2$s”。",
                            "PurInUnwriteOffCheckPlugin_2","fi-cal-business",
                            new Object[0]),
                    row.getBigDecimal("materialcost").stripTrailingZeros().toPlainString(),
                    row.getBigDecimal("calinmaterialcost").stripTrailingZeros().toPlainString());
            // Cost account, bill number and material number each follow their label constant and
            // are joined by the separator, with the message at the end.
            exceptionObj.setDescription(DataCheckConstant.COSTACCOUNT + row.getString("costaccountnumber")
                    + DataCheckConstant.SEPERATOR + DataCheckConstant.BILLNO + row.getString("billno")
                    + DataCheckConstant.SEPERATOR + DataCheckConstant.MATERIAL_NAME + row.getString("materialnum")
                    + DataCheckConstant.SEPERATOR + msg);
            exceptionObjs.add(exceptionObj);
        }
        return exceptionObjs;
    }

    private DataSet getPurInBillDS(Set<Long> bizBillids) {
        // 取数。
        // 1、先拿出启用的“采购入库单”至“入库核算单”核算单据规则，并获取对应的字段映射关系、过滤条件
        QFilter billTypesf = new QFilter("sourcebill.number", QCP.equals, "im_purinbill");
        QFilter mainFieldsf = new QFilter("fieldmap.calfield", QCP.in, new String[]{"materialcost"});
        QFilter enablef = new QFilter("enable", QCP.equals, true);
        QFilter calbilltype = new QFilter("calbill", QCP.equals, "cal_incalbill");
        Map<Long, String> ruleid2FilterMap = new HashMap<>(4);
        Map<Long, Set<String>> selectMap = new HashMap<>(4);
        try (DataSet billRuleDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
                "id,filter_tag,sourcebill.number as srcbillnum,fieldmap.calfield as calfield,fieldmap.sourcefield as sourcefield",
                new QFilter[]{billTypesf, mainFieldsf, enablef, calbilltype}, null)) {
            for (Row row : billRuleDs) {
                // 核算字段英文标识
                Long id = row.getLong("id");
                String calField = row.getString("calfield");
                String sourcefield = row.getString("sourcefield");
                String filter = row.getString("filter_tag");
                // getAllFieldPath为源单字段补上所在分录的路径前缀
                String fieldPath = this.getAllFieldPath("im_purinbill", sourcefield);
                Set<String> selects = selectMap.computeIfAbsent(id, k -> new HashSet<>(16));
                // Each select reads like "billentry.somefield as materialcost", so every rule's
                // query yields a column named materialcost whatever its source field is.
                selects.add(fieldPath + " as " + calField);
                ruleid2FilterMap.put(id, filter);
            }
        }

        // 2、根据核算规则，从原始单据获取对应的字段信息
        // CalHugeInQueryHelper用于分批查询
        List<Input> inputs = new ArrayList<>(4);
        for (Map.Entry<Long, Set<String>> id2Selects : selectMap.entrySet()) {
            Set<String> selects = id2Selects.getValue();
            Long ruleid = id2Selects.getKey();
            String filter = ruleid2FilterMap.get(ruleid);
            // Without a stored filter the rule keeps every bill in the id set.
            QFilter setFilter = QFilter.of("1=1");
            if (StringUtils.isNotEmpty(filter)) {
                // The stored filter is FilterCondition JSON, built against im_purinbill metadata
                // into a QFilter.
                FilterCondition filterCondition =
                        (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);
                FilterBuilder filterBuilder =
                        new FilterBuilder(EntityMetadataCache.getDataEntityType("im_purinbill"), filterCondition);
                filterBuilder.buildFilter();
                setFilter = filterBuilder.getQFilter();
            }
            QFilter bizFilter = new QFilter("id", QCP.in, bizBillids);
            // The helper splits the id IN condition into batches, giving several inputs per rule;
            // the inputs of all rules are concatenated into one dataset.
            List<Input> inputBatchs =
                    new CalHugeInQueryHelper().splitInputByInFilter(this.getClass().getName(), "im_purinbill",
                            "id as bizbillid,"
                                    + "billentry.id as bizbillentryid,"
                                    + String.join(",", selects),
                            new QFilter[]{setFilter}, bizFilter);
            inputs.addAll(inputBatchs);
        }
        // With no matching rule, an empty dataset with the same three column names is returned, so
        // the join still has its columns and yields no rows.
        if(inputs.isEmpty()){
            //无可用的核算规则时返回空数据集
            RowMeta rowMeta=ORM.create().createRowMeta("cal_incalbill",
                    "bizbillid,entry.bizbillentryid as calinbizbillentryid,entry.materialcost as calinmaterialcost");
            DataSet ds = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
            return ds;
        }
        DataSet ds = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        return ds.select("bizbillid,bizbillentryid as calinbizbillentryid,materialcost as calinmaterialcost");

    }

    /**
     * 获取字段的全路径
     */
    private String getAllFieldPath(String billEntityNum, String calField) {
        // The source field must be in im_purinbill's field map; its parent type is where the path
        // climb starts.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntityNum);
        Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
        IDataEntityProperty property = billAllFields.get(calField);
        IDataEntityType parentProp = property.getParent();
        return getFieldPath(calField, parentProp);
    }

    /**
     * 拼接字段全路径
     * @param field 该字段在直属的上一层分录中的名称
     * @param parentProp 字段所属的实体类型
     * @return 逐层加上分录名前缀后的字段路径
     */

    private String getFieldPath(String field, IDataEntityType parentProp) {
        // Each entry level prepends its name and the climb moves up, stopping at the first
        // non-entry type. A field in billentry becomes billentry.field; a field in a subentry of
        // billentry gets both names, outermost first.
        if (parentProp instanceof EntryType) {
            field = parentProp.getName() + "." + field;
            return getFieldPath(field, parentProp.getParent());
        } else {
            return field;
        }
    }

    @Override
    protected Set<String> getSelectedFields() {
        // The aliases here (costaccountnumber, entryid, materialnum, materialcost, bizbillentryid)
        // are the names the join and the description rely on.
        String selectedFields = "id,billnumber,bizbillid,costaccount.number as costaccountnumber,billno,entry.id as entryid,entry.material as material,entry.material.number as materialnum,entry.material.name as materialname,entry.materialcost as materialcost,entry.bizbillentryid as bizbillentryid";
        return new HashSet<>(Arrays.asList(selectedFields.split(",")));
    }

    private String getCalInSelectedFields() {
        return "bizbillno,entry.material as calinmaterial,entry.material.number as calinmaterialnum,entry.materialcost as calinmaterialcost,entry.bizbillentryid as calinbizbillentryid";
    }

    /**
     * Must list only aliases made by getSelectedFields, since these are the left-side columns the
     * join keeps.
     */
    private String getExceptionSelectedFields() {
        return "id,billno,costaccountnumber,entryid,material,materialnum,materialcost";
    }



    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        // Limits records to purchase inbound bills whose two split flags are the char '0'; this
        // filter goes in before the base filters.
        QFilter qFilter=new QFilter("bizentityobject", QCP.equals, BosEntityObjEnum.IM_PURINBILL.getValue());
        qFilter.and("issplit",QCP.equals,'0');
        qFilter.and("issplitcreate",QCP.equals,'0');
        fList.add(qFilter);
        super.addDataCheckFilter(fList);
    }
}
