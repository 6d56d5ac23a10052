/*
 * Immutable description of one check item in a task. createDataCheck turns the stored plugin class
 * name into a fresh IDataCheck instance through reflection.
 */
package kd.fi.cal.business.datacheck;

import kd.fi.cal.business.datacheck.item.IDataCheck;

/**
 * 检查任务中的一个检查项：检查项id、检查插件类名、提示信息与告警级别
 */
public class DataCheckTaskEntry {

    private Long checkItemId;
    private String plugin;
    private String tips;
    private AlarmLevel alarmLevel;

    public DataCheckTaskEntry(Long checkItemId, String plugin, String tips, AlarmLevel alarmLevel) {
        this.checkItemId = checkItemId;
        this.plugin = plugin;
        this.tips = tips;
        this.alarmLevel = alarmLevel;
    }

    /**
     * A new plugin instance on every call, because check items keep state of their run. A plugin
     * class that does not exist throws ClassNotFoundException.
     */
    public IDataCheck createDataCheck() throws ReflectiveOperationException {
        // The class needs a declared no-argument constructor that is accessible here. A class that
        // does not implement IDataCheck fails the cast with ClassCastException, while other
        // reflective failures surface as ReflectiveOperationException.
        return (IDataCheck) Class.forName(plugin).getDeclaredConstructor().newInstance();
    }

    public Long getCheckItemId() {
        return checkItemId;
    }

    public String getPlugin() {
        return plugin;
    }

    public String getTips() {
        return tips;
    }

    public AlarmLevel getAlarmLevel() {
        return alarmLevel;
    }
}
