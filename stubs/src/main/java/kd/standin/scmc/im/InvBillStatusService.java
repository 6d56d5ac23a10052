/*
 * Stand-in for the inventory application's bill-status service (scmc/im InvBillStatusService):
 * the inventory bills of an owner (billentry.owner) with bizdate in [beginDate, endDate] and the
 * given billstatus, by entity. With isUpdate "1" their bookdate moves to the start of the day
 * after endDate. Entities without metadata in the store, or without bizdate and an owner, are skipped.
 */
package kd.standin.scmc.im;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvBillStatusService {

    private static final String[] BILLS = {"im_purinbill", "im_saloutbill", "im_otherinbill", "im_otheroutbill",
            "im_materialreqoutbill", "im_productinbill", "im_transinbill", "im_transoutbill", "im_transdirbill",
            "im_ospurinbill", "im_osmaterialreqoutbill", "im_assembbill", "im_disassemblebill", "im_adjustbill",
            "im_locationtransfer", "im_mdc_mftmanuinbill", "im_mdc_mftreturnbill", "im_mdc_mftproorder",
            "im_mdc_mftreturnorder", "im_mdc_mftfeedorder", "im_mdc_ominbill", "im_mdc_omcmplinbill"};

    public Map<String, Set<Long>> bizBillStatusCheck(Map<String, Object> param) {
        Map<String, Set<Long>> result = new HashMap<>();
        Date begin = (Date) param.get("beginDate");
        Date end = (Date) param.get("endDate");
        QFilter f = new QFilter("billentry.owner", "=", param.get("ownerId"))
                .and(new QFilter("billstatus", "=", param.get("billStatus")));
        if (begin != null) {
            f = f.and(new QFilter("bizdate", ">=", begin));
        }
        if (end != null) {
            f = f.and(new QFilter("bizdate", "<=", end));
        }
        for (String entity : BILLS) {
            MainEntityType type;
            try {
                type = EntityMetadataCache.getDataEntityType(entity);
            } catch (RuntimeException e) {
                continue;
            }
            if (type == null || !type.getProperties().containsKey("bizdate") || type.findProperty("owner") == null) {
                continue;
            }
            Set<Long> ids = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{f})) {
                ids.add(row.getLong("id"));
            }
            if (ids.isEmpty()) {
                continue;
            }
            result.put(entity, ids);
            if ("1".equals(param.get("isUpdate")) && end != null && type.getProperties().containsKey("bookdate")) {
                Calendar c = Calendar.getInstance();
                c.setTime(end);
                c.add(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), type);
                for (DynamicObject bill : bills) {
                    bill.set("bookdate", c.getTime());
                }
                SaveServiceHelper.save(bills);
            }
        }
        return result;
    }
}
