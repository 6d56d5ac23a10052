/*
 * Small shared helpers for the cal module: the database route, trimming strings, reading reference
 * ids from DynamicObjects, building field paths and field lists from entity metadata, turning
 * exceptions into log text, and splitting collections into batches. getSplitList reads its batch
 * size from the COMMON_SPLITBATCHNUM parameter and hands it to split, which BatchExcuteHelper also
 * calls directly with its own size.
 */
package kd.fi.cal.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class CommonUtils {

    public static DBRoute getCalDBRouteKey() {
        return DBRoute.of("cal");
    }

    /** 去掉首尾的逗号 */
    public static String trimComma(String str) {
        return trimBySign(str, ",");
    }

    /** 去掉首尾的 sign 字符 */
    public static String trimBySign(String str, String sign) {
        return StringUtils.strip(str, sign);
    }

    /** 引用属性的 id，没有引用时为 0 */
    public static Long getBaseId(DynamicObject obj, String field) {
        DynamicObject base = obj.getDynamicObject(field);
        return base == null ? 0L : base.getLong("id");
    }

    /** 引用属性的 id（字符串主键，如业务实体），没有引用时为 null */
    public static String getBaseIdStr(DynamicObject obj, String field) {
        DynamicObject base = obj.getDynamicObject(field);
        return base == null ? null : String.valueOf(base.getPkValue());
    }

    /** 实体中字段（或分录）的属性路径，如分录上的物料为 "entry.material" */
    public static String getFieldPath(String entity, String field) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // A name that is itself an entry is found through getAllEntities; any other name is looked
        // up as a property. In both branches parent ends up as the container one level above the
        // entry, or the entry that holds the property.
        IDataEntityType parent = entityType.getAllEntities().get(field);
        if (parent == null) {
            IDataEntityProperty prop = entityType.findProperty(field);
            parent = prop.getParent();
        } else {
            parent = parent.getParent();
        }
        String path = field;
        // Walks upward, prefixing each container's name, and stops before the root entity, whose
        // name is never added. A header field or a first-level entry name therefore stays bare,
        // while a field on a sub-entry gets both entry names, for example entry.subentry.field.
        for (; parent != null && parent.getParent() != null; parent = parent.getParent()) {
            path = parent.getName() + "." + path;
        }
        return path;
    }

    /** 实体主表及各分录的全部字段，逗号分隔 */
    public static String getAllFields(String entity) {
        return String.join(",", EntityMetadataCache.getDataEntityType(entity).getAllFields().keySet());
    }

    /**
     * 日志用的异常信息：有信息时取信息，否则取堆栈；maxLength 大于 0 时截断到该长度
     */
    public static String getLogMessage(Throwable e, int maxLength) {
        String msg = e.getMessage();
        // An empty or missing message falls back to the printed stack trace, so the text logged is
        // not empty.
        if (msg == null || msg.isEmpty()) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            msg = writer.toString();
        }
        // A maxLength of 0 or less means no truncation. For example, a 500-character trace with
        // maxLength 200 keeps its first 200 characters.
        return maxLength > 0 && msg.length() > maxLength ? msg.substring(0, maxLength) : msg;
    }

    /** 按公共分批数（COMMON_SPLITBATCHNUM）拆分，各批与原集合同为 Set 或 List */
    public static <T, C extends Collection<T>> List<C> getSplitList(C src) {
        return split(src, CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM));
    }

    public static List<Set<DynamicObject>> getSplitDynList(Set<DynamicObject> src) {
        return getSplitList(src);
    }

    @SuppressWarnings("unchecked")
    static <T, C extends Collection<T>> List<C> split(C src, int size) {
        List<C> batches = new ArrayList<>(16);
        C batch = null;
        for (T item : src) {
            // A new batch opens for the first item and whenever the current batch has reached
            // size. With 5 items and size 2 the batches hold 2, 2 and 1 items. An empty source
            // gives an empty list, and size 0 puts every item in its own batch.
            if (batch == null || batch.size() >= size) {
                // A Set source gets HashSet batches and every other source gets ArrayList batches,
                // so the source's order is kept only for non-Set sources.
                batch = (C) (src instanceof Set ? new HashSet<T>(size) : new ArrayList<T>(size));
                batches.add(batch);
            }
            batch.add(item);
        }
        return batches;
    }
}
