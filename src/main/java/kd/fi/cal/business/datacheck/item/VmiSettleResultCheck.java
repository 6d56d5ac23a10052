/*
 * Checks each accounting organization for ownership-transfer bills whose VMI settlement is
 * unfinished in the checked range, by calling the scmc VMIService and turning any ids it returns
 * into exception objects. An organization's range comes from the param's start and end dates when
 * they are set, and otherwise from the per-org dates that InvBillCloseAccountCheckHelper supplies.
 * The list form of collectExceptionObj does no checking.
 */
package kd.fi.cal.business.datacheck.item;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.helper.InvBillCloseAccountCheckHelper;

/**
 * @Description : VMI结算完成校验
 */
public class VmiSettleResultCheck extends AbstractDataCheckPlugin {

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {

        // 检查时间(算到日）
        Date startDate = param.getStartDate();
        Date endDate = param.getEndDate();
        Set<Long> orgs = param.getCalorg();

        // A null org set becomes empty, so the loop runs zero times and an empty list is returned.
        if(orgs == null){
            orgs = new HashSet<>(16);
        }
        // The maps are keyed by org id and fetched once for all orgs; an org absent from a map
        // gets no default date.
        Map<String, Map<Long, Date>> startEndDateMap = new InvBillCloseAccountCheckHelper().getBeginEndDateMap(param, orgs);
        Map<Long, Date> beginDateMap = startEndDateMap.get("startdate");
        Map<Long, Date> endDateMap = startEndDateMap.get("enddate");
        // 异常单据
        List<ExceptionObj> exceptiodObjList = new ArrayList<>(16);

        for (Long org : orgs) {
            // 每个组织单独取默认日期
            Date orgStartDate = startDate;
            Date orgEndDate = endDate;
            // Only an unset start date is replaced; the default is midnight, system zone, of the
            // day before the org's period start, e.g. a period starting on the 1st gives the last
            // day of the previous month.
            if (orgStartDate == null) {
                Date periodStartDate = beginDateMap.get(org);
                if (periodStartDate != null) {
                    // 转换成 LocalDate 类型
                    LocalDate localStartDate = periodStartDate.toInstant()
                            .atZone(ZoneId.systemDefault())
                            .toLocalDate();
                    // 获取前一天
                    LocalDate previousDayLocal = localStartDate.minusDays(1);
                    // 转回 Date 类型
                    orgStartDate = Date.from(previousDayLocal.atStartOfDay(ZoneId.systemDefault()).toInstant());
                }
            }
            if (orgEndDate == null) {
                orgEndDate = endDateMap.get(org);
            }
            // An org is skipped only when both ends are unknown; if just one is found, the service
            // receives null for the other.
            if (orgStartDate == null && orgEndDate == null) {
                continue;
            }

            // 准备接口参数
            Map<String, Object> paramMap = new HashMap<>(16);
            Set<Long> orgSet = new HashSet<>(16);
            orgSet.add(org);
            paramMap.put("beginDate", orgStartDate);
            paramMap.put("endDate", orgEndDate);
            paramMap.put("orgIds", orgSet);

            // 调用接口判断
            Map<String, Set<Long>> resultMap = (Map<String, Set<Long>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "VMIService",
                    "vmiSettleCheck", new Object[]{paramMap});

            // Any non-empty result counts as a failure; the helper appends its exception objects
            // to the shared list, so every org's findings accumulate there.
            if(resultMap != null && !resultMap.isEmpty()){
                String errorString = ResManager.loadKDString("存在未完成VMI结算的物权转移单：", "InvBillSettleCheck_2", "fi-cal-business",  new Object[0]);
                new InvBillCloseAccountCheckHelper().addExpObjByInvInterfaceResult(resultMap, exceptiodObjList, errorString);
            }

        }
        return exceptiodObjList;
    }

    /**
     * The batch form is not used by this check and always returns an empty list.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> param) {
        return Collections.emptyList();
    }
}
