/*
 * Builds a DataCheckTask from a stored check-task record. It throws a KDBizException when the
 * record cannot be loaded. It collects the alarm level of each enabled entry keyed by check item
 * id, then loads those items' plugin and tips and adds one task entry per item found.
 */
package kd.fi.cal.business.datacheck;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 存货核算检查任务工厂
 */
public class DataCheckTaskFactory {

    public static DataCheckTask createDataCheckTask(Long taskId) {
        DynamicObject taskObj =
                BusinessDataServiceHelper.loadSingleFromCache(taskId, "cal_datacheck_task");
        if (taskObj == null) {
            throw new KDBizException(ResManager.loadKDString("巡检计划运行失败，请先选择检查任务。",
                    "DataCheckPlanRunPlugin_0", "fi-cal-opplugin", new Object[0]));
        }
        DataCheckTask task = new DataCheckTask();
        task.setTaskId(taskObj.getLong("id"));
        // 获取检查任务单据的检查项配置
        Map<Object, AlarmLevel> levelMap = new HashMap<>();
        // Disabled entries and entries without a check item are skipped. If two entries name the
        // same item, the later entry's level replaces the earlier one.
        for (DynamicObject taskEntryObj : taskObj.getDynamicObjectCollection("entryentity")) {
            if (taskEntryObj.getBoolean("entryenable")) {// 检查项启用
                DynamicObject dynamicObject = taskEntryObj.getDynamicObject("checkitem");
                if (dynamicObject != null) {
                    levelMap.put(dynamicObject.getPkValue(),
                            AlarmLevel.getByValue(taskEntryObj.getString("level")));
                }
            }
        }
        // 获取检查项信息
        Map<Object, DynamicObject> checkItemMap = BusinessDataServiceHelper.loadFromCache(
                "cal_datacheck_item","plugin,tips", new QFilter("id", "in", levelMap.keySet()).toArray());
        DynamicObject checkItem = null;
        Long checkItemId = null;
        // Entries are added in the order of the map returned by loadFromCache, not the task's
        // entry order, and ids that load nothing add no entry.
        for (Map.Entry<Object, DynamicObject> checkItemEntry : checkItemMap.entrySet()) {

            checkItem = checkItemEntry.getValue();
            checkItemId = (Long) checkItemEntry.getKey();

            task.addDataCheckTaskEntry(new DataCheckTaskEntry(checkItemId,
                    checkItem.getString("plugin"), checkItem.getString("tips"), levelMap.get(checkItemId)));
        }

        return task;
    }

}
