/*
 * Base flow for checks that query one entity. collectExceptionObj(param) builds the range filters,
 * lets the subclass add its own, queries the subclass's field list and passes the data set to the
 * abstract collectExceptionObj(DataSet, param). The list form repeats this for each range and
 * joins the results. A dimension filter is added only when the entity has that property, and entry
 * fields are prefixed with their entry names, so one range works across entities of different
 * shapes.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.helper.DiffAllocationCheckHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 按实体取数的检查项：按检查范围与检查条件查询 getDataEntityType() 的 getSelectedFields()，
 * 再由子类从结果集中找出异常对象
 */
public abstract class DataEntityDataCheck extends AbstractDataCheckPlugin {

    /**
     * The entity the range filters are built on. It is loaded from getDataEntityType() on first use
     * unless a subclass assigns it before calling analyseBizRangeFilter.
     */
    protected MainEntityType entityType;

    /**
     * The entity number, used both for the metadata lookup and for the query.
     */
    protected abstract String getDataEntityType();

    /**
     * The fields are joined with commas into the select list. String.join throws on a null set, so
     * a subclass returning null must override collectExceptionObj(param).
     */
    protected abstract Set<String> getSelectedFields();

    public abstract List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param);

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        List<QFilter> fList = analyseBizRangeFilter(param);
        // The order matters: analyseBizRangeFilter sets entityType, which subclass filters may
        // need.
        addDataCheckFilter(fList);
        // The class name serves as the algo key of the data set, and no sort order is applied.
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), getDataEntityType(),
                String.join(",", getSelectedFields()), fList.toArray(new QFilter[0]), null);
        return collectExceptionObj(dataSet, param);
    }

    /**
     * 逐个检查范围执行检查并汇总异常对象
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> params) {
        List<ExceptionObj> result = new ArrayList<>(16);
        for (DataCheckParam param : params) {
            List<ExceptionObj> objs = collectExceptionObj(param);
            // A range that returns null is skipped, so the total is an empty list, never null.
            if (objs != null) {
                result.addAll(objs);
            }
        }
        return result;
    }

    /**
     * 检查项自身的过滤条件
     */
    protected void addDataCheckFilter(List<QFilter> fList) {
    }

    /**
     * 检查范围过滤条件：成本账簿、组织、物料等维度和记账日期，只加实体上有的字段
     */
    protected List<QFilter> analyseBizRangeFilter(DataCheckParam param) {
        // The metadata is loaded once and reused for later ranges on the same instance.
        if (entityType == null) {
            entityType = MetadataServiceHelper.getDataEntityType(getDataEntityType());
        }
        List<QFilter> fList = new ArrayList<>(16);
        QFilter accountFilter = analyseCostAccountFilter(param);
        if (accountFilter != null) {
            fList.add(accountFilter);
        }
        addFilter(fList, "calorg", param.getCalorg());
        addFilter(fList, "storageorgunit", param.getStorageOrgUnit());
        // When all materials are selected, no material filter is added, even if a material set is
        // present.
        if (!param.isAllMaterial()) {
            addFilter(fList, "material", param.getMaterial());
        }
        addFilter(fList, "warehouse", param.getWarehouse());
        addFilter(fList, "location", param.getLocation());
        addFilter(fList, "invtype", param.getInvtype());
        addFilter(fList, "invstatus", param.getInvstatus());
        addFilter(fList, "project", param.getProject());
        addFilter(fList, "mversion", param.getMversion());
        Long calRangeId = param.getCalRangeId();
        // A null or non-positive range id adds no filter.
        if (calRangeId != null && calRangeId > 0) {
            addFilter(fList, "calrange", "=", calRangeId);
        }
        // Both dates are inclusive bounds, and either may be missing, which leaves that side of
        // the range open.
        if (param.getStartDate() != null) {
            addFilter(fList, "bookdate", ">=", param.getStartDate());
        }
        if (param.getEndDate() != null) {
            addFilter(fList, "bookdate", "<=", param.getEndDate());
        }
        return fList;
    }

    /**
     * 成本账簿过滤条件；未指定成本账簿时取所有有效成本账簿，实体无成本账簿字段时为null
     */
    protected QFilter analyseCostAccountFilter(DataCheckParam param) {
        IDataEntityProperty accountProperty = entityType.findProperty("costaccount");
        if (accountProperty == null) {
            return null;
        }
        Set<Long> costaccount = param.getCostAccount();
        // An unspecified cost account means every valid cost account is used, rather than no
        // filter on it.
        if (costaccount == null || costaccount.isEmpty()) {
            costaccount = getAllValidCostAccount();
        }
        return new QFilter(analyseFieldName(accountProperty), "in", costaccount);
    }

    private void addFilter(List<QFilter> fList, String field, Set<Long> ids) {
        // A null or empty set adds nothing, so that dimension is not restricted.
        if (ids != null && !ids.isEmpty()) {
            addFilter(fList, field, "in", ids);
        }
    }

    private void addFilter(List<QFilter> fList, String field, String cp, Object value) {
        IDataEntityProperty property = entityType.findProperty(field);
        if (property != null) {
            fList.add(new QFilter(analyseFieldName(property), cp, value));
        }
    }

    protected Set<Long> getAllValidCostAccount() {
        return DiffAllocationCheckHelper.getAllValidCostAccount();
    }

    /**
     * 字段全路径：分录字段逐层加上分录名前缀，如 entry.material
     */
    protected String analyseFieldName(IDataEntityProperty property) {
        String name = property.getName();
        IDataEntityType parent = property.getParent();
        // The loop stops at the first parent that is not an entry, so header fields keep their
        // bare name. Example: material under entry entryentity gives entryentity.material, and a
        // sub-entry field gets both prefixes.
        while (parent instanceof EntryType) {
            name = parent.getName() + "." + name;
            parent = parent.getParent();
        }
        return name;
    }

    /**
     * 成本账簿当前期间，无当前期间时为null
     */
    protected DynamicObject getCurrentPeriod(Long costAccountId) {
        return PeriodHelper.getCurrentPeriod(costAccountId);
    }
}
