/*
 * Applies bill exclusion to a cost accounting DataSet through two extension points,
 * FI_CAL_GROUPCOSTACCT_EXCLUDE and FI_CAL_GROUPBILLTYPEEX_EXCLUDE. When no group cost accounting
 * plugin exists, the input is returned unchanged. Otherwise a fixed exclusion map runs first,
 * built from purchase and outsourcing business entities, the outsplitebiztype business types,
 * inner supplier and customer ids, and bill type ids gathered from the bill type plugins. Then the
 * group cost accounting plugins may replace the mapped DataSet. Each plugin result that is a
 * collection treats null as empty.
 */
package kd.fi.cal.business.groupacct;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.sdk.fi.cal.extpoint.costrecord.ICalSynGroupBillEx;
import kd.sdk.fi.cal.extpoint.groupcostacct.ICalGroupCostAcct;

/**
 * <p>成本和关联交易跨账簿成本核算-单据排除逻辑扩展点
 */
public class GroupAcctBillExcludeHelper {
	
	public boolean isHasExt() {
		PluginProxy<ICalGroupCostAcct> pluginProxy = PluginProxy.create(
				null,
				ICalGroupCostAcct.class,
				"FI_CAL_GROUPCOSTACCT_EXCLUDE",
				null);
		// Any registered plugin for the exclude extension point enables the whole exclusion path
		// in dealGroupAcctBillExclude.
		boolean isHashExt = pluginProxy.getPlugins().size() > 0;
		return isHashExt;
	}
	
	public String getExcludeNeedFieldStr(String entity) {
		Set<String> billFields = getExcludeNeedBillFields(entity);
		String extFields = String.join(",", billFields);
		// A trailing comma is added only when there are fields, so callers can prepend the result
		// to their own field list; no plugin fields gives "".
		extFields = extFields.isEmpty() ? "" : extFields + ",";
		return extFields;
	}
	
	public Set<String> getExcludeNeedBillFields(String entity) {
		Set<String> billFieldSet = new HashSet<>(16);
		PluginProxy<ICalGroupCostAcct> pluginProxy = PluginProxy.create(
				null,
				ICalGroupCostAcct.class,
				"FI_CAL_GROUPCOSTACCT_EXCLUDE",
				null);
		// callReplace gathers one set per plugin, and these are merged into one set, so a field
		// named by several plugins appears once.
		List<Set<String>> billFieldsList = pluginProxy.callReplace(plugin -> {
			Set<String> billFields = plugin.getExcludeNeedBillFields(entity);
			billFields = billFields == null ? Collections.emptySet() : billFields;
			return billFields;
		});
		billFieldsList.forEach(o -> billFieldSet.addAll(o));
		return billFieldSet;
	}
	
