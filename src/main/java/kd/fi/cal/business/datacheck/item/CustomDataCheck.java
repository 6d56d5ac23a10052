/*
 * A configurable check. collectExceptionObj first loads the item's entity number and saved filter,
 * then hands off to the base query flow, which calls back getDataEntityType, builds the range
 * filters and calls addDataCheckFilter. doCollectExceptionObj turns each returned row into an
 * exception object that names its bill number. checkItem is instance state set at the start of
 * every run, so the other overrides work only inside that run.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * 自定义检查项：检查实体(checkentity)与过滤条件(filter_tag)配置在检查项上，
 * 执行器通过 param.getCurrentItemId() 传入当前检查项
 */
public abstract class CustomDataCheck extends DataEntityDataCheck {

    private DynamicObject checkItem;

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        // This must run before super, because getDataEntityType and addDataCheckFilter both read
        // checkItem.
        checkItem = QueryServiceHelper.queryOne("cal_datacheck_item", "checkentity,filter_tag",
                new QFilter("id", "=", param.getCurrentItemId()).toArray());
        return super.collectExceptionObj(param);
    }

    @Override
    protected String getDataEntityType() {
        return checkItem.getString("checkentity");
    }

    @Override
    protected Set<String> getSelectedFields() {
        Set<String> fields = new HashSet<>(2);
        fields.add("id");
        fields.add("billno");
        return fields;
    }

    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        // The base range filters are kept and the item's own filter is appended, so both apply
        // together.
        super.addDataCheckFilter(fList);
        String filter = checkItem.getString("filter_tag");
        if (StringUtils.isNotEmpty(filter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            // The base flow sets entityType in analyseBizRangeFilter before it calls this method.
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
            filterBuilder.buildFilter();
            fList.addAll(filterBuilder.getQFilters());
        }
    }

    /**
     * 每行一个异常对象
     */
    protected List<ExceptionObj> doCollectExceptionObj(DataSet dataSet) {
        List<ExceptionObj> exceptionObjs = new ArrayList<>(16);
        String entity = getDataEntityType();
        String msg = ResManager.loadKDString("单据编号：%1$s", "CustomDataCheck_0", "fi-cal-business");
        for (Row row : dataSet) {
            // Example: a row with billno X001 gives the message 单据编号：X001, with the row id as the
            // object id.
            exceptionObjs.add(new ExceptionObj(row.getLong("id"), entity, String.format(msg, row.getString("billno"))));
        }
        return exceptionObjs;
    }
}
