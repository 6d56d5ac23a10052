/*
 * One application log entry, with the time taken when it is built; CalLogUtils reads its
 * package-private fields to choose the log level and the text.
 */
package kd.fi.cal.common.log;

import java.util.Date;

/**
 * 一条核算应用日志：是否失败、业务对象、内容、组织及时间
 */
public class CalLogInfo {

    final boolean error;

    final String entity;

    final String msg;

    final Long orgId;

    /**
     * Set when the object is constructed, not when the entry is written.
     */
    final Date time = new Date();

    CalLogInfo(boolean error, String entity, String msg, Long orgId) {
        this.error = error;
        this.entity = entity;
        this.msg = msg;
        this.orgId = orgId;
    }

    @Override
    public String toString() {
        // Example: entity "E", org 5 and message "done" give "E[org=5, <time>] done".
        return entity + "[org=" + orgId + ", " + time + "] " + msg;
    }
}