	public DataSet dealGroupAcctBillExclude(String entity, DataSet srcDataSet,
			Set<Long> rangeOrgIds, Set<Long> innerSupIds, Set<Long> innerCusIds) {
		if (!isHasExt()) {
			return srcDataSet;
		}
		
		Set<String> purOmBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
		purOmBills.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));
		String[] salBills =  CostRecordQFilterHelper.getBiztype("outsplitebiztype");
		Set<String> salBillSet = new HashSet<>(Arrays.asList(salBills));
		
		Set<Long> billtypeInIdSet = new HashSet<>(16);
		Set<Long> billtypeOutIdSet = new HashSet<>(16);
		// Bill type id sets stay empty when no bill type plugin is registered.
		if (new GroupAcctBillExcludeHelper().isHasGroupBillTypeExt()) {
			PluginProxy<ICalSynGroupBillEx> synInpluginProxy = PluginProxy.create(
					null,
					ICalSynGroupBillEx.class,
					"FI_CAL_GROUPBILLTYPEEX_EXCLUDE",
					null);
			List<Set<Long>> billtypeInIdList = synInpluginProxy.callReplace(plugin -> {
				Set<Long> billtypeIds = plugin.getGenCoRecordInBilltype();
				billtypeIds = billtypeIds == null ? Collections.emptySet() : billtypeIds;
				return billtypeIds;
			});
			billtypeInIdList.forEach(o -> billtypeInIdSet.addAll(o));
			
			PluginProxy<ICalSynGroupBillEx> synOutpluginProxy = PluginProxy.create(
					null,
					ICalSynGroupBillEx.class,
					"FI_CAL_GROUPBILLTYPEEX_EXCLUDE",
					null);
			List<Set<Long>> billtypeOutIdList = synOutpluginProxy.callReplace(plugin -> {
				Set<Long> billtypeIds = plugin.getGenCoRecordOutBilltype();
				billtypeIds = billtypeIds == null ? Collections.emptySet() : billtypeIds;
				return billtypeIds;
			});
			billtypeOutIdList.forEach(o -> billtypeOutIdSet.addAll(o));
		}
		
		Map<String, Set<Long>> extGenBilltypeMap = loadExtGenBilltypeMap();
		// The fixed exclusion mapping is applied before any plugin sees the data, so plugins
		// receive rows that the mapping has already processed.
		srcDataSet = srcDataSet.map(new GroupAcctFixedExcludeFunction(entity, srcDataSet.getRowMeta(), rangeOrgIds,
				purOmBills, salBillSet, innerSupIds, innerCusIds, billtypeInIdSet, billtypeOutIdSet, extGenBilltypeMap));
		
		PluginProxy<ICalGroupCostAcct> pluginProxy = PluginProxy.create(
				null,
				ICalGroupCostAcct.class,
				"FI_CAL_GROUPCOSTACCT_EXCLUDE",
				null);
		// Copied into a separate local so the lambda captures a variable that is not reassigned.
		DataSet srcDs = srcDataSet;
		List<DataSet> dataSets = pluginProxy.callReplace(plugin -> {
			DataSet billDs = plugin.dealGroupAcctBillExclude(entity, srcDs);
			return billDs;
		});
		DataSet dataSet = srcDataSet;
		// Only the first plugin's DataSet is returned; if there are no results, the fixed-excluded
		// DataSet is returned.
		if (dataSets.size() > 0) {
			dataSet = dataSets.get(0);
		}
		return dataSet;
	}

	public boolean isHasGroupBillTypeExt() {
		PluginProxy<ICalSynGroupBillEx> pluginProxy = PluginProxy.create(
				null,
				ICalSynGroupBillEx.class,
				"FI_CAL_GROUPBILLTYPEEX_EXCLUDE",
				null);
		boolean isHasGroupBillTypeExt = pluginProxy.getPlugins().size() > 0;
		return isHasGroupBillTypeExt;
	}
	
	public Map<String, Set<Long>> loadExtGenBilltypeMap() {
		PluginProxy<ICalSynGroupBillEx> pluginProxy = PluginProxy.create(
				null,
				ICalSynGroupBillEx.class,
				"FI_CAL_GROUPBILLTYPEEX_EXCLUDE",
				null);
		// With no bill type plugin, an immutable empty map is returned without calling
		// callReplace.
		if (pluginProxy.getPlugins().isEmpty()) {
			return Collections.emptyMap();
		}

		Map<String, Set<Long>> mergedMap = new HashMap<>(8);

		List<Map<String, Set<Long>>> resultList = pluginProxy.callReplace(plugin -> {
			Map<String, Set<Long>> map = plugin.getGenCoRecordBilltypeMap();
			return map == null ? Collections.emptyMap() : map;
		});

		if (resultList != null) {
			resultList.forEach(map -> {
				if (map == null) {
					return;
				}
				map.forEach((bizentityobject, billtypeIds) -> {
					// Entries with an empty business entity key or no bill type ids are skipped;
					// ids for the same key from several plugins are unioned.
					if (StringUtils.isEmpty(bizentityobject) || billtypeIds == null || billtypeIds.isEmpty()) {
						return;
					}
					mergedMap.computeIfAbsent(bizentityobject, k -> new HashSet<>(8)).addAll(billtypeIds);
				});
			});
		}

		return mergedMap;
	}
}
