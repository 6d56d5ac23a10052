/*
 * A scheduled task that re-runs fee sharing for given main-bill entries. It reads the entry ids
 * from the JSON in the mainSetArray parameter, using only the array's second element. It then
 * loads the cal_feeshare_newrecord rows whose entries point at those ids and are flagged as main
 * bill, and hands them to CalFeeShareStrategy in one call.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.calculate.in.CalFeeShareStrategy;

/**
 * 费用分摊任务：对参数中主单据行（应付单据行）的成本分摊补差记录执行费用分摊
 */
public class FeeShareVerifyTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // mainSetArray：[主单据id集合, 主单据行id集合]
        List<?> mainSetArray = SerializationUtils.fromJsonString((String) params.get("mainSetArray"), List.class);
        Set<Long> mainBillEntryIds = new HashSet<>(16);
        // JSON numbers come back as whatever Number type the parser chose, so each id is widened
        // through longValue instead of being cast to Long.
        for (Object id : (List<?>) mainSetArray.get(1)) {
            mainBillEntryIds.add(((Number) id).longValue());
        }
        // With no entry ids there is nothing to load or share, so the task ends before any query.
        if (mainBillEntryIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("entry.billentryid", "in", mainBillEntryIds);
        filter.and("entry.ismianbill", "=", true);
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_feeshare_newrecord",
                "id,createtime,writeofftypeid,entry.ismianbill,entry.billid,entry.billentryid,entry.calentryid",
                filter.toArray());
        // The loaded array is wrapped in a new ArrayList, so the strategy gets a list it can
        // change.
        List<DynamicObject> feeShareRecords = new ArrayList<>(Arrays.asList(records));
        new CalFeeShareStrategy(feeShareRecords).execute();
    }
}
