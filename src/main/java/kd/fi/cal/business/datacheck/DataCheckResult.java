/*
 * Keeps one cal_datacheck_result record in step with the progress of a DataCheckTask. The
 * constructor fills the header from the task and adds one waiting entry per check item. beginRun
 * then marks an item running, and afterRun or dealRuntimeException marks it completed with its
 * status, description and any exception rows. Every change is saved at once through updateDB, and
 * the call flagged as the last item sets the header status to B.
 */
package kd.fi.cal.business.datacheck;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class DataCheckResult {
    private static final String RUNNING_STATUS = "A";
    private static final String COMPLETED_STATUS = "B";
    /**
     * Replaced by the saved copy after each save, so later updates always work on the latest
     * stored object.
     */
    private DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cal_datacheck_result");

    public DataCheckResult(DataCheckTask task) {
        result.set("checkplan", task.getPlanId());
        result.set("checkplantype", task.getPlanType());
        result.set("checktask", task.getTaskId());
        // The current request's user is recorded as the one running the check.
        result.set("user", RequestContext.get().getUserId());
        result.set("checktime", new java.util.Date());
        result.set("status", "A");
        result.set("calorg", task.getCalorg());
        result.set("costaccount",task.getCostaccount());
        result.set("owner", task.getOwner());
        result.set("purpose", task.getPurpose());
        result.set("info_tag", task.getInfo());
        DynamicObjectCollection col = result.getDynamicObjectCollection("entryentity");
        // Entry sequence numbers start at 1 and follow the order of the task's check items.
        int seq = 1;
        for (DataCheckTaskEntry entry : task.getCheckTaskEntry()) {
            DynamicObject resultEntry = col.addNew();
            resultEntry.set("seq", seq);
            resultEntry.set("checkitem", entry.getCheckItemId());
            resultEntry.set("runingstatus", RunningStatus.WAITING.getValue());
            seq++;
        }
        this.updateDB();
    }

    public void beginRun(Long checkItemId) {
        for (DynamicObject resultEntry : result.getDynamicObjectCollection("entryentity")) {
            // Every entry with this item id is marked running, whereas updateCheckResult stops at
            // the first match.
            if (checkItemId.equals(resultEntry.getLong("checkitem_id"))) {
                resultEntry.set("runingstatus", RunningStatus.RUNNING.getValue());
            }
        }
        this.updateDB();
    }
    public void dealRuntimeException(Long checkItemId, String description, boolean isLastItem) {
        // A runtime failure is recorded with result status EXCEPTION and no exception rows.
        this.updateCheckResult(checkItemId, ResultStatus.EXCEPTION, RunningStatus.COMPLETED, description, null, isLastItem);
    }

    public void afterRun(Long checkItemId, ResultStatus status, String description, List<ExceptionObj> exceptionList, boolean isLastItem) {
        this.updateCheckResult(checkItemId, status, RunningStatus.COMPLETED, description, exceptionList, isLastItem);
    }

    private void updateCheckResult(Long checkItemId, ResultStatus status, RunningStatus runStatus, String description, List<ExceptionObj> exceptionList, boolean isLastItem) {
        for (DynamicObject resultEntry : result.getDynamicObjectCollection("entryentity")) {
            if (!checkItemId.equals(resultEntry.getLong("checkitem_id"))) {
                continue;
            }
            if (status != null) {
                resultEntry.set("entrystatus", status.getValue());
            }
            if (runStatus != null) {
                resultEntry.set("runingstatus", runStatus.getValue());
            }
            // A successful item always gets the localized success text, whatever description was
            // passed.
            if (ResultStatus.SUCCESS == status) {
                description = ResManager.loadKDString("数据校验成功。","DataCheckResult_0","fi-cal-business");
            }
            resultEntry.set("description", description);
            // Without exception rows the entry update ends once the description is set.
            if (exceptionList == null || exceptionList.isEmpty()) {
                break;
            }
            DynamicObjectCollection resultDetail = resultEntry.getDynamicObjectCollection("subentryentity");
            // Numbering restarts at 1 on each call and the rows are appended to any already
            // present.
            int seq = 1;
            for (ExceptionObj obj : exceptionList) {
                DynamicObject detail = resultDetail.addNew();
                detail.set("seq", seq);
                detail.set("objid", obj.getId());
                detail.set("objtype", obj.getEntityType());
                String desc = obj.getDescription();
                // Descriptions longer than 500 characters are cut to their first 499 characters.
                if (!StringUtils.isEmpty(desc) && desc.length() > 500) {
                    desc = desc.substring(0, 499);
                }
                detail.set("objdes", desc);
                detail.set("extralinfo", obj.getExtralInfo());
                detail.set("isrepaired", Boolean.valueOf(false));
                seq++;
            }
            break;
        }
        // The header becomes B even if no entry matched the item id.
        if (isLastItem) {
            this.result.set("status", "B");
        }
        this.updateDB();
    }

    private void updateDB() {
        // 在独立事务中保存，使校验进度不受外层事务回滚影响
        try (TXHandle handle = TX.requiresNew()) {
            result = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{result})[0];
        }
    }

    public DynamicObject getResult() {
        return result;
    }
}
