/*
 * Rebuilds account-level group records from business group records in three ways: by comparing
 * update and creation times, by filling gaps for given accounts and periods inside a book-date
 * range, and by each account's current period. Each path collects business record ids and passes
 * them to refresh. refresh deletes the existing account-level records, optionally only for the
 * given accounts, and regenerates them through AccountGroupRecordHelper.
 * getIsReturnBillGroupBillSetting is a separate lookup of group schemes flagged as return-bill.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 由业务成组记录（cal_groupbillrecord）重建账簿级成组记录（cal_account_grouprecord，按 bizgrouprecordid 关联）
 */
public class CostAccountGroupRecordHelper {

    /**
     * 退货成组的成组方案id
     */
    public Set<Long> getIsReturnBillGroupBillSetting() {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_billgroupsetting", "id",
                new QFilter("isreturnbill", "=", Boolean.TRUE).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 重建更新时间晚于其账簿级记录生成时间、或尚无账簿级记录的成组记录
     */
    public void refreshGroupRecordByTime() {
        // Keeps the earliest createtime per business record when several account-level records
        // point to it. For example, times 10:00 and 09:00 leave 09:00, so an update at 09:30 still
        // counts as newer.
        Map<Long, Date> acctCreateTimeMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_account_grouprecord", "bizgrouprecordid,createtime",
                new QFilter("bizgrouprecordid", "!=", 0L).toArray())) {
            Date createTime = row.getDate("createtime");
            Date old = acctCreateTimeMap.get(row.getLong("bizgrouprecordid"));
            if (old == null || (createTime != null && createTime.before(old))) {
                acctCreateTimeMap.put(row.getLong("bizgrouprecordid"), createTime);
            }
        }
        Set<Long> groupIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_groupbillrecord", "id,updatetime", null)) {
            Date createTime = acctCreateTimeMap.get(row.getLong("id"));
            Date updateTime = row.getDate("updatetime");
            // A business record is rebuilt when it has no account-level record at all. It is also
            // rebuilt when its updatetime is set and either the stored creation time is null or
            // the update came later. A null updatetime on a record that already exists is skipped.
            if (!acctCreateTimeMap.containsKey(row.getLong("id"))
                    || (updateTime != null && (createTime == null || updateTime.after(createTime)))) {
                groupIds.add(row.getLong("id"));
            }
        }
        // Passing null account ids makes refresh delete and regenerate for every account.
        refresh(groupIds, null);
    }

    /**
     * 补生成记账日期在[mindate, maxdate]内、这些账簿当前期间还没有账簿级记录的成组记录
     */
    public void repairAndRefreshGroupRecordByTime(Set<String> costAccountIds, Set<String> periodIdStr, Date mindate, Date maxdate) {
        if (costAccountIds.isEmpty() || mindate == null) {
            return;
        }
        Set<Long> acctIds = new HashSet<>(costAccountIds.size());
        // Ids arrive as strings and are parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException.
        for (String id : costAccountIds) {
            acctIds.add(Long.valueOf(id));
        }
        Set<Long> periodIds = new HashSet<>(periodIdStr.size());
        for (String id : periodIdStr) {
            periodIds.add(Long.valueOf(id));
        }
        Set<Long> groupIds = getGroupIdsByBookDate(mindate, maxdate);
        QFilter acctF = new QFilter("bizgrouprecordid", "in", groupIds);
        acctF.and("entryentity.costaccount", "in", acctIds);
        acctF.and("entryentity.period", "in", periodIds);
        // Drops every group record that already has an account-level record for one of these
        // accounts and periods, leaving only the missing ones.
        for (DynamicObject row : QueryServiceHelper.query("cal_account_grouprecord", "bizgrouprecordid", acctF.toArray())) {
            groupIds.remove(row.getLong("bizgrouprecordid"));
        }
        // Passing acctIds limits both the delete and the regeneration in refresh to these
        // accounts.
        refresh(groupIds, acctIds);
    }

    /**
     * 重建这些账簿当前期间的账簿级成组记录
     */
    public void refreshGroupRecordByCostAccount(Set<Long> costAccountIds) {
        for (Long acctId : costAccountIds) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(acctId);
            // Accounts without a current period are skipped without error.
            if (period == null) {
                continue;
            }
            Set<Long> groupIds = getGroupIdsByBookDate(period.getDate("begindate"), period.getDate("enddate"));
            // Refreshed one account at a time so that the period range used for the search always
            // belongs to the account being rebuilt.
            refresh(groupIds, new HashSet<>(Arrays.asList(acctId)));
        }
    }

    /**
     * Both bounds are inclusive. A record is picked when any one of its entries has a book date in
     * the range.
     */
    private Set<Long> getGroupIdsByBookDate(Date begin, Date end) {
        QFilter filter = new QFilter("entryentity.bookdate", ">=", begin);
        filter.and("entryentity.bookdate", "<=", end);
        Set<Long> groupIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_groupbillrecord", "id", filter.toArray())) {
            groupIds.add(row.getLong("id"));
        }
        return groupIds;
    }

    /**
     * 删除成组记录（限账簿时只删这些账簿的）原有账簿级记录后按成本记录重新生成
     */
    private void refresh(Set<Long> groupIds, Set<Long> acctIds) {
        // An empty id set returns before anything is deleted or loaded.
        if (groupIds.isEmpty()) {
            return;
        }
        QFilter delF = new QFilter("bizgrouprecordid", "in", groupIds);
        if (acctIds != null) {
            delF.and("entryentity.costaccount", "in", acctIds);
        }
        // The delete runs before regeneration so the new account-level records do not sit beside
        // the old ones.
        DeleteServiceHelper.delete("cal_account_grouprecord", delF.toArray());
        DynamicObject[] groupRecords = BusinessDataServiceHelper.load(groupIds.toArray(),
                MetadataServiceHelper.getDataEntityType("cal_groupbillrecord"));
        AccountGroupRecordHelper helper = new AccountGroupRecordHelper(null, Arrays.asList(groupRecords));
        // Gives the helper the same account limit as the delete, where null means all accounts.
        helper.setCostAccountIds(acctIds);
        helper.save();
    }
}
