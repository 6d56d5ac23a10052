/*
 * Reports each cost estimate bill (cal_costestimatebill) whose billstatus is not "C" within the
 * checked range, as one ExceptionObj carrying a localized message with its bill number. The batch
 * entry point first preloads the bd_period rows for all params into periodMap. It then groups
 * period IDs by cost accounting organization through getCalorgMapPeriod and queries each
 * organization and period pair by that period's begin and end dates. The single-param entry point
 * relies instead on the parent's analyseBizRangeFilter plus an optional date window. The grouped
 * map is cached in a field, so its first build is reused by later calls on the same instance.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * 检查当期费用暂估单是否存在未审核的单据
 */
public class CalOutEstimateStatusCheck extends DataEntityDataCheck {
    //key:成本核算组织ID value:核算范围对应的会计期间集合
    private Map<Long,Set<Long>> calorgMapPeriod = null;
    //key:会计期间ID value:会计期间DynamicObject
    private Map<Long,DynamicObject> periodMap = new HashMap<>();

    /**
     * Needs initPeriodMap to run first, because the loop reads each period's begin and end dates
     * from periodMap. Example: params for organization 10 in periods 5 and 6 give two queries,
     * each bounded by that period's estimatedate range and organization 10.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {

        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
        initPeriodMap(paramList);
        for(Map.Entry<Long,Set<Long>> calorgMapPeriod : getCalorgMapPeriod(paramList).entrySet()){
            Long calOrgId = calorgMapPeriod.getKey();
            for(Long periodId : calorgMapPeriod.getValue()){
                DynamicObject periodObj = periodMap.get(periodId);
                QFilter q = new QFilter("estimatedate", ">=", periodObj.getDate("begindate"));
                q.and("estimatedate", "<=", periodObj.getDate("enddate"));
                q.and("calorg","=",calOrgId);
                // Bills with status "C" pass; a bill dated inside the period with any other status
                // is reported.
                q.and("billstatus", "<>", "C");
                DynamicObjectCollection coll = QueryServiceHelper.query("cal_costestimatebill", "id,billno", q.toArray());
                for (DynamicObject bill : coll) {
                    String msg = String.format(ResManager.loadKDString("请先处理当期费用暂估单（单据编码：%1$s），进行费用暂估或者上查暂估应付单做反审核操作。",
                            "CalOutEstimateStatusCheck_0", "fi-cal-business", new Object[0]),
                            bill.getString("billno"));
                    ExceptionObj exceptionObj = new ExceptionObj(Long.valueOf(bill.getLong("id")), "cal_costestimatebill");
                    exceptionObj.setDescription(msg);
                    exceptiodObjList.add(exceptionObj);
                }
            }
        }
        return exceptiodObjList;
    }

    /**
     * Uses the parent's range filters for this one param and narrows by estimatedate only when
     * both the start and end date are set; with either missing, matching bills of any date are
     * reported.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {

        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);
        List<QFilter> fList = analyseBizRangeFilter(param);
        fList.add(new QFilter("billstatus", "<>", "C"));
        if (param.getStartDate() != null && param.getEndDate() != null) {
            QFilter dateQ = new QFilter("estimatedate", ">=", param.getStartDate());
            dateQ.and("estimatedate", "<=", param.getEndDate());
            fList.add(dateQ);
        }
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_costestimatebill", "id,billno", fList.toArray(new QFilter[0]));
        for (DynamicObject bill : coll) {
            String msg = String.format(ResManager.loadKDString("请先处理当期费用暂估单（单据编码：%1$s），进行费用暂估或者上查暂估应付单做反审核操作。",
                    "CalOutEstimateStatusCheck_0", "fi-cal-business", new Object[0]),
                    bill.getString("billno"));
            ExceptionObj exceptionObj = new ExceptionObj(Long.valueOf(bill.getLong("id")), "cal_costestimatebill");
            exceptionObj.setDescription(msg);
            exceptiodObjList.add(exceptionObj);
        }

        return exceptiodObjList;
    }

    /**
     * 按照成本核算组织初始化会计期间ID映射
     *
     * @param paramList 多个核算范围
     * @return 按照成本核算组织初始化 会计期间ID查询
     */
    public Map<Long, Set<Long>> getCalorgMapPeriod(List<DataCheckParam> paramList) {
        // Built only on the first call; later calls return the cached map even if paramList
        // differs. Only the first organization in each param's getCalorg() is used as the key, and
        // repeated periods for one organization collapse in the HashSet.
        if (null == calorgMapPeriod) {
            calorgMapPeriod = new HashMap<>(paramList.size());
            for (DataCheckParam param : paramList) {
                Long calOrgId = (Long) param.getCalorg().iterator().next();
                Long periodId = param.getPeriodId();
                Set<Long> periodIdSet = calorgMapPeriod.computeIfAbsent(calOrgId, k -> new HashSet<>());
                periodIdSet.add(periodId);
            }
        }
        return calorgMapPeriod;
    }

    /**
     * 查询会计期间相关信息，预加载
     *
     * @param paramList 多个核算范围
     */
    private void initPeriodMap(List<DataCheckParam> paramList) {
        // Collects distinct period IDs across all params so bd_period is loaded in one query; a
        // period that is not found leaves no entry in periodMap.
        Set<Long> periodIdSet = new HashSet<>(16);
        for (DataCheckParam param : paramList) {
            periodIdSet.add(param.getPeriodId());
        }
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period",
                "id,begindate,enddate,periodyear,periodnumber",
                new QFilter("id", "in", periodIdSet).toArray());
        for (DynamicObject period : periods) {
            this.periodMap.put(period.getLong("id"), period);
        }
    }

    @Override
    protected String getDataEntityType() {
        return "cal_costestimatebill";
    }

    @Override
    protected Set<String> getSelectedFields() {
        return null;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        return null;
    }
}
