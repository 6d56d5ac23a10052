/*
 * Gathers voucher lookup rows for the cost adjustment bills in billIds. Bills already marked as
 * vouchered go straight into the inherited builder. The remaining bills are traced to the finance
 * payables and business bills behind them. getCacheId splits the loaded rows into three groups. It
 * fills id sets and maps, plus a temporary dataset of (adjustment, cost record, source bill)
 * triples. The private queries widen those sets through unclear payables, charge-off payables and
 * sibling business bills. The triples are then merged by business bill and passed with the id sets
 * to queryOtherBillVoucher, and extension plugins append their own rows before getDataSetCacheId
 * is returned.
 */
package kd.fi.cal.business.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.sdk.fi.cal.extpoint.accountfrm.ICalAccountFrmEx;

public class AdjustStdDiffAccount4Frm extends AbstractAccount4Frm {

	public AdjustStdDiffAccount4Frm(Map<String, Object> paramMap) {
		super(paramMap);
	}

	@Override
	public Set<String> getCacheId() {
		// The entryentity fields produce one row per entry, so a bill with several entries appears
		// several times.
		String selectFields = "id,calorg,createtype,isvoucher,voucherid,entryentity.invbillid as invbillid,"
				+ "entryentity.srcbillid as srcbillid,ischargeoff";
		DataSet billDS = getDataSetByPartition(billIds, selectFields, billType);
		// distinct only collapses rows that are identical in every selected field, so entries with
		// different invbillid or srcbillid stay as separate rows.
		billDS = billDS.distinct();
		// Only outputs 0, 1 and 2 are read: vouchered bills, unvouchered B/U/D bills and
		// unvouchered B-A1/I/J bills. A row matching none of the three filters is ignored.
		DataSet[] billDSs = billDS.splitByFilter(new String[] { "isvoucher = true",
				"isvoucher = false and createtype in ('B','U','D')", "isvoucher = false and createtype in ('B-A1','I','J')" }, false);
		//生成凭证的 + 取生成凭证单据id
		for (Row row : billDSs[0]) {
			Long id = row.getLong("id");
			boolean isvoucher = row.getBoolean("isvoucher");
			Long voucherid = row.getLong("voucherid");
			if (isvoucher) {
				// Row layout is entity, voucher id, bill id, which is the same shape the extension
				// plugins append.
				builder.append(new Object[] { billType, voucherid, id });
			}
		}

		//获取应付单关联信息
		Set<Long> CRIds = new HashSet<>(16);// 成本记录id
		Set<Long> apBillIds = new HashSet<>(16);// 应付单id
		// 回写财务应付相关信息
		Set<Long> unclearApBillIds = new HashSet<>(16);// 未清账财务应付单id
		Map<Long, Set<Long>> unclearApBill2AdjuIdsMap = new HashMap<>(16);// 未清账财务应付单id->调整单id映射关系
		Map<Long, Set<Long>> unclearApBill2CRidsMap = new HashMap<>(16);// 未清账财务应付单id->成本记录id映射关系
		// 回写核销应付相关信息
		Set<Long> chargeoffApBillIds = new HashSet<>(16);//需要回写核销应付单id
		Map<Long, Set<Long>> chargeoffApBill2AdjuIdsMap = new HashMap<>(16);// 核销应付单id->调整单id映射关系
		Map<Long, Set<Long>> chargeoffApBill2CRidsMap = new HashMap<>(16);// 核销应付单id->成本记录id映射关系

		// Payable or business bill id mapped to the adjustment ids linked to it. The merge after
		// the join also adds to it, and it is passed to queryOtherBillVoucher.
		Map<Long, Set<Long>> apBill2calBillIdsMap = new HashMap<>(4);//必须要回写的单据,不需要考虑行业场景

		// 回写相关应收应付相关信息
		RowMeta outRowMeta = new RowMeta(new Field[] { new Field("adjid", DataType.LongType),
				new Field("invbillid", DataType.LongType), new Field("srcbillid", DataType.LongType) });
		// Triples collected here are joined on invbillid to cost records, so each adjustment can
		// be grouped by business bill.
		DataSetBuilder adjBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(outRowMeta);
		for (Row row : billDSs[1]) {
			Long id = row.getLong("id");
			Long srcbillid = row.getLong("srcbillid");
			Long calorgid = row.getLong("calorg");
			Long invbillid = row.getLong("invbillid");
			String createtype = row.getString("createtype");
			boolean ischargeoff = row.getBoolean("ischargeoff");

			apBillIds.add(srcbillid);
			CRIds.add(invbillid);
			// Charge-off rows take priority over the createtype checks. Write-off rows go to the
			// triple builder, and all other rows map directly from srcbillid to the adjustment id.
			if (ischargeoff) {
				chargeoffApBillIds.add(srcbillid);
				Set<Long> adjIds = chargeoffApBill2AdjuIdsMap.computeIfAbsent(srcbillid, k -> new HashSet<>(4));
				adjIds.add(id);
				Set<Long> CRids = chargeoffApBill2CRidsMap.computeIfAbsent(srcbillid, k -> new HashSet<>(4));
				CRids.add(invbillid);
			} else if (CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createtype)
					|| CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue().equals(createtype)) {
				adjBuilder.append(new Object[] { id, invbillid, srcbillid });
			}else{
				Set<Long> adjIds = apBill2calBillIdsMap.computeIfAbsent(srcbillid, k -> new HashSet<>(4));
				adjIds.add(id);
			}

			// This check is independent of the branch above. A PUR_WIRTEOFF row under an UNCLEAR
			// discharge type is therefore both a triple and an unclear-payable entry.
			String dischargetype = getDisChargeType(calorgid);
			if (CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createtype)
					&& DischargeTypeEnum.UNCLEAR.getValue().equals(dischargetype)) {
				unclearApBillIds.add(srcbillid);
				Set<Long> adjIds = unclearApBill2AdjuIdsMap.computeIfAbsent(srcbillid, k -> new HashSet<>(4));
				adjIds.add(id);
				Set<Long> CRids = unclearApBill2CRidsMap.computeIfAbsent(srcbillid, k -> new HashSet<>(4));
				CRids.add(invbillid);
			}
		}

		//获取业务单关联信息
		Set<Long> busBillIds = new HashSet<>(16);
		Set<Long> busAdjBillIds = new HashSet<>(16);//调整生成的业务单id,不包含冲销的业务调整单
		Map<Long, Set<String>> busAdjBillId2Adj_InvMap = new HashMap<>(16);//暂估调整生成的业务单id ->调整单id_成本记录id映射关系

		for (Row row : billDSs[2]) {
			Long id = row.getLong("id");
			Long srcbillid = row.getLong("srcbillid");
			Long invbillid = row.getLong("invbillid");
			String createtype = row.getString("createtype");
			// Only estimate-adjustment rows feed busAdjBillIds. Their adjustment and cost record
			// ids are kept as one string, for example 101 and 7 become "101_7", and are split
			// apart again when sibling bills are linked.
			if (CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue().equals(createtype)) {//采购暂估调整
				adjBuilder.append(new Object[] { id, invbillid, srcbillid });
				busAdjBillIds.add(srcbillid);
				Set<String> adj_invs = busAdjBillId2Adj_InvMap.computeIfAbsent(srcbillid, k -> new HashSet<>(4));
				adj_invs.add(id + "_" + invbillid);
			}else{
				Set<Long> adjIds = apBill2calBillIdsMap.computeIfAbsent(srcbillid, k -> new HashSet<>(4));
				adjIds.add(id);
			}
			busBillIds.add(srcbillid);
			CRIds.add(invbillid);
		}

		Set<Long> adjIds;
		Set<Long> CRids;
		//获取未清账应付单关联生成pfm业务单id
		Map<Long, Set<Long>> apChareBusBillMap = queryApChareBusBill(unclearApBillIds);
		appendOpKeyLog("unclearApBillIds", unclearApBillIds);
		appendOpKeyLog("finApBill2BusBillIds", apChareBusBillMap);
		for (Map.Entry<Long, Set<Long>> entry : apChareBusBillMap.entrySet()) {
			Long finApBillId = entry.getKey();
			Set<Long> busBills = entry.getValue();
			// Keys returned are srcfinbillid values taken from unclearApBillIds, so both lookups
			// find a set. Every combination is appended: 2 cost records × 3 business bills × 1
			// adjustment gives 6 triples.
			adjIds = unclearApBill2AdjuIdsMap.get(finApBillId);
			CRids = unclearApBill2CRidsMap.get(finApBillId);
			busBillIds.addAll(busBills);
			for (Long crid : CRids) {
				for(Long busBill : busBills){
					for(Long adjId : adjIds){
						adjBuilder.append(new Object[] { adjId, crid, busBill });
					}
				}
			}
		}
		//核销应付单关联财务应付
		Map<Long, Long> ap2ChargeoffApMap = queryChargeOffApBill(chargeoffApBillIds);
		appendOpKeyLog("chargeoffApBillIds", chargeoffApBillIds);
		appendOpKeyLog("ap2ChargeoffApMap", ap2ChargeoffApMap);
		for (Map.Entry<Long, Long> entry : ap2ChargeoffApMap.entrySet()) {
			Long finApBillId = entry.getKey();
			Long chargeOffApBill = entry.getValue();
			adjIds = chargeoffApBill2AdjuIdsMap.get(finApBillId);
			CRids = chargeoffApBill2CRidsMap.get(finApBillId);
			// The charge-off finance payable is added to apBillIds so that its own vouchers are
			// queried with the others.
			apBillIds.add(chargeOffApBill);
			for (Long crid : CRids) {
				for(Long adjId : adjIds){
					adjBuilder.append(new Object[] { adjId, crid, chargeOffApBill});
				}
			}
		}

		//调整生成的业务单还要关联调整的业务单（冲销的业务调整单）
		Map<Long, Set<Long>> busAdjMap = queryBusAdjMap(busAdjBillIds);
		for(Map.Entry<Long, Set<Long>> entry : busAdjMap.entrySet()){
			Long busid = entry.getKey();
			Set<Long> reBusids = entry.getValue();
			Set<String> adj_invs = busAdjBillId2Adj_InvMap.get(busid);
			for(String adj_inv : adj_invs){// 调整单id_成本记录id
				// Index 0 is the adjustment id and index 1 is the cost record id, as packed when
				// the string was built.
				String[] adj_invArr = adj_inv.split("_");
				for(Long reBusid : reBusids){
					busBillIds.add(reBusid);
					adjBuilder.append(new Object[] { Long.valueOf(adj_invArr[0]), Long.valueOf(adj_invArr[1]), reBusid });
				}
			}
		}

		// The join is INNER, so triples whose invbillid has no cost record row are dropped here.
		DataSet costRecordId2BizBillIdDS = getDataSetByPartition(CRIds, "id,bizbillid", "cal_costrecord");
		DataSet adjDS = adjBuilder.build();
		adjDS = adjDS.join(costRecordId2BizBillIdDS, JoinType.INNER).on("invbillid", "id")
				.select(new String[] { "adjid", "srcbillid" }, new String[] { "bizbillid" }).finish();
		// Removes duplicate (adjid, srcbillid, bizbillid) rows before concatenation.
		adjDS = adjDS.distinct();
		// 根据源单id对调整单id进行归并
		DataSet adj2ApbillDS = adjDS.groupBy(new String[] { "bizbillid" }).groupConcat("adjid", "adjids", ",").groupConcat("srcbillid", "srcbillids", ",").finish();
		for (Row row : adj2ApbillDS) {
			String adjids = row.getString("adjids");
			String srcbillids = row.getString("srcbillids");
			Set<Long> adjIdSet = new HashSet<>(4);
			for (String adjid : adjids.split(",")) {
				adjIdSet.add(Long.valueOf(adjid));
			}
			for (String srcbillid : srcbillids.split(",")) {
				Set<Long> adjIdSet2 = apBill2calBillIdsMap.computeIfAbsent(Long.valueOf(srcbillid), k -> new HashSet<>(4));
				adjIdSet2.addAll(adjIdSet);
			}
		}
		//不属于行业相关的单据
		Map<String, Set<Long>> apEntity2ApBillidsMap = new HashMap<>(4);
		apEntity2ApBillidsMap.put("ap_finapbill", apBillIds);
		apEntity2ApBillidsMap.put("ap_busbill", busBillIds);
		// 查询单据凭证和生成单据
		queryOtherBillVoucher(apEntity2ApBillidsMap,apBill2calBillIdsMap);

		// Runs after the built-in lookups, so plugin rows are added on top of them.
		invokeAccountFrmExtPoint();
		return getDataSetCacheId();
	}

	private void invokeAccountFrmExtPoint(){
		// Each plugin registered for this extension point may supply extra rows. If no plugin is
		// registered, or every plugin returns null or an empty list, nothing is added.
		PluginProxy<ICalAccountFrmEx> pluginProxy = PluginProxy.create(ICalAccountFrmEx.class,"FI_CAL_ACCOUNTFRM_EX");
		List<ICalAccountFrmEx> plugins = pluginProxy.getPlugins();
		if(plugins == null || plugins.isEmpty()){
			return ;
		}
		for(ICalAccountFrmEx plugin : plugins){
			List<Map<String,Object>> extData = plugin.getSourceBillVoucherInfo();
			if(extData == null || extData.isEmpty()){
				continue;
			}
			for(Map<String,Object> item : extData){
				// Each map must hold a String "entity" and Long "voucherid" and "sourcebillid". A
				// value of any other type throws ClassCastException on the cast.
				String entity = (String)item.get("entity");
				Long voucherid = (Long)item.get("voucherid");
				Long sourcebillid = (Long)item.get("sourcebillid");
				builder.append(new Object[] { entity, voucherid, sourcebillid });
			}
		}
	}

	/**
	 * 根据业务调整单返回调整单关联的业务单
	 * 场景：
	 *    暂估调整生成的pfm业务调整单，会生成一条负责调整生成的蓝字业务调整单，一条冲销的红字业务调整单
	 *    两条业务调整单的源头是一条采购入库单，此时，我们才需要拿的应付单时，故而将调整生成的整条业务调整单的源单id，与
	 *    生成的全部源单id建立关系
	 */
	private Map<Long, Set<Long>> queryBusAdjMap(Set<Long> busBillIds){

		appendOpKeyLog("busAdjBillIds",busBillIds);
		// An empty id set returns this empty map before any query runs.
		Map<Long, Set<Long>> map = new HashMap<>(4);

		if(busBillIds.isEmpty()){
			return map;
		}
		// 先获取源单id
		List<Input> inputs = new ArrayList<>(4);
		// TO_CHAR plus the StringType field make the revaluation source a string. This matches the
		// string ids used below to filter sourcebillid and as the join key.
		RowMeta rowMeta = ORM.create().createRowMeta("ap_busbill", "id,TO_CHAR(revaluasrcbusbillid) as revaluasrcbusbillid");
		rowMeta.getField("revaluasrcbusbillid").setDataType(DataType.StringType);
		// Ids are queried in batches of split_size to keep each IN list bounded.
		Lists.partition(Arrays.asList(busBillIds.toArray(new Long[0])), split_size).forEach(list -> {
			QFilter filter = new QFilter("id", "in", list);
			Input input = new OrmInput(this.getClass().getName(), "ap_busbill", "id,TO_CHAR(revaluasrcbusbillid) as revaluasrcbusbillid",
					filter.toArray(), rowMeta);
			inputs.add(input);
		});
		DataSet busAdjDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
		Set<String> sourcebillids = new HashSet<>(4);
		// Iterates a copy so busAdjDS is still available for the join below.
		for(Row row : busAdjDS.copy()){
			String idStr = row.getString("revaluasrcbusbillid");
			// Bills without a revaluation source contribute nothing and so get no entry in the
			// result.
			if(StringUtils.isEmpty(idStr)){
				continue;
			}
			sourcebillids.add(idStr);
		}
		appendOpKeyLog("busAdjBusBillIds",sourcebillids);

		//查询源单id对应的业务单
		List<Input> reinputs = new ArrayList<>(4);
		Lists.partition(Arrays.asList(sourcebillids.toArray(new String[0])), split_size).forEach(list -> {
			QFilter filter = new QFilter("sourcebillid", "in", list);
			Input input = new OrmInput(this.getClass().getName(), "ap_busbill", "id as reid,sourcebillid", filter.toArray());
			reinputs.add(input);
		});
		// With no sources there is nothing to query and the empty map is returned.
		if(reinputs.isEmpty()){
			return map;
		}
		DataSet rebusAdjDS = Algo.create(this.getClass().getName()).createDataSet(reinputs.toArray(new OrmInput[0]));
		// Pairs each original bill id with every business bill whose sourcebillid equals that
		// bill's revaluation source.
		DataSet dataSet = rebusAdjDS.join(busAdjDS, JoinType.INNER).on("sourcebillid","revaluasrcbusbillid")
				.select(new String[]{"reid"},new String[]{"id"}).finish();

		for(Row row : dataSet){
			Long id = row.getLong("id");
			Long reid = row.getLong("reid");

			Set<Long> reids = map.computeIfAbsent(id, k -> new HashSet<>(4));
			reids.add(reid);
		}
		appendOpKeyLog("busAdjBusChargOffBillIds",sourcebillids);
		return map;
	}

	/**
	 * 查询需要回写的核销应付单与对应的源单id
	 */
	private Map<Long, Long> queryChargeOffApBill(Set<Long> chargeoffApBillIds) {
		Map<Long, Long> resultMap = new HashMap<>(4);
		if (chargeoffApBillIds.isEmpty()) {
			return resultMap;
		}
		List<Input> inputs = new ArrayList<>(4);
		Lists.partition(Arrays.asList(chargeoffApBillIds.toArray(new Long[0])), split_size).forEach(list -> {
			// Finds finance payables whose sourcebillid is one of the charge-off ids.
			QFilter filter = new QFilter("sourcebillid", "in", list);
			Input input = new OrmInput(this.getClass().getName(), "ap_finapbill", "id,sourcebillid", filter.toArray());
			inputs.add(input);
		});
		if(inputs.isEmpty()){
			return resultMap;
		}
		DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
		for (Row row : billDS) {
			Long sourcebillid = row.getLong("sourcebillid");
			Long id = row.getLong("id");
			resultMap.put(sourcebillid, id);
		}
		return resultMap;
	}

	/**
	 * 获取未清账的应付单关联pfm业务单id
	 */
	protected Map<Long,Set<Long>> queryApChareBusBill(Set<Long> unclearApBillIds){
		// Restricts the business bills to the current orgId, and is combined into every batch
		// filter.
		QFilter orgFilter = new QFilter("org", "=", orgId);

		List<Input> inputs = new ArrayList<>(4);
		Lists.partition(Arrays.asList(unclearApBillIds.toArray(new Long[0])), split_size).forEach(list -> {
			QFilter filter = new QFilter("srcfinbillid", "in", list);
			filter.and(orgFilter);
			Input input = new OrmInput(this.getClass().getName(), "ap_busbill", "id,srcfinbillid", filter.toArray());
			inputs.add(input);
		});
		Map<Long, Set<Long>> finApBill2BusBillIds = new HashMap<>(4);
		// An empty input set gives no batches and therefore an empty map.
		if (inputs.isEmpty()) {
			return finApBill2BusBillIds;
		}
		DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
		for (Row row : billDS) {
			Long finapbill = row.getLong("srcfinbillid");
			Long busbill = row.getLong("id");
			// One finance payable can map to several business bills, so the values are sets.
			Set<Long> busBillIds = finApBill2BusBillIds.computeIfAbsent(finapbill,k->new HashSet<Long>(4));
			busBillIds.add(busbill);
		}
		return finApBill2BusBillIds;
	}

}
