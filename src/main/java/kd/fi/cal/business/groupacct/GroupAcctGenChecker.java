/*
 * Validates the group book and its main cost books before group-book generation.
 * checkAndRemoveAcct throws if the group book has no current period, if the start date falls
 * before that period, or if the group book has no enabled range. Otherwise it drops each main book
 * that has no current period, or whose current period does not begin after the start date, from
 * the context's book and org sets, and returns a message listing them. Message templates are
 * localized once per instance and filled with a book name.
 */
package kd.fi.cal.business.groupacct;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * <p>集团本位币生成检查类
 *
 */
public class GroupAcctGenChecker {
    /**
     * 期初未初始化msg
     */
    private String unInitMsg = ResManager.loadKDString("“%1$s”未结束初始化。", "GroupAcctGenChecker_0", "fi-cal-business", new Object[0]);

    /**
     * 未结账msg
     */
    private String unSettleMsg = ResManager.loadKDString("“%1$s”还未结账，获取数据失败。", "GroupAcctGenChecker_1", "fi-cal-business", new Object[0]);


    /**
     * 开始月份所在的会计期间已结账msg
     */
    private String settleMsg = ResManager.loadKDString("“%1$s”已结账，不允许生成往期核算成本记录。", "GroupAcctGenChecker_2", "fi-cal-business", new Object[0]);


    /**
     * 校验核心账簿是否初始化完毕
     */
    public Set<Long> checkIsInit(Set<Long> mainAcctIds) {
        // A book whose current period comes back null is treated as not initialized. Ids absent
        // from the returned map are not reported.
        Set<Long> unInitAcctIds = new HashSet<>(16);

        Map<Long, DynamicObject> acctIdPeriodDycMap = PeriodHelper.getCurrentPeriods(mainAcctIds);
        for (Map.Entry<Long, DynamicObject> entry : acctIdPeriodDycMap.entrySet()) {
            Long acctId = entry.getKey();
            DynamicObject periodDyc = entry.getValue();
            // 期初未初始化
            if (periodDyc == null) {
                unInitAcctIds.add(acctId);
            }
        }
        return unInitAcctIds;
    }

