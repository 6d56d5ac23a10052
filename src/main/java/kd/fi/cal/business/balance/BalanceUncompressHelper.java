/*
 * Queries cal_bal detail rows under the given filters. When compression is on or forced, the rows
 * are regrouped and each group is reduced through BalanceUncompressFunction. The grouping fields
 * are the model's dimension fields plus account, organization, range, unit and any extra fields,
 * and the same set is handed to the function. Without compression the raw query result is returned
 * unchanged.
 */
package kd.fi.cal.business.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;

/**
 * 新余额（cal_bal）明细查询：每行一个维度、期间区间和成本子要素。开启余额数据压缩时，
 * 由 BalanceUncompressFunction 把按要素核算账簿的各子要素展开到默认子要素的各期间。
 */
public class BalanceUncompressHelper {

    private static final String[] QTY_FIELDS = {"baseqty", "baseqty_in", "baseqty_out", "baseqty_bal"};

    private static final String[] ACTUAL_FIELDS = {"actualcost", "actualcost_in", "actualcost_out", "actualcost_bal"};

    private static final String[] STD_FIELDS = {"standardcost", "costdiff", "standardcost_in", "costdiff_in",
            "standardcost_out", "costdiff_out", "standardcost_bal", "costdiff_bal"};

    /**
     * @param withStdData     是否带标准成本、成本差异列
     * @param forceUncompress 未开启压缩参数时也按压缩数据展开
     * @param extFields       额外查询的字段，如 "caldimension.caldimension"，可为 null
     * @param filters         余额过滤条件
     * @return 维度字段、calorg、calrange、baseunit、额外字段、id、period、endperiod、costelement、costsubelement 及数量金额列
     */
    public static DataSet getBalancDataSetDetail(boolean withStdData, boolean forceUncompress, List<String> extFields,
                                                 List<QFilter> filters) {
        // The LinkedHashSet keeps insertion order and drops a field already among the model's
        // dimensions, so no column is selected twice.
        Set<String> dimFields = new LinkedHashSet<>(CalBalanceModelHelper.getDimField());
        dimFields.add("costaccount");
        dimFields.add("calorg");
        dimFields.add("calrange");
        dimFields.add("baseunit");
        if (extFields != null) {
            dimFields.addAll(extFields);
        }
        Set<String> fields = new LinkedHashSet<>(dimFields);
        // The select list, and so the row meta, follows this order: grouping fields, then id,
        // period and element columns, then quantities, actual costs and the optional standard
        // columns.
        fields.addAll(Arrays.asList("id", "period", "endperiod", "costelement", "costsubelement"));
        fields.addAll(Arrays.asList(QTY_FIELDS));
        fields.addAll(Arrays.asList(ACTUAL_FIELDS));
        if (withStdData) {
            fields.addAll(Arrays.asList(STD_FIELDS));
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(BalanceUncompressHelper.class.getName(), "cal_bal",
                String.join(",", fields), filters.toArray(new QFilter[0]), null);
        // Returning here skips the account lookup and the element pairs entirely.
        if (!forceUncompress && !CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION)) {
            return dataSet;
        }
        Set<Long> elementAcctIds = new HashSet<>(16);
        // Accounts whose calculation policy works by cost element are passed to the function
        // together with the element pairs.
        for (DynamicObject acct : QueryServiceHelper.query("cal_bd_costaccount", "id",
                new QFilter("calpolicy.calbycostelement", "=", Boolean.TRUE).toArray())) {
            elementAcctIds.add(acct.getLong("id"));
        }
        // 展开函数要 {要素, 子要素}，CostElementHelper 给的是 {子要素, 要素}
        List<Long[]> elementIds = new ArrayList<>(16);
        for (Long[] subEle : CostElementHelper.getAllCostEle4InitBill()) {
            elementIds.add(new Long[] {subEle[1], subEle[0]});
        }
        BalanceUncompressFunction function = new BalanceUncompressFunction(CostElementHelper.getDefaultMatSubElementId(),
                elementIds, elementAcctIds, dataSet.getRowMeta(), dimFields, withStdData);
        // The rows are grouped by the same dimFields the function received, and each group is
        // handed to it to produce the output rows.
        return dataSet.groupBy(dimFields.toArray(new String[0])).reduceGroup(function);
    }
}
