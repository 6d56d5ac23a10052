/*
 * Stand-in for the platform's operation service. save, submit, audit, unaudit and delete change
 * the store as the platform would: save writes the objects; submit A->B; audit B->C with auditor
 * (current user) and audit date; unaudit C->A clearing them; delete removes the bills. The status
 * checks are skipped when the option variable "ignoreValidation" is "true". An entity's operation
 * plugin, the class that kdservices.properties names as "op.<entity>.<key>", gets the bills and the
 * option (its execute(DynamicObject[], OperateOption)) before they are written. Every operation, these
 * and any other key (e.g. updatebal, updatebal_reverse), is recorded per bill in the store table
 * t_stub_operation (key, entity, bill id, option variable bal_op_flag, all option variables as
 * JSON, result), where callers read back what ran.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.ServiceSettings;
import kd.bos.servicehelper.StubTables;

public final class OperationServiceHelper {

    private static final String[] RECORDED_VARS = {"ignoreValidation", "bal_op_flag", "balance_update_op_alias",
            "ishasright", "unwriteoff", "bal_waittype_interval", "bal_waittype_timeout", "CostAdjustDetailParms"};

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String key, String entity, Object[] billsOrIds, OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> ids = new ArrayList<>(billsOrIds.length);
        List<DynamicObject> objs = new ArrayList<>(billsOrIds.length);
        for (Object o : billsOrIds) {
            if (o instanceof DynamicObject) {
                objs.add((DynamicObject) o);
                ids.add(((DynamicObject) o).getPkValue());
            } else {
                ids.add(o);
            }
        }
        boolean validate = option == null || !"true".equals(option.getVariableValue("ignoreValidation"));
        switch (key) {
            case "save":
                if (objs.size() < billsOrIds.length) {
                    objs = load(entity, ids);
                }
                kd.bos.servicehelper.operation.SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
                for (DynamicObject o : objs) {
                    result.getSuccessPkIds().add(o.getPkValue());
                }
                break;
            case "submit":
            case "audit":
            case "unaudit":
                changeStatus(key, entity, load(entity, ids), validate, option, result);
                break;
            case "delete":
                kd.bos.servicehelper.operation.DeleteServiceHelper.delete(entity,
                        new QFilter[]{new QFilter("id", "in", ids)});
                result.getSuccessPkIds().addAll(ids);
                break;
            // Any other key changes nothing in the store in this stub and reports every id as
            // succeeded, where the platform runs the operation that the entity defines for that
            // key.
            default:
                result.getSuccessPkIds().addAll(ids);
        }
        if (!result.isSuccess()) {
            result.setMessage("operation " + key + " on " + entity + " failed for "
                    + result.getAllErrorOrValidateInfo().size() + " bill(s)");
        }
        record(key, entity, ids, option, result);
        return result;
    }

    private static List<DynamicObject> load(String entity, List<Object> ids) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(ids.toArray(), type)) {
            list.add(o);
        }
        return list;
    }

    private static void changeStatus(String key, String entity, List<DynamicObject> bills, boolean validate, OperateOption option,
            OperationResult result) {
        String from = "submit".equals(key) ? "A" : "audit".equals(key) ? "B" : "C";
        String to = "submit".equals(key) ? "B" : "audit".equals(key) ? "C" : "A";
        List<DynamicObject> changed = new ArrayList<>(bills.size());
        Date now = new Date();
        for (DynamicObject bill : bills) {
            DataEntityPropertyCollection props = bill.getDataEntityType().getProperties();
            String status = props.containsKey("billstatus") ? bill.getString("billstatus") : null;
            if (validate && status != null && !from.equals(status)) {
                result.getAllErrorOrValidateInfo().add(new OperateInfo(bill.getPkValue(),
                        "bill " + bill.getPkValue() + " is in status " + status + ", " + key + " needs " + from));
                continue;
            }
            if (props.containsKey("billstatus")) {
                bill.set("billstatus", to);
            }
            if ("audit".equals(key) || "unaudit".equals(key)) {
                boolean audit = "audit".equals(key);
                if (props.containsKey("auditor")) {
                    bill.set("auditor", audit ? Long.valueOf(RequestContext.get().getUserId()) : null);
                }
                if (props.containsKey("auditdate")) {
                    bill.set("auditdate", audit ? now : null);
                }
            }
            changed.add(bill);
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        if (!changed.isEmpty()) {
            if (ServiceSettings.get("op." + entity + "." + key) != null) {
                DispatchServiceHelper.invokeBizService("op", entity, key, "execute", changed.toArray(new DynamicObject[0]), option);
            }
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static void record(String key, String entity, List<Object> ids, OperateOption option, OperationResult result) {
        StubTables.ensureOperations();
        Map<String, String> vars = new LinkedHashMap<>();
        if (option != null) {
            for (String v : RECORDED_VARS) {
                String value = option.getVariableValue(v);
                if (value != null) {
                    vars.put(v, value);
                }
            }
        }
        String json = JSON.toJSONString(vars);
        for (Object id : ids) {
            boolean ok = result.getSuccessPkIds().contains(id);
            StubTables.update("INSERT INTO t_stub_operation (fopkey, fentity, fbillid, fopflag, fvariables, fsuccess)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", key, entity, String.valueOf(id), vars.get("bal_op_flag"), json, ok ? "1" : "0");
        }
    }
}