    /**
     * 校验集团本位币账簿信息，将有异常的核心账本剔除
     *
     * @return 剔除的核心账簿异常信息
     */
    public String checkAndRemoveAcct(GroupAcctGenContext ctx) {
        // 集团本位币期初,是否是结束。
        DynamicObject groupAcctPeriodDyc = PeriodHelper.getCurrentPeriod(ctx.getGroupAcctId());
        // A missing group-book period is fatal, unlike main books, which are only removed.
        if (groupAcctPeriodDyc == null) {
            String unInitMsg = getUnInitMsg(ctx.getGroupAcctName());
            throw new KDBizException(unInitMsg);
        }
        // 开始时间小于集团账簿开始时间
        if (ctx.getStarDate().before(groupAcctPeriodDyc.getDate("begindate"))) {
            // 开始月份所在的会计期间已结账，不允许生成往期核算成本记录。
            String settleInitMsg = getSettleMsg(ctx.getGroupAcctName());
            throw new KDBizException(settleInitMsg);
        }
        // Messages are built with one CRLF-terminated line per dropped book, uninitialized books
        // first.
        StringBuilder msgSb = new StringBuilder();

        Map<Long, DynamicObject> acctIdPeriodDycMap = PeriodHelper.getCurrentPeriods(ctx.getMainAcctIds());

        Set<Long> unInitAcctIds = new HashSet<>(16);
        Set<Long> unSettleAcctIds = new HashSet<>(16);

        for (Map.Entry<Long, DynamicObject> entry : acctIdPeriodDycMap.entrySet()) {
            Long acctId = entry.getKey();
            DynamicObject periodDyc = entry.getValue();
            // 期初未初始化
            if (periodDyc == null) {
                unInitAcctIds.add(acctId);
            } else {
                Date mainAcctBeginDate = periodDyc.getDate("begindate");
                // A main book counts as settled only when its current period begins strictly after
                // the start date. If the start date falls on or after that begin date, the book is
                // still open for the range and is dropped.
                boolean isSettle = mainAcctBeginDate.after(ctx.getStarDate());
                if (!isSettle) {
                    // 还未结账，获取数据失败。
                    // 账簿当前期间开始时间不晚于开始时间（未结账）
                    unSettleAcctIds.add(acctId);
                }
            }
        }

        // Names and calc orgs are fetched in one query for every book being dropped.
        Set<Long> allAcctIds = new HashSet<>(16);
        allAcctIds.addAll(unInitAcctIds);
        allAcctIds.addAll(unSettleAcctIds);

        Map<Long, DynamicObject> costAcctIdDycMap = getCostAcctIdDycMap(allAcctIds);

        // 未初始化信息
        for (Long unInitAcctId : unInitAcctIds) {
            DynamicObject costAcctDyc = costAcctIdDycMap.get(unInitAcctId);
            String costAcctName = costAcctDyc.getString("name");
            msgSb.append(getUnInitMsg(costAcctName)).append("\r\n");
        }

        for (Long unSettleAcctId : unSettleAcctIds) {
            DynamicObject costAcctDyc = costAcctIdDycMap.get(unSettleAcctId);
            String costAcctName = costAcctDyc.getString("name");
            msgSb.append(getUnSettleMsg(costAcctName)).append("\r\n");
        }

        // 将异常的核心账簿从上下文中移除
        for (Long allAcctId : allAcctIds) {
            // Removing from the context's own collections narrows the book and calc-org sets that
            // later steps of the run read.
            DynamicObject costAcctDyc = costAcctIdDycMap.get(allAcctId);
            long calOrg = costAcctDyc.getLong("calorg");
            ctx.getMainAcctIds().remove(allAcctId);
            ctx.getMainAcctCalOrdIds().remove(calOrg);
        }
        // 校验是否存在启用的核算范围
        checkHasEnableCalRange(ctx);

        // 返回信息
        return msgSb.toString();
    }
    //校验有没有启用的核算范围
    private void checkHasEnableCalRange(GroupAcctGenContext ctx){
        // A range qualifies only if it belongs to the group book, has enable "1" and status "C".
        // The check runs after the main books are removed, and finding none raises KDBizException.
        QFilter filter = new QFilter("costaccount", "=", ctx.getGroupAcctId());
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange",filter.toArray());
        if(calRangeMap.isEmpty()){
            String msg = String.format(ResManager.loadKDString("请检查成本账簿【%1$s】下是否存在已审核且可用的核算范围",
                    "CostAccount_3", "fi-calx-algox", new Object[0]), ctx.getGroupAcctName());
            throw new KDBizException(msg);
        }
    }
    /**
     * 获取核心成本账簿信息
     */
    public Map<Long, DynamicObject> getCostAcctIdDycMap(Set<Long> allAcctIds) {
        // Builds a map from book id to name, calc org and calc-org name. Ids with no matching book
        // are simply absent from the result.
        Map<Long, DynamicObject> costAcctIdDycMap = new HashMap<>(16);
        DynamicObjectCollection costAcctDycs =
            QueryServiceHelper.query("cal_bd_costaccount", "id,name,calorg,calorg.name", new QFilter("id", "in", allAcctIds).toArray());
        for (DynamicObject costAcctDyc : costAcctDycs) {
            costAcctIdDycMap.put(costAcctDyc.getLong("id"), costAcctDyc);
        }
        return costAcctIdDycMap;
    }


    /**
     * Each template holds a single %1$s placeholder filled with the book name.
     */
    public String getUnInitMsg(String acctName) {
        return String.format(unInitMsg, acctName);
    }

    public String getUnSettleMsg(String acctName) {
        return String.format(unSettleMsg, acctName);
    }

    public String getSettleMsg(String acctName) {
        return String.format(settleMsg, acctName);
    }
}
