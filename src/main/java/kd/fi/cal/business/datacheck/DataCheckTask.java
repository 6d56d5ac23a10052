/*
 * Holds one check run: the task and plan ids, the plan type, the scope strings and summary text
 * that go into a result header, and the ordered list of check item entries. Entries are appended
 * with addDataCheckTaskEntry, and getCheckTaskEntry returns the live list, so callers share it and
 * can change it.
 */
package kd.fi.cal.business.datacheck;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * 检查任务：检查项列表与写入检查结果表头的计划、任务、范围信息
 */
public class DataCheckTask {

    private Long taskId;
    private Long planId;
    private String planType;
    private String calorg;
    private String costaccount;
    private String owner;
    private String purpose;
    private String info;
    /**
     * Starts empty, and entries come back in the order they were added.
     */
    private List<DataCheckTaskEntry> checkTaskEntry = new ArrayList<>(16);

    public void addDataCheckTaskEntry(DataCheckTaskEntry entry) {
        checkTaskEntry.add(entry);
    }

    public List<DataCheckTaskEntry> getCheckTaskEntry() {
        return checkTaskEntry;
    }

    /**
     * 任务汇总信息：本次检查范围参数的 JSON 文本
     */
    public String getInfo(DataCheckParam param) {
        // Serialises the given range with fastjson. It neither reads nor writes the info field, so
        // callers must pass the text to setInfo to keep it.
        return JSON.toJSONString(param);
    }

    public String getInfo(List<DataCheckParam> paramList) {
        // Same for several ranges, giving the text of a JSON array.
        return JSON.toJSONString(paramList);
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public String getCalorg() {
        return calorg;
    }

    public void setCalorg(String calorg) {
        this.calorg = calorg;
    }

    public String getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(String costaccount) {
        this.costaccount = costaccount;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }
}
