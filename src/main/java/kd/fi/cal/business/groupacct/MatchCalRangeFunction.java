/*
 * Assigns each row a calculation range of one cost account. It takes the first account from the
 * map and walks its non-empty ranges until one yields a valid entry for the row; if none does, it
 * falls back to the account's empty range. The chosen range fills calrange, caldimension and
 * accounttype, plus caldimensionstr, costdomainkey and errmsg when those fields exist, and a
 * trailing integer mod column. calorg is set to the account's org while the row is rebuilt and is
 * restored before the row is returned.
 */
package kd.fi.cal.business.groupacct;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CostDomainKeyHelper;
import kd.fi.cal.common.model.CalRange;
import kd.fi.cal.common.model.CostAccount;
import kd.fi.cal.common.util.ArrayUtils;

/**
 * 核算范围分组
 * 
 */
public class MatchCalRangeFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /** rowmetadata对象 */
    private final RowMeta rowMeta;

    /**
     * map reads only the first value this map's iterator yields, so it must hold at least one
     * account.
     */
    private final Map<Long, CostAccount> costAccountMap;

    public MatchCalRangeFunction(RowMeta rowMeta, Map<Long, CostAccount> costAccountMap) {
        this.costAccountMap = costAccountMap;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output schema is the input schema plus a trailing integer mod, matching the value
        // collectNewRow appends at the end of each row.
        Field[] newFields = ArrayUtils.concatAll(rowMeta.getFields(), new Field[][] {{new Field("mod", DataType.IntegerType)}});
        return new RowMeta(newFields);
    }
    
    @Override
    public RowX map(RowX row) {
        CostAccount costAccount = costAccountMap.values().iterator().next();
        String leagalaccounttype = row.getString(rowMeta.getFieldIndex("accounttype"));// 法人成本账簿的核算方式
        // 核算范围一行一行的循环匹配
        for (CalRange calRange : costAccount.getNotEmptyCalRange()) {
            CalRange.CalRangeEntry rangeEntry = calRange.getValidCalRangeEntry(row, rowMeta);
            // The first range in getNotEmptyCalRange order that yields a valid entry wins; later
            // ranges are not tried.
            if (rangeEntry == null) {
                continue;
            }
            // 匹配到核算范围后,跳出循环放入对应的分组中
            row = collectNewRow(row, costAccount, calRange, leagalaccounttype);
            return row;
        }
        // 此时没有匹配的核算范围，默认使用空的核算范围
        CalRange emptyRang = costAccount.getEmptyCalRange();
        if (emptyRang != null) {
            row = collectNewRow(row, costAccount, emptyRang, leagalaccounttype);
            return row;
        }
        // With no match and no empty range the row comes back as given, without the appended mod
        // column.
        return row;

    }

    private RowX collectNewRow(RowX row, CostAccount costAccount, CalRange calRange, String leagalaccounttype) {

        // 记录原组织
        Long oldCalOrgId = row.getLong(rowMeta.getFieldIndex("calorg"));

        // 追加mod字段
        row = new RowX(ArrayUtils.concatAll(row.values(), new Object[][]{{(int)0}}));

        // 给calorg字段赋值
        row.set(getResultRowMeta().getFieldIndex("calorg"), costAccount.getCalOrgId());

        Long materialId = (Long) getRowValue(row, "material");

        RowMeta resultRowMeta = getResultRowMeta();
        // 维度是否设置了特殊核算范围(不存在则用核算范围上的维度和核算方式)
        Long rangeId = calRange.getRangeId();

        String mGroupNo = (String) getRowValue(row, "materialGroupNo");

        // A special setting keyed by range, material and material group overrides the range's
        // dimension; its value is split on "@", so "5@abc" gives dimension id 5 and dimension
        // string "abc".
        String spCaldimension = costAccount.getSpCaldimension(rangeId.toString(), materialId.toString(), mGroupNo);
        Long calDimensionID = 0L;
        String calDimesionStr = "";
        if (spCaldimension == null) {
            calDimensionID = calRange.getCalDimensionID();
            calDimesionStr = calRange.getCaldimension();
        } else {
            String[] spArr = spCaldimension.split("@");
            calDimensionID = Long.valueOf(spArr[0]);
            calDimesionStr = spArr[1];
        }
        int calDimStrIndex = rowMeta.getFieldIndex("caldimensionstr",false);
        if (calDimStrIndex > -1) {
            row.set(getResultRowMeta().getFieldIndex("caldimensionstr"), calDimesionStr);
        }

        String accountType = null;
        // Same override lookup for the accounting method, falling back to the range's own.
        accountType = costAccount.getSpAccountType(rangeId.toString(), materialId.toString(), mGroupNo);
        if (accountType == null) {
            accountType = calRange.getAccountType();
        }

        // Divide basis fields are comma-joined into the same form as the dimension string so
        // getDimensionValueStr can read both.
        String divStr = String.join(",", calRange.getDividebasis());

        // 构造成本域key
        CostDomainKeyHelper costDomainKeyHelper = new CostDomainKeyHelper();
        String dimValues = costDomainKeyHelper.getDimensionValueStr(row, rowMeta, calDimesionStr);
        costDomainKeyHelper.setCalDimensionValue(dimValues);

        String divValues = costDomainKeyHelper.getDimensionValueStr(row, rowMeta, divStr);

        // Divide basis values stay in the key only for the empty fallback range; a matched range
        // contributes an empty divide value.
        if (!calRange.isEmpty()) {
            divValues = "";
        }

        costDomainKeyHelper.setCalrange(rangeId);
        costDomainKeyHelper.setCostaccount(costAccount.getId());
        costDomainKeyHelper.setDivideBasisValue(divValues);
        costDomainKeyHelper.setMaterial(materialId);
        String domainKey = costDomainKeyHelper.getCostDomainDimsionKey();

        // These three fields are looked up without the false flag, unlike costdomainkey,
        // caldimensionstr, id and errmsg, whose writes are skipped when the index is -1.
        int calRangeIndex = resultRowMeta.getFieldIndex("calrange");
        int calDimIndex = resultRowMeta.getFieldIndex("caldimension");
        int accTypeIndex = resultRowMeta.getFieldIndex("accounttype");
        int domainKeyIndex = resultRowMeta.getFieldIndex("costdomainkey", false);

        row.set(calRangeIndex, rangeId);
        row.set(calDimIndex, calDimensionID);
        row.set(accTypeIndex, accountType);
        if (domainKeyIndex > -1) {
            row.set(domainKeyIndex, domainKey);
        }

        // mod值计算
        int idIndex = rowMeta.getFieldIndex("id", false);
        if (idIndex > -1) {
            // Example: id 12345 has hashCode 12345, so mod is 5; a negative hashCode gives a value
            // from -9 to 0 because Java's % keeps the sign.
            int mod = Long.hashCode(row.getLong(idIndex)) % 10;
            row.set(getResultRowMeta().getFieldIndex("mod"), mod);
        }

        // 没有匹配到核算范围则记录错误信息
        int errMsgIndex = rowMeta.getFieldIndex("errmsg", false);
        // A null or non-positive range id means only the fallback matched without a real range,
        // and the message names the account by number and name.
        boolean isNoRangeId = (rangeId == null || rangeId <= 0);
        if (errMsgIndex > -1 && isNoRangeId) {
            String msg = String.format(
                ResManager.loadKDString("成本账簿“%1$s”没有找到可用的核算范围。请到“财务云>存货核算>基础配置>核算配置>核算范围”菜单下，根据业务单据的维度维护相应的核算范围配置。",
                    "SyncBizBill4AuditServiceProcess_28", "fi-cal-business", new Object[0]),
                costAccount.getCostAccountNum() + "（" + costAccount.getCostAccountName() + "）");
            row.set(errMsgIndex, msg);
        }

        // 不支持集团账为标准成本法而法人账为实际成本法
        String errMsg = errMsgIndex > -1 ? row.getString(errMsgIndex) : null;
        // Runs only when no range error was written. It flags rows resolved to standard cost whose
        // legal ledger accounttype, read from the input before overwriting, is not standard cost.
        if (errMsgIndex > -1 && StringUtils.isEmpty(errMsg) && AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)
            && !AccountTypeEnum.STANDARDCOST.getValue().equals(leagalaccounttype)) {
            row.set(errMsgIndex, ResManager.loadKDString("不支持集团成本账是标准成本法，法人账是实际成本法的场景。",  "CalGroupCostBatchSyncFormPlugin_2", "fi-cal-business", new Object[0]));
        }

        // 还原calorg字段
        row.set(getResultRowMeta().getFieldIndex("calorg"), oldCalOrgId);
        return row;
    }

    /**
     * Uses the input meta index, which stays valid on the widened row because the extra column is
     * appended at the end.
     */
    private Object getRowValue(RowX row, String field) {
        int index = rowMeta.getFieldIndex(field);
        Object value = row.get(index);
        return value;
    }

}
