/*
 * Looks up cost prices from configured price schemes (cal_pricescheme), either for cost record
 * entries (by entry id) or for loose entry rows passed in as maps. The public methods first load
 * and rank the schemes. They then query the destination rows and collect cost accounts, materials,
 * business bill ids and the latest book date. createSrcDataSetMap turns each scheme entry's price
 * settings into a prepared source DataSet, using the price library, the cal_costprice rows, the
 * current periods and balance or cost-record queries. Each destination row is then narrowed to its
 * dimensions, reduced to the newest row or a weighted sum, and mapped to destination price
 * columns. Results land in resultMap, in costRecordDetailUpdateList or in a per-row map. All of
 * this passes through instance fields that are filled in a fixed order and never reset.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.DateUtils;

/**
 * Every lookup map, id set and result collection below is filled as a side effect of the public
 * calls and is not cleared afterwards, so an instance carries its results and caches into any
 * later call made on it.
 */
public class CostPriceHelper {

	private static Log log = LogFactory.getLog(CostPriceHelper.class);
	/**
	 * Primary key passed to loadSingleFromCache for the cal_pricelib record whose entry rows
	 * become priceLibMap.
	 */
	private static final long CAL_PRICELIB_PAGEID = 747819409392815104L;

	/**
	 * ANDed into every source query built in createSrcMap; null adds nothing.
	 * getPriceFromCostRecordEntryIds takes it from the caller, getPriceFromEntry builds a
	 * cost-account equality.
	 */
	private QFilter srcDataSetFilter = null; //单据过滤条件
	/**
	 * For price type C, createSrcMap keeps only source records of these bills; for other
	 * cost-record sources it excludes them, so a destination bill's own records are not used as
	 * its price source.
	 */
	private Set<Long> srcBillIds = new HashSet<>(16);//源单据过滤id，实时移动、先进先出时，特殊过滤
	/**
	 * When set, createSrcDataSetMap keeps only this scheme entry and
	 * createCostPriceBySchemeFromCostRecord skips every other entry.
	 */
	private String singleCostPriceNum = null; //单对象取价时传入的取价方案编码，正常情况为null
	private Set<Long> costAccountIds = new HashSet<>(16);
	private Set<Long> materialIds = new HashSet<>(16);
	/**
	 * Prepared source data per cost price number; consumers take a copy before filtering so the
	 * stored set can serve the next destination row.
	 */
	private Map<String,DataSet> srcDataSetMap = new HashMap<String,DataSet>();
	/**
	 * Type per cost price number, read from cal_costprice entry.type in createCostPriceMap.
	 */
	private Map<String,String> srcPriceTypeMap = new HashMap<String,String>();
	private Map<String,String> srcPriceVars = new HashMap<String,String>(); //源单数据源属性
	/**
	 * Per cost price number, a comma list of "expression as destination field" items, applied with
	 * select to turn source columns into destination price columns.
	 */
	private Map<String,String> srcExp2DestVars = new HashMap<String,String>();
	/**
	 * Destination entry id mapped to its non-zero destination price fields; filled only when the
	 * destination prices are not per cost sub-element.
	 */
	private Map<Long,Map<String,Object>> resultMap = new HashMap<Long,Map<String,Object>>();
	/**
	 * Entry id mapped to the scheme entry's pricedisplay value for the price that matched; used as
	 * the source price name in the result infos.
	 */
	private Map<Object,String> srcPriceDisplayMap = new HashMap<>();
	private List<String> costPriceNumList = new ArrayList<>(); //方案编码
	/**
	 * cal_costprice query rows keyed by price number; duplicate numbers keep the last row read.
	 */
	private Map<String,DynamicObject> costPriceMap = new HashMap<String,DynamicObject>();
	/**
	 * cal_pricelib entry rows keyed by pricenum, giving isdetail, costsubelement, entityobject and
	 * priceexp_tag for each price.
	 */
	private Map<String,DynamicObject> priceLibMap = new HashMap<String,DynamicObject>();
	private Map<String,Boolean> srcIsDetailMap = new HashMap<String,Boolean>(); //方案源单据是否为明细
	private Map<String,Boolean> destIsDetailMap = new HashMap<String,Boolean>(); //方案目标是否为明细
	private Map<String,List<Object>> srcCostSubElementIdMap = new HashMap<String,List<Object>>();//源单据成本要素
	/**
	 * Same layout as srcCostSubElementIdMap, built from the destination price list.
	 */
	private Map<String,List<Object>> destCostSubElementIdMap = new HashMap<String,List<Object>>();
	/**
	 * Each element is {unit cost, unit cost, entry id, cost sub-element id};
	 * buildCostPriceResultInfos reads indexes 0, 2 and 3.
	 */
	private List<Object[]> costRecordDetailUpdateList = new ArrayList<>();
	/**
	 * Stays true unless createDimMap sees price dimension C; while true, getPriceDimSet goes
	 * straight to the cost-account entry of dimMap.
	 */
	private boolean onlyCostAccount = true;
	/**
	 * String form of the cost account pk, the fallback key into dimMap.
	 */
	private String costAccountId = null;
	/**
	 * Field names whose row values, each followed by "_", form the prefix of dimMap keys in
	 * getPriceDimSet.
	 */
	private Set<String> dimSet = new HashSet<>();
	/**
	 * Maps a key (cost account id, or dimension-value prefix plus material or group number) to the
	 * fields a source row must match.
	 */
	private Map<String,Set<String>> dimMap = new HashMap<>();
	/**
	 * Divide-basis field names from cal_bd_dividebasis, split on commas; set only by
	 * getPriceFromEntry.
	 */
	private String[] dividebasis = null;

	private Map<Long,DynamicObject> currentPeriodMap = new HashMap<Long,DynamicObject>(16); //当前期间
	private Map<Long,Long> currentPeriodTypeMap = new HashMap<Long,Long>(16); //当前期间类型
	private Map<Long,DynamicObjectCollection> beforePeriodCols = new HashMap<Long,DynamicObjectCollection>(16); //当期间前期间
	/**
	 * Latest bookdate among the destination rows; becomes the end of the one-year window in
	 * getBeforePeriodFilters when no period count is configured.
	 */
	private Date maxBookDate = null;
	private CostPriceRangeHelper costPriceRangeHelper;
	/**
	 * Extension dimension fields, each with a leading comma, appended to the balance, recent cost
	 * and "base" select lists.
	 */
	private StringBuilder cal_balance_ex = new StringBuilder();
	/**
	 * Same extension fields for cost record selects, written as "entryname.field as field" when
	 * the field sits on an entry.
	 */
	private StringBuilder cal_costrecord_ex = new StringBuilder();
	private StringBuilder cal_costadjustbill_ex = new StringBuilder();
	/**
	 * Chooses between BalanceUncompressHelper and direct cal_balance / cal_balance_subentity
	 * queries for balance sources.
	 */
	protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

	//用于取价的维度有公用引入的维度，有非公用引入到主档的维度
	private Set<Long> notEmptyCalRangeIds = new HashSet<>(16);//多个规则引入到一个核算维度的数据包

	//计算扩展维度查询字段，以及存在分录的核算范围
	public CostPriceHelper(){

		// Divide-basis and calculation-dimension settings are joined so that any name outside the
		// fixed standard list below becomes an extension select field.
		String dividebasisStr = CommonSettingHelper.getDivideBasisStr();
		String caldimensionStr = CommonSettingHelper.getCalDimensionStr();

		// For example, if the settings list a field ext1 that is not in the standard list,
		// cal_balance_ex gains ",ext1". If ext1 sits on an entry named entry in the cost record
		// entity, cal_costrecord_ex gains ",entry.ext1 as ext1".
		String[] calRealDims = (dividebasisStr + "," + caldimensionStr).split(",");
		MainEntityType costRecordDataEntity = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
		MainEntityType costAdjustDataEntity = EntityMetadataCache.getDataEntityType("cal_costadjustbill");
		// Standard dimension fields already written out in selectFields; only fields outside this
		// list are added as extensions.
		List<String> calDimList = Arrays.asList("calorg,costaccount,material,owner,storageorgunit,warehouse,location,lot,project,assist".split(","));

		for (String dim : calRealDims) {
			if(!calDimList.contains(dim)) {
				cal_balance_ex.append(",").append(dim);
				// 设置成本计算记录的扩展字段值
				IDataEntityProperty costRecordEntity = costRecordDataEntity.findProperty(dim);
				// Entry-level properties are qualified with their entry name and aliased back to
				// the bare name, so every source select exposes the same column name for dimension
				// filtering.
				if (costRecordEntity != null && costRecordEntity.getParent() instanceof EntryType) {
					cal_costrecord_ex.append(",").append(costRecordEntity.getParent().getName()).append(".")
							.append(dim).append(" as ").append(dim);
				} else {
					cal_costrecord_ex.append(",").append(dim);
				}
				// 设置成本调整扩展字段值
				IDataEntityProperty costAdjustEntity = costAdjustDataEntity.findProperty(dim);
				if (costAdjustEntity != null && costAdjustEntity.getParent() instanceof EntryType) {
					cal_costadjustbill_ex.append(",").append(costAdjustEntity.getParent().getName()).append(".")
							.append(dim).append(" as ").append(dim);
				} else {
					cal_costadjustbill_ex.append(",").append(dim);
				}
			}
		}
		// Calculation ranges with status C and enabled are read from cache. Those that have entry
		// rows go into notEmptyCalRangeIds, which makes getPriceDimensionSet match on calrange
		// instead of the divide-basis fields.
		QFilter filter = new QFilter("status", "=", "C");
		filter.and("enable","=","1");
		Map<Object, DynamicObject> calrangeMap = BusinessDataServiceHelper.loadFromCache(
				"cal_bd_calrange",
				filter.toArray());
		for (DynamicObject info : calrangeMap.values()) {
			DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
			if(entry != null && entry.size()>0) {
				notEmptyCalRangeIds.add(info.getLong("id"));
			}
		}
		costPriceRangeHelper = new CostPriceRangeHelper();
	}

	/**
	 * 实时移动加权单据时候调用
	 */
	public CostPriceResultInfo[] getPrice4MoveAddAverage(List<Long> costRecordEntryIds,QFilter q){
		// Because the catch block rethrows, result building only runs after a normal pass, so
		// errmsg is still empty when it is formatted into a no-price message.
		String errmsg = "";
		try{
			// Adds enable = 1 to the caller's filter object itself, so only enabled schemes are
			// loaded.
			q.and("enable","=","1");
			DynamicObject[] matchSchemeInfos = BusinessDataServiceHelper.load("cal_pricescheme",
					"number,priceobject,entityobject,billfilter_tag,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice,rangetype,accountcosttype,entryentity.org"
					,q.toArray());
			if(matchSchemeInfos == null || matchSchemeInfos.length == 0) {
				return null;
			}
			//排序
			matchSchemeInfos = costPriceRangeHelper.reset_rank(matchSchemeInfos);
			if(matchSchemeInfos == null || matchSchemeInfos.length == 0) {
				return null;
			}
			// Each scheme re-queries the destination rows. Ids, periods, source sets and results
			// from earlier schemes stay in the fields and add to the next one.
			for(DynamicObject matchSchemeInfo : matchSchemeInfos){
				QFilter qbill = new QFilter("entry.id","in",costRecordEntryIds);
				// Only rows with calbilltype OUT or entries with ispresent 0 are priced here.
				qbill.and(new QFilter("calbilltype","=","OUT").or("entry.ispresent","=","0"));
				DataSet destDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
						"cal_costrecord",
						this.selectFields("dest"),qbill.toArray(),null);

				//根据核算组织类型过滤取价基础数据
				Set<Long> costAccountIds = new HashSet<>();
				// Iterates a copy so destDataSet can still be passed to rangeFilter. This local
				// set shadows the field, which is filled later by
				// createCostAccountAndMaterialFilter.
				for (Row row : destDataSet.copy()) {
					costAccountIds.add(row.getLong("costaccount"));
				}
				// Must run before rangeFilter, which filters by scheme range using the prepared
				// cost account types.
				costPriceRangeHelper.prepareCostAccountType(costAccountIds);

				//取价优先级判定
				destDataSet = costPriceRangeHelper.rangeFilter(destDataSet,matchSchemeInfo);
				Map<Long, Integer> destEntryIdPriceLevel = costPriceRangeHelper.getDestEntryId_priceLevel();
				log.info("CostPrice4Others-进行取价优先级判定分录数据"+destEntryIdPriceLevel);

				// Must precede createSrcDataSetMap: createSrcMap builds its source filters from
				// the cost account, material and bill id sets, and getBeforePeriodFilters uses
				// maxBookDate.
				this.createCostAccountAndMaterialFilter(destDataSet.copy());
				this.createSrcDataSetMap(matchSchemeInfo);
				for (Row row : destDataSet) {
					//取价优先级判定
					this.costPriceRangeHelper.initDestEntryId_priceLevel(row.getLong("entry.id"));
					this.createCostPriceBySchemeFromCostRecord(matchSchemeInfo,row);
				}
			}
		}catch(Exception e){
			errmsg = e.getMessage();
			log.error("CostPriceHelper getPrice4MoveAddAverage",e);
			throw e;
		}

		//解析价格数据
		CostPriceResultInfo[] resultInfos = this.buildCostPriceResultInfos(errmsg);
		log.info("实时移动/先进先出取价结果："+Arrays.asList(resultInfos));
		return resultInfos;
	}

	/**
	 * Groups the update list by entry id. For example, {5, 5, 100L, 7L} and {3, 3, 100L, 8L} give
	 * one successful detail info for entry 100 with sub-element 7 → 5 and 8 → 3. With an empty
	 * list, a single failure info keyed by "0" carries the formatted message.
	 */
	private CostPriceResultInfo[] buildCostPriceResultInfos(String errmsg) {
		Map<Object,CostPriceResultInfo> infoMap = new HashMap<>(16);
		if(!this.costRecordDetailUpdateList.isEmpty()){
			for (Object[] detail : costRecordDetailUpdateList) {
				// Sub-element id and price are parsed through toString, so any numeric type stored
				// in the array is accepted.
				Long costSubElementId = Long.valueOf(detail[3].toString());
				BigDecimal costPrice = new BigDecimal(detail[0].toString());
				Object entryId = detail[2];

				CostPriceResultInfo info = infoMap.get(entryId);
				if(info == null){
					info = new CostPriceResultInfo();
					info.setSuccess(true);
					info.setDetail(true);
					info.setEntryId((Long)entryId);
					infoMap.put(entryId, info);
				}
				info.putCostSubElementUnitcostMap(costSubElementId, costPrice);
				// Overwritten on each array for the same entry, with the display name recorded for
				// that entry id.
				info.setSrcPriceName(this.srcPriceDisplayMap.get(entryId));
			}
		}else{
			CostPriceResultInfo info = new CostPriceResultInfo();
			info.setSuccess(false);
			String errorMsg = String.format(ResManager.loadKDString("未取到价格。原因为：%1$s。", "CostPriceHelper_1", "fi-cal-business"),errmsg);
			info.setErrMsg(errorMsg);
			infoMap.put("0", info);
		}
		return infoMap.values().toArray(new CostPriceResultInfo[infoMap.size()]);
	}

	/**
	 * Iterates the DataSet it is given, so callers pass a copy to keep their own set usable.
	 */
	private void createCostAccountAndMaterialFilter(DataSet destDataSet){
		for (Row row : destDataSet) {
			this.costAccountIds.add(row.getLong("costaccount"));
			this.materialIds.add(row.getLong("material"));
			this.srcBillIds.add(row.getLong("bizbillid"));
			Date bookdate = row.getDate("bookdate");
			// Keeps the latest book date; the first row seeds it.
			if(maxBookDate == null || bookdate.after(maxBookDate)){
				maxBookDate = bookdate;
			}
		}
	}

	/**
	 * Same scheme loop as getPrice4MoveAddAverage but without cost-account type preparation or the
	 * OUT/ispresent filter. It returns the shared resultMap, which may be empty but is non-null
	 * once any scheme was loaded.
	 */
	public Map<Long,Map<String,Object>> getPriceFromCostRecordEntryIds(List<Long> costRecordEntryIds,QFilter q,String costPriceNumber,QFilter srcFilter){
		this.srcDataSetFilter = srcFilter;
		q.and("enable","=","1");
		DynamicObject[] matchSchemeInfos = BusinessDataServiceHelper.load("cal_pricescheme",
				"number,entityobject,billfilter_tag,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice,rangetype,accountcosttype,entryentity.org",
				q.toArray());
		if(matchSchemeInfos == null || matchSchemeInfos.length == 0) {
			return null;
		}
		//排序
		matchSchemeInfos = costPriceRangeHelper.reset_rank(matchSchemeInfos);
		if(matchSchemeInfos == null || matchSchemeInfos.length == 0) {
			return null;
		}

		for(DynamicObject matchSchemeInfo : matchSchemeInfos){
			// Set on every pass with the same value; createSrcDataSetMap and the per-row pricing
			// both read it.
			this.singleCostPriceNum = costPriceNumber;
			QFilter qbill = new QFilter("entry.id","in",costRecordEntryIds);
			DataSet destDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"cal_costrecord",
					this.selectFields("dest"),qbill.toArray(),null);

			//取价优先级判定
			destDataSet = costPriceRangeHelper.rangeFilter(destDataSet,matchSchemeInfo);
			Map<Long, Integer> destEntryIdPriceLevel = costPriceRangeHelper.getDestEntryId_priceLevel();
			log.info("CostPrice4Others-进行取价优先级判定分录数据"+destEntryIdPriceLevel);

			this.createCostAccountAndMaterialFilter(destDataSet.copy());
			this.createSrcDataSetMap(matchSchemeInfo);
			for (Row row : destDataSet) {
				//取价优先级判定
				this.costPriceRangeHelper.initDestEntryId_priceLevel(row.getLong("entry.id"));
				this.createCostPriceBySchemeFromCostRecord(matchSchemeInfo,row);
			}
		}
		return this.resultMap;
	}

	/**
	 * 按分录数据取价，返回行号与价格的对应关系
	 */
	public Map<Integer, Map<String, Object>> getPriceFromEntry(
			List<Map<String, Object>> parms, QFilter q, String costPriceNumber,
			DynamicObject costAccount) {
		// An empty parms list returns null. Otherwise exactly one scheme is loaded, and each row's
		// price map is keyed by its rowIndex; rows with no price are left out.
		if(!parms.isEmpty()){
			// The cost account's divide-basis pk is used to read the comma list of divide-basis
			// field names.
			Object dividebasisId = costAccount.getDynamicObject("dividebasis").getPkValue();
			this.dividebasis = QueryServiceHelper.queryOne("cal_bd_dividebasis", "id,dividebasis", new QFilter("id","=",dividebasisId).toArray()).getString("dividebasis").split(",");
			this.costAccountId = String.valueOf(costAccount.getPkValue());
			this.costAccountIds.add(costAccount.getLong("id"));
			this.initMaterialids(parms);
			// Source rows are limited to this cost account. No destination query runs here, so
			// maxBookDate and srcBillIds stay unset unless filled by an earlier call.
			this.srcDataSetFilter = new QFilter("costaccount","=",costAccount.getPkValue());
			Map<Integer,Map<String,Object>> maps = new HashMap<Integer, Map<String,Object>>();

			q.and("enable","=","1");
			DynamicObject matchSchemeInfo = BusinessDataServiceHelper.loadSingle("cal_pricescheme",
					"number,entityobject,billfilter_tag,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice"
					,q.toArray());
			if(matchSchemeInfo == null){
				return null;
			}
			// Must run before any row is priced, since getPriceDimSet reads dimSet, dimMap and
			// onlyCostAccount.
			this.createDimMap(matchSchemeInfo,costAccount);
			this.singleCostPriceNum = costPriceNumber;

			this.createSrcDataSetMap(matchSchemeInfo);
			for (Map<String, Object> map : parms) {
				// Cast to int, so rowIndex must be an Integer in each map.
				int rowIndex = (int) map.get("rowIndex");
				Map<String, Object> priceMap = this.getCostPriceBySchemeFromMap(matchSchemeInfo,map);
				if(priceMap != null && !priceMap.isEmpty()){
					maps.put(rowIndex, priceMap);
				}
			}
			return maps;
		}
		return null;
	}

	/**
	 * Each parm must carry a material whose string form parses as a long.
	 */
	private void initMaterialids(List<Map<String, Object>> parms) {
		for (Map<String, Object> parm : parms) {
			materialIds.add(Long.valueOf(parm.get("material").toString()));
		}
	}

	/**
	 * 根据取价方案的取价维度构建维度集合
	 * 取价方案 + 核算体系 + 核算维度
	 */
	private void createDimMap(DynamicObject matchSchemeInfo,DynamicObject costAccount){
		// C takes the divide-basis fields as key dimensions and the dimension map from
		// PriceDimensionHelper. B maps the cost account to calorg, costaccount, material plus the
		// non-empty divide-basis fields. Any other value maps it to calorg, costaccount, material
		// only. Example: B with divide basis "owner,warehouse" gives {calorg, costaccount,
		// material, owner, warehouse}.
		String priceDimension = matchSchemeInfo.getString("pricedimension");
		if("C".equals(priceDimension)){
			//成本会计核算体系上维度也需要
			this.dimSet.addAll(Arrays.asList(this.dividebasis));
			this.dimMap = new PriceDimensionHelper(costAccount.getPkValue()).getCalDimMap();
			this.onlyCostAccount = false;
		}else if("B".equals(priceDimension)){
			this.dimSet.add("costaccount");
			Set<String> set = new HashSet<>();
			set.add("calorg");
			set.add("costaccount");
			set.add("material");
			for (String string : this.dividebasis) {
				// Skips empty names that a leading or doubled comma leaves after split.
				if(!"".equals(string)){
					set.add(string);
				}
			}
			this.dimMap.put(String.valueOf(costAccount.getPkValue()), set);
		}else{
			this.dimSet.add("costaccount");
			Set<String> set = new HashSet<>();
			set.add("calorg");
			set.add("costaccount");
			set.add("material");
			this.dimMap.put(String.valueOf(costAccount.getPkValue()), set);
		}
	}

	/**
	 * Tries the scheme entries in order and returns the first non-empty price map. If no entry
	 * yields a non-zero value, it returns an empty map, which getPriceFromEntry then drops.
	 */
	@SuppressWarnings("unchecked")
	private Map<String,Object> getCostPriceBySchemeFromMap(DynamicObject matchSchemeInfo,Map<String,Object> map) {
		DynamicObjectCollection entryentitys = matchSchemeInfo.getDynamicObjectCollection("entry");

		Map<String,Object> priceMap = new HashMap<String,Object>();
		// Mutates the caller's map so rowIndex is not treated as data.
		map.remove("rowIndex");
		for (DynamicObject cp : entryentitys) {
			String srcVars = this.srcPriceVars.get(cp.getString("costprice")); //源取价方案源单据引入值
			String srcExp2Dest = this.srcExp2DestVars.get(cp.getString("costprice"));
			DataSet srcRowDataSet = this.srcDataSetMap.get(cp.getString("costprice"));
			String priceType = this.srcPriceTypeMap.get(cp.getString("costprice")); //A 期间最新 B 期间加权 "C" 前期数据
			// Entries without a prepared source set (empty, or dropped by the single price number)
			// are skipped.
			if(srcRowDataSet == null){
				continue;
			}
			srcRowDataSet = srcRowDataSet.copy();

			QFilter dimFilter = null;
			// 设置维度
			Set<String> priceDimSet = this.getPriceDimSet(map);
			for (String dim : priceDimSet) {
				Object dimValue = map.get(dim);
				// Only non-empty Strings and non-zero Longs restrict the source rows. A warehouse
				// of 0L, or a value of any other type, leaves that dimension unfiltered.
				if(dimValue != null && (
						((dimValue instanceof String) && !"".equals(dimValue))
						|| ((dimValue instanceof Long) && (Long)dimValue != 0))
						){
					QFilter q = new QFilter(dim,"=",dimValue);
					if(dimFilter == null) dimFilter = q;
					else dimFilter.and(q);
				}
			}

			if(dimFilter != null){
				srcRowDataSet = srcRowDataSet.where(dimFilter.toString());
			}

			// No matching source rows, so the next scheme entry is tried.
			if(srcRowDataSet.copy().isEmpty()){
				continue;
			}
			srcRowDataSet = srcRowDataSet.select(("bookdate,auditdate," + srcVars).split(","));
			if("A".equals(priceType)){//A 期间最新
				// A keeps the single row with the latest bookdate, ties broken by latest
				// auditdate.
				srcRowDataSet = srcRowDataSet.orderBy("bookdate desc,auditdate desc".split(",")).top(1);
			}else if("B".equals(priceType)){ //B 期间加权
				// B sums every matching row into one row. For example, cost 100 / qty 10 and cost
				// 60 / qty 2 become 160 / 12, which the mapped expression turns into a weighted
				// price. Other types keep all rows and only the first is read below.
				GroupbyDataSet groupbyDataSet = srcRowDataSet.groupBy(null);
				for (String var : srcVars.split(",")) {
					groupbyDataSet = groupbyDataSet.sum(var);
				}
				srcRowDataSet = groupbyDataSet.finish();
			}

			// Checks the first row on a copy, so srcRowDataSet is still unread for next().
			boolean hasPrice = this.hasPrice(srcRowDataSet.copy());
			if(hasPrice){
				try{
					// A select that fails here means the price expressions do not fit the source
					// columns, reported as a configuration error.
					srcRowDataSet = srcRowDataSet.select(srcExp2Dest.split(","));
				}catch(Exception e){
					log.error("CostPriceHelper getCostPriceBySchemeFromMap",e);
					throw new KDBizException(ResManager.loadKDString("成本取价配置有误，请检查。", "CostPriceHelper_5", "fi-cal-business"));
				}

				Row srcRow = srcRowDataSet.next();
				String[] fields = srcRowDataSet.getRowMeta().getFieldNames();
				for (int i = 0; i < fields.length; i++) {

					// Only non-zero values are kept, and every mapped column is read as
					// BigDecimal.
					if(((BigDecimal)srcRow.get(i)).signum() != 0){
						priceMap.put(fields[i].trim(), srcRow.get(i));
					}
				}

				if(!priceMap.isEmpty()){
					return priceMap;
				}
			}
		}//取价完成

		return priceMap;
	}

	/**
	 * Outside onlyCostAccount mode it looks keys up in order: prefix plus material number, prefix
	 * plus material group, prefix plus "0", then "0_" plus material number, group or "0". For
	 * example, dimSet {owner} with value 11, material M1 and group G1 tries "11_M1", "11_G1",
	 * "11_0", "0_M1", "0_G1", "0_0".
	 */
	private Set<String> getPriceDimSet(Map<String, Object> entryData) {
		if(!this.onlyCostAccount){
			StringBuilder div = new StringBuilder();
			for(String string : this.dimSet){
				Object value = entryData.get(string);
				// A missing value contributes "0", so rows without that dimension match wildcard
				// keys.
				div.append((value == null ? "0":String.valueOf(value)) + "_");
			}
			String divStr = div.toString();
			String materialNum = String.valueOf(entryData.get("materialnum"));
			String materialGroup = String.valueOf(entryData.get("materialgroupnum"));

			Set<String> resulDimSet = this.dimMap.get(divStr + materialNum);
			if(resulDimSet != null){
				return resulDimSet;
			}
			resulDimSet = this.dimMap.get(divStr + materialGroup);
			if(resulDimSet != null){
				// Caches the hit under the exact material key so the next row with the same values
				// finds it on the first lookup.
				this.dimMap.put(divStr + materialNum, resulDimSet);
				return resulDimSet;
			}
			resulDimSet = this.dimMap.get(divStr + "0");
			if(resulDimSet != null){
				this.dimMap.put(divStr + materialNum, resulDimSet);
				return resulDimSet;
			}
			resulDimSet = this.dimMap.get("0" + "_" + materialNum);
			if(resulDimSet != null){
				this.dimMap.put(divStr + materialNum, resulDimSet);
				return resulDimSet;
			}
			resulDimSet = this.dimMap.get("0" + "_" + materialGroup);
			if(resulDimSet != null){
				this.dimMap.put(divStr + materialNum, resulDimSet);
				return resulDimSet;
			}
			resulDimSet = this.dimMap.get("0" + "_" + "0");
			if(resulDimSet != null){
				this.dimMap.put(divStr + materialNum, resulDimSet);
				return resulDimSet;
			}
		}

		// Reached in onlyCostAccount mode, or when no key matched; uses the cost-account entry.
		return this.dimMap.get(this.costAccountId);
	}

	/**
	 * 按取价方案分录构建源单据数据集
	 */
	@SuppressWarnings("unchecked")
	private void createSrcDataSetMap(DynamicObject matchSchemeInfo){
		// The price library must be loaded first, because createIsDetailMap, getSrcVars and
		// getSrcExp2Dest all look prices up in priceLibMap.
		DynamicObjectCollection entryentitys = matchSchemeInfo.getDynamicObjectCollection("entry");
		this.createPriceLibMap();
		for (DynamicObject cp : entryentitys) {
			String costPriceNum = cp.getString("costprice");
			String srcPrices = cp.getString("srcprice");
			String destPrices = cp.getString("destprice");

			// Records whether source and destination prices of this entry are per cost sub-element
			// and, if so, which sub-elements.
			this.createIsDetailMap(srcPrices,srcIsDetailMap,this.srcCostSubElementIdMap,cp);
			this.createIsDetailMap(destPrices,destIsDetailMap,this.destCostSubElementIdMap,cp);

			//组装源单据属性数据
			String srcVars = this.getSrcVars(srcPrices);
			String srcExp2Dest = this.getSrcExp2Dest(srcPrices,destPrices);
			this.srcPriceVars.put(costPriceNum,srcVars);
			this.srcExp2DestVars.put(costPriceNum, srcExp2Dest);
			// When the single price number is reached, the list is reduced to it alone and later
			// entries are not read.
			if(costPriceNum.equals(this.singleCostPriceNum)){
				this.costPriceNumList.clear();
				this.costPriceNumList.add(costPriceNum);
				break;
			}else{
				this.costPriceNumList.add(costPriceNum);
			}
		}

		// Order matters: createCostPriceMap needs costPriceNumList and supplies the types and rows
		// that createSrcMap reads; the current periods must exist before the date and balance
		// filters are built.
		this.createCostPriceMap();
		this.createCostAccountCurrentPeriods();
		this.createSrcMap();
	}

	/**
	 * Blank lists, or one equal to ",,", add nothing, so later lookups see null. The first price
	 * decides whether the whole list is per sub-element. For example, ",P1,P2," splits to ["",
	 * "P1", "P2"] (trailing empties are dropped by split), and remove("") removes the leading
	 * empty item.
	 */
	private void createIsDetailMap(String prices,Map<String,Boolean> isDetailMap, Map<String,List<Object>> costSubElementIdMap, DynamicObject cp){
		if(prices == null || "".equals(prices) || ",,".equals(prices)){
			return;
		}
		List<String> priceNums = new ArrayList<String>(Arrays.asList(prices.split(",")));
		priceNums.remove("");
		DynamicObject price0 = priceLibMap.get(priceNums.get(0));
		boolean isdetail = price0.getBoolean("isdetail");
		isDetailMap.put(cp.getString("costprice"), isdetail);

		if(isdetail){
			List<Object> costSubElementIdList = new ArrayList<Object>(16);
			for (String string : priceNums) {
				DynamicObject price = priceLibMap.get(string);
				DynamicObject costSubElement = price.getDynamicObject("costsubelement");
				// Prices without a cost sub-element are left out of the id list.
				if(costSubElement != null){
					costSubElementIdList.add(costSubElement.getPkValue());
				}
			}
			costSubElementIdMap.put(cp.getString("costprice"), costSubElementIdList);
		}
	}

	/**
	 * 获取核算中期间
	 */
	private void createCostAccountCurrentPeriods(){
		// Current periods come from PeriodHelper for the collected cost accounts. Accounts without
		// one are removed, so they get no date or balance filter and thus no source rows.
		this.currentPeriodMap = PeriodHelper.getCurrentPeriods(this.costAccountIds);
		Set<Long> periodIds = new HashSet<>(16);
		Set<Long> removeKeySet = new HashSet<>(16);
		for (Map.Entry<Long,DynamicObject> mapEntry : this.currentPeriodMap.entrySet()) {
			DynamicObject period = mapEntry.getValue();
			Long currentCostaccountId = mapEntry.getKey();
			if(period == null) {
				//获取不到当前期间的核算体系放入到待移除的set中
				removeKeySet.add(currentCostaccountId);
				continue;
			}
			periodIds.add(period.getLong("id"));
		}

		for (Long removeKey : removeKeySet) {
			this.currentPeriodMap.remove(removeKey);
		}


		// Period types are cached so getCurrentPeriodBeforePeriod can query earlier periods of the
		// same type.
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"bd_period",
				"id,periodtype",
				new QFilter("id","in",periodIds).toArray(), null);
		try{
			for (Row row : ds) {
				Long id = row.getLong("id");
				Long periodType = row.getLong("periodtype");
				this.currentPeriodTypeMap.put(id, periodType);
			}
		}finally{
			ds.close();
		}
	}

	/**
	 * For each cost price number, builds a filter from the source type, the collected ids and the
	 * periods. It then loads the source rows in one of the detail or summary shapes and keeps only
	 * non-empty results in srcDataSetMap.
	 */
	private void createSrcMap(){
		for (String costPriceNum : this.costPriceNumList){
			DynamicObject costPrice = this.costPriceMap.get(costPriceNum);
			String priceType = this.srcPriceTypeMap.get(costPriceNum);
			String srcVars = this.srcPriceVars.get(costPriceNum);
			// A neutral 1=1 base lets every later condition be ANDed on whether or not a caller
			// filter exists.
			QFilter q = QFilter.of("1=1");
			if(srcDataSetFilter != null) q = q.and(srcDataSetFilter);
			String srcBillType = null;
			// Type C reads cost records of the destination bills themselves, with a non-zero unit
			// cost.
			if("C".equals(priceType)){ //前期数据
				srcBillType = "cal_costrecord";
				if(!this.srcBillIds.isEmpty()){
					q.and("bizbillid","in",this.srcBillIds);
				}
				q.and("entry.unitactualcost","!=",0);
			}else{
				// Other types take the source entity and its saved bill filter from the
				// cal_costprice row.
				String billfilter = costPrice.getString("entry.billfilter_tag");
				srcBillType = costPrice.getString("entry.entityobject.number");
				q.and(getBillFilter(srcBillType,billfilter));
				if("cal_costrecord".equals(srcBillType) ||
						"cal_costrecord_subentity".equals(srcBillType)){
					if(!this.srcBillIds.isEmpty()){
						// Cost-record sources leave out the destination bills and, for type A,
						// rows with zero unit cost. They are also limited to the collected
						// materials and to billstatus C.
						q.and("bizbillid","not in",this.srcBillIds);
					}

					if("A".equals(priceType)){
						q.and("entry.unitactualcost","!=",0);
					}

					if(!this.materialIds.isEmpty()){
						q.and("entry.material","in",this.materialIds);
					}
					q.and("billstatus","=","C");
				}
				// Balance and recent-cost sources filter on header-level costaccount and material
				// fields.
				if("cal_recentcost".equals(srcBillType) ||
						"cal_balance".equals(srcBillType)){
					if(!costAccountIds.isEmpty()){
						q.and("costaccount","in",this.costAccountIds);
					}
					if(!materialIds.isEmpty()){
						q.and("material","in",this.materialIds);
					}
				}
			}
			//单据明细或是余额单据明细特殊处理
			Boolean srcIsDetail = srcIsDetailMap.get(costPriceNum);
			DataSet srcDataSet = null;
			try{
				// Detail sources produce one row per cost sub-element.
				if(srcIsDetail != null && srcIsDetail){
					if("cal_costrecord".equals(srcBillType) ||
							"cal_costrecord_subentity".equals(srcBillType)){
						// Only sub-elements named by this entry's source prices are read.
						q.and("entry.subentrycostelement.costsubelement", "in", this.srcCostSubElementIdMap.get(costPriceNum));
						Integer beforePeriod = costPrice.getInt("entry.beforeperiod");
						// One filter per cost account and date chunk; each becomes an OrmInput,
						// and Algo merges them into one DataSet.
						List<QFilter> filters = getBeforePeriodFilters(beforePeriod, priceType, q);
						List<OrmInput> ormInputs = new ArrayList<OrmInput>(16);
						for (QFilter filter : filters) {
							OrmInput input = new OrmInput(this.getClass().getName()+"-costrecord",
									"cal_costrecord_subentity",
									this.selectFields("cal_costrecord_subentity") + ",entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement.sub_baseqty as baseqty," +
											"entry.subentrycostelement.sub_actualcost as actualcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost",
									filter.toArray());
							ormInputs.add(input);
						}
						if(!ormInputs.isEmpty()){
							// Sub-element rows with null or zero actual cost cannot give a price
							// and are dropped.
							srcDataSet = Algo.create(this.getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0])).where("actualcost <> null and actualcost <> 0");
						}
					} else if("cal_balance".equals(srcBillType)){
						if (isNewBalance) {
							// Earlier-period balances still open at the current period supply the
							// opening side (balance columns aliased as period-begin), and
							// current-period rows supply the inbound side. Summing by dimensions
							// and sub-element then gives, for example, end 100 / 10 plus in 50 / 5
							// → one row 100, 10, 5, 50, priced (100+50)/(10+5) = 10.
							QFilter qend = q.copy().and(getEndBalanceFilter(isNewBalance));

							DataSet endDetailDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qend));
							if(this.srcCostSubElementIdMap.get(costPriceNum) != null && this.srcCostSubElementIdMap.get(costPriceNum).size() > 0){
								endDetailDataSet = endDetailDataSet.where(new QFilter("costsubelement", "in", this.srcCostSubElementIdMap.get(costPriceNum)).toString());
							}
							endDetailDataSet = endDetailDataSet.select(this.selectFields(srcBillType + "_base") + ",costsubelement,actualcost_bal as periodbeginactualcost,baseqty_bal as periodbeginqty," +
									"0 as periodinqty, 0 as periodinactualcost");

							QFilter qbegin = q.copy().and(this.getBeginBalanceFilter());
							DataSet beginDetailDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qbegin));
							if(this.srcCostSubElementIdMap.get(costPriceNum) != null && this.srcCostSubElementIdMap.get(costPriceNum).size() > 0){
								beginDetailDataSet = beginDetailDataSet.where(new QFilter("costsubelement", "in", this.srcCostSubElementIdMap.get(costPriceNum)).toString());
							}
							// 需要使用qbegin当前期间的成本要素分录数据
							beginDetailDataSet = beginDetailDataSet.select(this.selectFields(srcBillType + "_base") + ",costsubelement,0 as periodbeginactualcost," +
									"0 as periodbeginqty,baseqty_in as periodinqty, actualcost_in as periodinactualcost");
							srcDataSet = beginDetailDataSet.union(endDetailDataSet)
									.groupBy((this.selectFields(srcBillType) + ",costsubelement").split(","))
									.sum("periodbeginactualcost")
									.sum("periodbeginqty")
									.sum("periodinqty")
									.sum("periodinactualcost")
									.finish()
									.where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
						} else {
							// The older balance model filters sub-elements in the query and reads
							// period-end values of earlier periods as the opening side.
							if(this.srcCostSubElementIdMap.get(costPriceNum) != null && this.srcCostSubElementIdMap.get(costPriceNum).size() > 0){
								q.and("entryentity.costsubelement", "in", this.srcCostSubElementIdMap.get(costPriceNum));
							}
							// 需要根据成本要素重新group,重新汇总金额、数量
							QFilter qend = q.copy().and(this.getEndBalanceFilter(isNewBalance));
							DataSet endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balanceend", "cal_balance_subentity",
									this.selectFields("cal_balance_base") + ",entryentity.costsubelement as costsubelement,"
											+ "entryentity.sub_periodendactualcost as periodbeginactualcost,entryentity.sub_periodendqty as periodbeginqty,0 as periodinqty, 0 as periodinactualcost"
									,qend.toArray(),null);
							QFilter qbegin = q.copy().and(this.getBeginBalanceFilter());
							DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+ "-balancebegin",
									"cal_balance_subentity",
									this.selectFields("cal_balance_base") + ",entryentity.costsubelement as costsubelement,entryentity.sub_periodbeginactualcost as periodbeginactualcost," +
											"entryentity.sub_periodbeginqty as periodbeginqty,entryentity.sub_periodinqty as periodinqty, entryentity.sub_periodinactualcost as periodinactualcost",
									qbegin.toArray(),null);
							// Unions both sides and sums per dimension set and sub-element; rows
							// where all four sums are zero are dropped.
							srcDataSet = beginDataSet.union(endDataSet)
									.groupBy((this.selectFields("cal_balance") + ",costsubelement").split(","))
									.sum("periodbeginactualcost")
									.sum("periodbeginqty")
									.sum("periodinqty")
									.sum("periodinactualcost")
									.finish()
									.where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
						}
					}
				}else{
					if("cal_balance".equals(srcBillType)){
						if (isNewBalance) {
							// Group fields are the model's dimension fields plus calorg, calrange
							// and the zeroed dates.
							String balSelectField = CalBalanceModelHelper.getDimFields(false) + ",calorg,calrange";
							String[] groupFields = (balSelectField + ",bookdate,auditdate").split(",");

							QFilter qend = q.copy().and(getEndBalanceFilter(isNewBalance));
							// Within each side, quantities take the max and costs the sum per
							// group before the two sides are added together.
							DataSet endDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qend))
									.select(balSelectField + ",0 as bookdate,0 as auditdate,actualcost_bal as periodbeginactualcost," +
											"baseqty_bal as periodbeginqty,0 as periodinqty,0 as periodinactualcost")
									.groupBy(groupFields)
									.max("periodbeginqty")
									.max("periodinqty")
									.sum("periodbeginactualcost")
									.sum("periodinactualcost")
									.finish();

							QFilter qbegin = q.copy().and(this.getBeginBalanceFilter());
							DataSet beginDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qbegin))
									.select(balSelectField + ",0 as bookdate,0 as auditdate,0 as periodbeginactualcost," +
											"0 as periodbeginqty,baseqty_in as periodinqty, actualcost_in as periodinactualcost")
									.groupBy(groupFields)
									.max("periodbeginqty")
									.max("periodinqty")
									.sum("periodbeginactualcost")
									.sum("periodinactualcost")
									.finish();

							srcDataSet = endDataSet.union(beginDataSet)
									.groupBy(groupFields)
									.sum("periodbeginactualcost")
									.sum("periodbeginqty")
									.sum("periodinqty")
									.sum("periodinactualcost")
									.finish()
									.where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
						} else {
							// Older model: period-end values of open earlier balances stand in as
							// period-begin, and the current period row supplies its own begin and
							// in values.
							QFilter qend = q.copy().and(this.getEndBalanceFilter(isNewBalance));
							DataSet endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+"-balanceend",
									srcBillType,
									this.selectFields(srcBillType + "_base") + ",periodendactualcost as periodbeginactualcost,periodendqty as periodbeginqty,0 as periodinqty,0 as periodinactualcost",
									qend.toArray(),null);

							QFilter qbegin = q.copy().and(this.getBeginBalanceFilter());
							DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+"-balancebegin",
									srcBillType,
									this.selectFields(srcBillType + "_base") + ",periodbeginactualcost,periodbeginqty,periodinqty,periodinactualcost",
									qbegin.toArray(),null);

							srcDataSet = endDataSet.union(beginDataSet).groupBy(this.selectFields(srcBillType).split(","))
									.sum("periodbeginactualcost")
									.sum("periodbeginqty")
									.sum("periodinqty")
									.sum("periodinactualcost").finish()
									.where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
						}
					}else if("cal_recentcost".equals(srcBillType)){
						// Recent cost rows use no period filter, only the type, account and
						// material conditions.
						srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+"-recentcost",
								srcBillType,
								this.selectFields(srcBillType) + "," + srcVars,q.toArray(),null);
					}else if("cal_costrecord".equals(srcBillType) ||
							"cal_costrecord_subentity".equals(srcBillType)){
						// Non-detail cost-record rows are read per account and date chunk as in
						// the detail path.
						Integer beforePeriod = costPrice.getInt("entry.beforeperiod");
						List<QFilter> filters = getBeforePeriodFilters(beforePeriod, priceType, q);
						List<OrmInput> ormInputs = new ArrayList<OrmInput>(16);
						for (QFilter filter : filters) {
							OrmInput input = new OrmInput(this.getClass().getName()+"-costrecord",
									srcBillType,
									this.selectFields(srcBillType) + "," + srcVars,filter.toArray());
							ormInputs.add(input);
						}
						if(!ormInputs.isEmpty()){
							srcDataSet = Algo.create(this.getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0]));
						}
					}
				}
			}catch(Exception e){
				log.error("CostPriceHelper createSrcMap",e);
				throw new KDBizException(ResManager.loadKDString("请检查对应成本取价配置，以及成本价类别--单价类别设置项。", "CostPriceHelper_01", "fi-cal-business"));
			}
			// Null when the source type matched no branch or no date filters were produced.
			if(srcDataSet == null){
				continue;
			}
			// The copy is taken before isEmpty is checked on the original, and the copy is what
			// gets stored.
			DataSet copy = srcDataSet.copy();
			if(!srcDataSet.isEmpty()){
				this.srcDataSetMap.put(costPriceNum, copy);
			}
		}
	}

	/**
	 * 按核算体系获取取价期间的记账日期过滤条件
	 */
	private List<QFilter> getBeforePeriodFilters(Integer beforePeriod, String priceType, QFilter q) {
		// Builds one date range per cost account with a current period, split by DateUtils into
		// bookdate chunks, each ANDed with the account and the base filter.
		List<QFilter> filters = new ArrayList<QFilter>(16);
		for (Map.Entry<Long, DynamicObject> entryMap : this.currentPeriodMap.entrySet()) {
			Long costAccountId = entryMap.getKey();
			DynamicObject currentPeriod = (DynamicObject)entryMap.getValue();
			QFilter qFilter = new QFilter("costaccount","=",costAccountId);
			Date startDate = null;
			Date endDate = null;

			// With no period count, type B covers the current period only. Other types cover one
			// year back from maxBookDate, or from the period end date when no destination rows
			// were read.
			if(beforePeriod == 0){
				if("B".equals(priceType)){
					startDate = currentPeriod.getDate("begindate");
					endDate = currentPeriod.getDate("enddate");
				}else{
					endDate = currentPeriod.getDate("enddate");
					if(this.maxBookDate != null){
						endDate = this.maxBookDate;
					}
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(endDate);
					calendar.add( Calendar.YEAR, -1);
					startDate = calendar.getTime();
				}
			}else if(beforePeriod > 0){
				// With N periods, the range ends at the most recent earlier period's end and
				// starts at the N-th earlier period's begin, or the oldest found if fewer exist.
				// For example, N 3 with five earlier periods starts at the third newest.
				DynamicObjectCollection beforePeriods = this.getCurrentPeriodBeforePeriod(currentPeriod);
				if(beforePeriod != null && beforePeriods.size() > 0){
					endDate = beforePeriods.get(0).getDate("enddate");
					int size = beforePeriods.size();
					if(size >= beforePeriod){
						startDate = beforePeriods.get(beforePeriod - 1).getDate("begindate");
					}else{
						startDate = beforePeriods.get(size -1).getDate("begindate");
					}
				}
			}

			List<QFilter> costAccountBookdatefilters = DateUtils.getDateSplitFilters(startDate, endDate, "bookdate");
			for (QFilter costAccountBookdatefilter : costAccountBookdatefilters) {
				// The chunk filter itself gains the account and base conditions.
				costAccountBookdatefilter.and(qFilter);
				costAccountBookdatefilter.and(q);
			}
			filters.addAll(costAccountBookdatefilters);
		}

		return filters;
	}

	/**
	 * ORs, per cost account, costaccount plus a period equal to year * 100 + period number; for
	 * example, period 3 of year Y is Y*100+3. Returns null when no current period was found.
	 */
	private QFilter getBeginBalanceFilter(){
		QFilter q = null;
		for (Map.Entry<Long, DynamicObject> entryMap : this.currentPeriodMap.entrySet()) {
			QFilter qFilter = new QFilter("costaccount","=",entryMap.getKey());
			DynamicObject period = entryMap.getValue();
			int periodnumber = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
			qFilter.and("period","=", periodnumber);
			if(q == null) q = qFilter;
			else q.or(qFilter);
		}

		return q;
	}

	/**
	 * 获取期末余额过滤条件
	 */
	private QFilter getEndBalanceFilter(boolean isNewBalance){
		// ORs, per cost account, balance rows whose period is before the current period number and
		// whose endperiod is later than it (older model) or at least equal to it (new model).
		QFilter q = null;
		for (Map.Entry<Long, DynamicObject> entryMap : this.currentPeriodMap.entrySet()) {
			QFilter qFilter = new QFilter("costaccount","=",entryMap.getKey());
			DynamicObject period = entryMap.getValue();
			int periodnumber = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
			qFilter.and("period","<",periodnumber);
			if (isNewBalance) {
				// 适配新余额表，当前期间的数据需要回找
				qFilter.and("endperiod",">=",periodnumber);
			} else {
				qFilter.and("endperiod",">",periodnumber);
			}
			if(q == null) q = qFilter;
			else q.or(qFilter);
		}

		return q;
	}

	/**
	 * Business exceptions give just their message. Others are logged and give the message, a
	 * newline, then one line per stack frame.
	 */
	public String getErrorMsg(Exception e){
		StringBuilder message = new StringBuilder();
		if(e instanceof KDBizException){
			if(e.getMessage() != null){
				message.append(e.getMessage());
			}
		}else{
			if(e.getMessage() != null){
				message.append(e.getMessage()).append("\n");
			}
			log.error("CostPriceHelper getErrorMsg",e);
			StackTraceElement[] errs = e.getStackTrace();
			for (StackTraceElement err : errs) {
				message.append(err).append("\n");
			}
		}

		return message.toString();
	}

	/**
	 * 找到的取价方案
	 */
	private void createCostPriceMap(){
		// One query covers every collected price number and fills both the row map and the price
		// type map.
		QFilter costPriceFilter = new QFilter("entry.pricenum","in",this.costPriceNumList);
		DynamicObjectCollection costPrices = QueryServiceHelper.query("cal_costprice",
				"entry.pricenum,entry.entityobject.number,entry.billfilter_tag,entry.priceplugin,entry.beforeperiod,"
				+ " entry.type"
				,costPriceFilter.toArray());
		for (DynamicObject costPrice : costPrices) {
			String costPriceNum = costPrice.getString("entry.pricenum");
			String priceType = costPrice.getString("entry.type");
			this.costPriceMap.put(costPriceNum, costPrice);
			this.srcPriceTypeMap.put(costPriceNum, priceType);
		}
	}

	/**
	 * Entries are keyed by pricenum; a repeated pricenum keeps the last entry.
	 */
	private void createPriceLibMap(){
		DynamicObject priceLib = BusinessDataServiceHelper.loadSingleFromCache(CostPriceHelper.CAL_PRICELIB_PAGEID, "cal_pricelib");
		DynamicObjectCollection entrys = priceLib.getDynamicObjectCollection("entry");
		for (DynamicObject dynamicObject : entrys) {
			this.priceLibMap.put(dynamicObject.getString("pricenum"), dynamicObject);
		}
	}

	/**
	 * Cached per current period id. Otherwise it queries non-adjusting periods of the same type
	 * that come before the current one, either earlier in the same year or in an earlier year,
	 * sorted newest first.
	 */
	private DynamicObjectCollection getCurrentPeriodBeforePeriod(DynamicObject currentPeriod){
		Long currentPeriodId = currentPeriod.getLong("id");
		DynamicObjectCollection cols = this.beforePeriodCols.get(currentPeriodId);
		if(cols != null){
			return cols;
		}else{
			QFilter filterType = new QFilter("periodtype","=",currentPeriodTypeMap.get(currentPeriodId));
			QFilter filterYear = new QFilter("periodyear","=",currentPeriod.getInt("periodyear"));
			QFilter filterNum = new QFilter("periodnumber","<",currentPeriod.getInt("periodnumber"));
			QFilter pfilter = filterYear.and(filterNum);
			QFilter pYear = new QFilter("periodyear","<",currentPeriod.getInt("periodyear"));
			pfilter.or(pYear);
			QFilter q = new QFilter("isadjustperiod","=",false);
			cols = QueryServiceHelper.query("bd_period",
					"id,begindate,enddate",
					new QFilter[] { filterType,pfilter,q},"periodyear desc, periodnumber desc");
			this.beforePeriodCols.put(currentPeriodId, cols);
			return cols;
		}
	}

	/**
	 * Prices one destination row. Scheme entries are tried in order until one stores a price: type
	 * C matches the row's own record by detailid, other types match on the row's dimension values.
	 * Dimension rows reduced to the newest or weighted row give per-sub-element update arrays or a
	 * resultMap entry.
	 */
	@SuppressWarnings("unchecked")
	private void  createCostPriceBySchemeFromCostRecord(DynamicObject matchSchemeInfo,Row row){
		String pricedimension = matchSchemeInfo.getString("pricedimension");
		Long calRangeid = row.getLong("calrange");
		String dividebasis = row.getString("dividebasis");
		String caldimension = row.getString("caldimension");
		// 取价维度 = ['B','C'] + calRangeid||核算体系+物料  + 核算维度
		Set<String> dimensionSet = this.getPriceDimensionSet(dividebasis,caldimension,pricedimension,calRangeid);
		DynamicObjectCollection entryentitys = matchSchemeInfo.getDynamicObjectCollection("entry");
		for (DynamicObject cp : entryentitys) {
			String costPriceNum = cp.getString("costprice");
			if(this.singleCostPriceNum != null && !this.singleCostPriceNum.equals(costPriceNum)){
				continue;
			}
			String costPriceDisplay = cp.getString("pricedisplay");
			String srcVars = this.srcPriceVars.get(costPriceNum);
			String srcExp2Dest = this.srcExp2DestVars.get(costPriceNum);
			DataSet srcRowDataSet = this.srcDataSetMap.get(costPriceNum);
			String priceType = this.srcPriceTypeMap.get(costPriceNum);
			// A missing detail flag counts as non-detail.
			boolean detail = Boolean.TRUE.equals(srcIsDetailMap.get(costPriceNum));
			String costSubElement = "";
			if(detail){
				costSubElement = ",costsubelement";
			}

			if(srcRowDataSet == null){
				continue;
			}

			srcRowDataSet = srcRowDataSet.copy();

			if("C".equals(priceType)){ //前期
				// Type C ties the source rows to this destination entry through detailid, which is
				// the source record's entry id.
				srcRowDataSet = srcRowDataSet.where("detailid = " + String.valueOf(row.get("entry.id")));
			}else{
				QFilter dimFilter = null;
				for (String dim : dimensionSet) {
					Object dimValue = row.get(dim);
					// Unlike the map-based path, zero numeric values still restrict the source
					// rows here; only null and "" are skipped.
					if(dimValue != null && !"".equals(dimValue)){
						QFilter q = new QFilter(dim,"=",dimValue);
						if(dimFilter == null)dimFilter = q;
						else dimFilter.and(q);
					}
				}

				if(dimFilter != null){
					srcRowDataSet = srcRowDataSet.where(dimFilter.toString());
				}

				// Prepends the destination entry id as a constant detailid column, e.g. "100 as
				// detailid", so every later row and result carries it.
				srcRowDataSet = srcRowDataSet.select((String.valueOf(row.get("entry.id")) + " as detailid," + String.join(",",dimensionSet) + ",bookdate,auditdate," + srcVars + costSubElement ).split(","));
				if("A".equals(priceType)){ //期间最新
					// For detail prices, the newest row's bookdate and auditdate are joined back
					// to recover every sub-element row with those dates, not just one.
					DataSet newestDataSet = srcRowDataSet.copy().orderBy("bookdate desc,auditdate desc".split(",")).top(1);
					if(detail){
						srcRowDataSet = newestDataSet.join(srcRowDataSet,JoinType.LEFT).on("detailid", "detailid").on("bookdate", "bookdate").on("auditdate","auditdate")
								.select(new String[]{"detailid"},(String.join(",", dimensionSet) + ",bookdate,auditdate,costsubelement," + srcVars).split(",")).finish();
					}else{
						srcRowDataSet = newestDataSet;
					}
				}else if("B".equals(priceType)){//期间加权
					// Weighted sums are grouped by the dimensions and detailid, plus the
					// sub-element for detail prices.
					Set<String> groupbySet = new HashSet<>(16);
					groupbySet.addAll(dimensionSet);
					groupbySet.add("detailid");
					if(detail){
						groupbySet.add("costsubelement");
					}
					GroupbyDataSet groupbyDataSet = srcRowDataSet.groupBy(groupbySet.toArray(new String[groupbySet.size()]));
					for (String var : srcVars.split(",")) {
						groupbyDataSet = groupbyDataSet.sum(var);
					}
					srcRowDataSet = groupbyDataSet.finish();
				}
			}

			boolean hasPrice = this.hasPrice(srcRowDataSet.copy());
			if(hasPrice){
				// For type C, a non-zero unit cost on the record records only the display name and
				// returns without storing a price. A zero unit cost falls through to the general
				// mapping below.
				if("C".equals(priceType)){
					srcRowDataSet = srcRowDataSet.select(("detailid," + srcExp2Dest + costSubElement).split(","));
					boolean hasprice = false;
					if(detail){
						for (Row srcRow : srcRowDataSet) {
							Long entryId = srcRow.getLong("detailid");
							srcRow.getString("costsubelement");
							BigDecimal unitactualcost = srcRow.getBigDecimal("unitactualcost") == null ? BigDecimal.ZERO : srcRow.getBigDecimal("unitactualcost");
							if(unitactualcost.compareTo(BigDecimal.ZERO) != 0){
								this.srcPriceDisplayMap.put(entryId, costPriceDisplay);
								hasprice = true;
							}
						}
						if(hasprice) {
							return;
						}
					}else{
						Row srcRow = srcRowDataSet.next();
						Long entryId = srcRow.getLong("detailid");
						this.destCostSubElementIdMap.get(costPriceNum);
						BigDecimal unitactualcost = srcRow.getBigDecimal("unitactualcost");
						if(unitactualcost.compareTo(BigDecimal.ZERO) != 0){
							this.srcPriceDisplayMap.put(entryId, costPriceDisplay);
							return;
						}
					}
				}

				try{
					// Maps source columns to destination price columns; a failing select is
					// reported as a configuration error.
					srcRowDataSet = srcRowDataSet.select(("detailid," + srcExp2Dest + costSubElement).split(","));
				}catch(Exception e){
					log.info("CostPriceHelper createCostPriceBySchemeFromCostRecord",e);
					throw new KDBizException(ResManager.loadKDString("成本取价配置有误，请检查。", "CostPriceHelper_5", "fi-cal-business"));
				}
				String[] fields = srcRowDataSet.getRowMeta().getFieldNames();
				Map<String,Object> map = new HashMap<String,Object>();

				// Destination prices per sub-element add one update array for each non-zero unit
				// cost and return once any was added.
				boolean isDetail = destIsDetailMap.get(costPriceNum);
				if(isDetail){
					boolean hasprice = false;
					for (Row srcRow : srcRowDataSet) {
						Long entryId = srcRow.getLong("detailid");
						Object costSubElementId = srcRow.get("costsubelement");
						BigDecimal unitactualcost = srcRow.getBigDecimal("unitactualcost");
						if(unitactualcost.compareTo(BigDecimal.ZERO) != 0){
							Object[] updateObjects = new Object[]{
									unitactualcost,
									unitactualcost,
									entryId,
									costSubElementId};
							this.costRecordDetailUpdateList.add(updateObjects);
							this.srcPriceDisplayMap.put(entryId, costPriceDisplay);
							hasprice = true;
						}
					}
					if(hasprice) return;
				}else{
					// Otherwise only the first row is read: detailid gives the entry id and every
					// other non-zero column becomes a destination price.
					Row srcRow = srcRowDataSet.next();
					Long entryId = null;
					for (int i=0;i<fields.length;i++){
						if("detailid".equals(fields[i])){
							entryId = ((Long)srcRow.get(i));
						}else{
							if(((BigDecimal)srcRow.get(i)).signum() != 0){
								map.put(fields[i].trim(), srcRow.get(i));
							}
						}
					}

					if(!map.isEmpty()){
						this.resultMap.put(entryId, map);
						// 对应的取价优先级解析
						costPriceRangeHelper.setDestEntryId_priceLevelMapOld(resultMap, matchSchemeInfo);
						return;
					}
				}
			}
		}

	}

	@SuppressWarnings("unchecked")
	private boolean hasPrice(DataSet copy) {
		if(copy.hasNext()){
			List<String> fieldNames = Arrays.asList(copy.getRowMeta().getFieldNames());
			Row srcRow = copy.next();
			return (!fieldNames.contains("entry.baseqty") || (fieldNames.contains("entry.baseqty") && srcRow.getBigDecimal("entry.baseqty").compareTo(BigDecimal.ZERO) != 0))
					&& (!fieldNames.contains("periodbeginqty") || fieldNames.contains("periodinqty") || srcRow.getBigDecimal("periodbeginqty").compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("periodbeginqty") || !fieldNames.contains("periodinqty") || srcRow.getBigDecimal("periodbeginqty").add(srcRow.getBigDecimal("periodinqty")).compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("periodbeginactualcost") || fieldNames.contains("periodinactualcost") || srcRow.getBigDecimal("periodbeginactualcost").compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("periodbeginactualcost") || !fieldNames.contains("periodinactualcost") || srcRow.getBigDecimal("periodbeginactualcost").add(srcRow.getBigDecimal("periodinactualcost")).compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("entry.unitactualcost") || srcRow.getBigDecimal("entry.unitactualcost").compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("entry.actualcost") || srcRow.getBigDecimal("entry.actualcost").compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("recentqty") || srcRow.getBigDecimal("recentqty").compareTo(BigDecimal.ZERO) != 0)
					&& (!fieldNames.contains("recentcost") || srcRow.getBigDecimal("recentcost").compareTo(BigDecimal.ZERO) != 0);
		}
		return false;
	}

	/**
	 * 获取用于取价的维度
	 * @param dividebasis 公共引入维度 dividebasis.split + calrange
	 * @param caldimension 主档虚拟维度
	 * @param pricedimension 取价维度
	 * @param calRangeid 核算范围
	 * @return 取价维度集合
	 */
	private Set<String> getPriceDimensionSet(String dividebasis,String caldimension,String pricedimension, Long calRangeid) {
		// Always includes calorg, costaccount and material. For B or C with a divide basis, it
		// adds calrange when the range has entry rows, or else each divide-basis field. C also
		// adds the range's calculation dimensions. Example: C, divide basis "owner,warehouse",
		// range without entries, dimension "lot" → {calorg, costaccount, material, owner,
		// warehouse, lot}.
		Set<String> dimensionSet = new HashSet<>(16);
		dimensionSet.add("calorg");
		dimensionSet.add("costaccount");
		dimensionSet.add("material");
		if(("B".equals(pricedimension) || "C".equals(pricedimension)) && StringUtils.isNotEmpty(dividebasis)){
			if (this.notEmptyCalRangeIds.contains(calRangeid)) {
				dimensionSet.add("calrange");
			} else {
				for (String div : dividebasis.split(",")) {
					dimensionSet.add(div);
				}
			}
		}
		if("C".equals(pricedimension) && StringUtils.isNotEmpty(caldimension)){
			for (String cal : caldimension.split(",")) {
				dimensionSet.add(cal);
			}
		}
		return dimensionSet;
	}

	/**
	 * 单据过滤
	 */
	private QFilter getBillFilter(String billType,String billfilter) {
		// An empty saved filter gives 1 = 1. Otherwise the JSON condition is rebuilt into QFilters
		// against the bill entity metadata, and all of them are ANDed.
		QFilter q = QFilter.of("1 = 1");
		if(billfilter == null || "".equals(billfilter)) //单据过滤
			return q;

		FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(billfilter, FilterCondition.class);
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
		FilterBuilder filterBuilder = new FilterBuilder(mainEntityType,filterCondition);
		filterBuilder.buildFilter();
		List<QFilter> qFilters = filterBuilder.getQFilters();
		for (QFilter qFilter : qFilters) {
			q.and(qFilter);
		}

		return q;
	}

	/**
	 * Pairs the i-th source price with the i-th destination price, e.g. "exprA as destA,exprB as
	 * destB". For per-sub-element prices only the first pair is used, and cost record sources are
	 * read through the cal_costrecord_detail entity.
	 */
	@SuppressWarnings("unchecked")
	private String getSrcExp2Dest(String srcPrice,String destPrice){
		List<String> srcNumbers = new ArrayList<String>(Arrays.asList(srcPrice.split(",")));
		srcNumbers.remove("");
		List<String> destNumbers= new ArrayList<String>(Arrays.asList(destPrice.split(",")));
		destNumbers.remove("");
		int n = srcNumbers.size();
		StringBuilder result = new StringBuilder();
		DynamicObject prices = priceLibMap.get(srcNumbers.get(0));
		boolean isDetail = prices.getBoolean("isdetail");
		if(isDetail){
			DynamicObject srcPrices = priceLibMap.get(srcNumbers.get(0));
			DynamicObject destPrices = priceLibMap.get(destNumbers.get(0));
			String srcEntityObject = String.valueOf(srcPrices.getDynamicObject("entityobject").getPkValue());
			if("cal_costrecord".equals(srcEntityObject) || "cal_costrecord_subentity".equals(srcEntityObject)){
				srcEntityObject = "cal_costrecord_detail";
			}
			String srcPriceExp = srcPrices.getString("priceexp_tag");
			String destPriceExp = destPrices.getString("priceexp_tag");
			result.append(this.getRealExp(srcEntityObject, srcPriceExp)).append(" as ").append(destPriceExp).append(",");
		}else{
			for (int i=0;i< n;i++){
				DynamicObject srcPrices = priceLibMap.get(srcNumbers.get(i));
				DynamicObject destPrices = priceLibMap.get(destNumbers.get(i));
				String srcEntityObject = String.valueOf(srcPrices.getDynamicObject("entityobject").getPkValue());
				String srcPriceExp = srcPrices.getString("priceexp_tag");
				String destPriceExp = destPrices.getString("priceexp_tag");
				result.append(this.getRealExp(srcEntityObject, srcPriceExp)).append(" as ").append(destPriceExp).append(",");
			}
		}

		if(result.length() > 0){
			return result.substring(0,result.length() - 1);
		}else{
			return "";
		}
	}

	/**
	 * Collects the distinct column names used by the source price expressions, in HashSet order.
	 * Without source prices it falls back to entry.unitactualcost.
	 */
	@SuppressWarnings("unchecked")
	private String getSrcVars(String srcPrice){
		Set<String> result = new HashSet<String>();
		if(StringUtils.isNotEmpty(srcPrice)){
			List<String> srcNumbers = new ArrayList<String>(Arrays.asList(srcPrice.split(",")));
			srcNumbers.remove("");
			DynamicObject price = priceLibMap.get(srcNumbers.get(0));
			String srcEntityObject = String.valueOf(price.getDynamicObject("entityobject").getPkValue());
			boolean isDetail = price.getBoolean("isdetail");
			if(isDetail && ("cal_costrecord".equals(srcEntityObject) || "cal_costrecord_subentity".equals(srcEntityObject))){
				srcEntityObject = "cal_costrecord_detail";
			}
			for (String priceNum : srcNumbers) {
				price = priceLibMap.get(priceNum);
				String srcPriceExp = price.getString("priceexp_tag");
				if(StringUtils.isNotEmpty(srcPriceExp))
					result.addAll(Arrays.asList(this.getRealVars(srcEntityObject, srcPriceExp).split(",")));
			}
		}else{
			result.add("entry.unitactualcost");
		}

		return String.join(",", result);
	}

	/**
	 * Splits on arithmetic operators and parentheses and qualifies entry-level names. For example,
	 * "actualcost/baseqty", with both fields on an entry named entry, gives
	 * "entry.actualcost,entry.baseqty".
	 */
	private String getRealVars(String entityObject,String priceExp){
		StringBuilder varStr = new StringBuilder();
		String op = "[\\+\\-\\*\\/\\(\\)]";
		String[] vars = priceExp.split(op);
		MainEntityType billDataEntity = EntityMetadataCache.getDataEntityType(entityObject);
		for (String var : vars) {
			var = var.trim();
			if(var.equals("")) continue;
			IDataEntityProperty dataEntity = billDataEntity.findProperty(var);

			if(dataEntity != null && dataEntity.getParent() instanceof EntryType){
				varStr.append(dataEntity.getParent().getName()).append(".").append(var).append(",");
			}else{
				varStr.append(var).append(",");
			}
		}

		return varStr.substring(0,varStr.length() - 1);
	}

	/**
	 * Balance sources ignore the configured expression and use a zero-guarded weighted price; for
	 * example, begin 100 / 10 and in 50 / 5 give 150 / 15 = 10. For other sources, each
	 * entry-level name is rewritten in place with its entry prefix.
	 */
	private String getRealExp(String entityObject,String priceExp){
		if("cal_balance".equals(entityObject)){
			if(priceExp.contains("periodinqty")){
				priceExp = "case when periodbeginqty+periodinqty =0 then 0 else (periodbeginactualcost+periodinactualcost)/(periodbeginqty+periodinqty) end ";
			}else{
				priceExp = "case when periodbeginqty =0 then 0 else periodbeginactualcost/periodbeginqty end ";
			}
		}else{
			String op = "[\\+\\-\\*\\/\\(\\)\\s]";
			// Template in which aa is replaced by the variable, so that only whole names bounded
			// by operators, parentheses or the string ends are rewritten.
			String reg = "^aa(?=[\\)*\\+\\-\\*\\/])|(?<=[(\\+\\-\\*\\/])aa(?=[\\)*\\+\\-\\*\\/])|(?<=[\\+\\-\\*\\/])aa$|^aa$";
			String[] vars = priceExp.split(op);
			MainEntityType billDataEntity = EntityMetadataCache.getDataEntityType(entityObject);
			for (String var : vars) {
				if(var.equals("")) continue;
				IDataEntityProperty dataEntity = billDataEntity.findProperty(var.trim());

				if(dataEntity != null && dataEntity.getParent() instanceof EntryType){
					priceExp = priceExp.replaceAll(reg.replace("aa",var), dataEntity.getParent().getName() + "." + var.trim());
				}
			}
		}

		return priceExp;
	}

	/**
	 * Named select lists that keep source and destination columns aligned for dimension filters
	 * and unions. The cost-record lists alias entry.id as detailid, and the balance and
	 * recent-cost lists use zero bookdate and auditdate. An unknown name gives an empty string.
	 */
	private String selectFields(String s){
		String resultStr = "";
		switch (s) {
			case "dest":
				resultStr = "id,bizbillid,bookdate,entry.id,entry.id as entryid,calorg,costaccount,entry.material as material" +
						",entry.calrange as calrange,entry.owner as owner, storageorgunit as storageorgunit, entry.warehouse as warehouse, entry.location as location, entry.lot as lot, entry.project as project, entry.assist as assist,costaccount.dividebasis.dividebasis as dividebasis,entry.calrange.caldimension.caldimension as caldimension" + cal_costrecord_ex.toString();
				break;
			case "costadjustbilldest":
				resultStr = "0 as bizbillid,entryentity.id as entry.id,calorg,costaccount,entryentity.material as material" +
						",entryentity.calrange as calrange,entryentity.owner as owner, entryentity.storageorgunit as storageorgunit, entryentity.warehouse as warehouse, entryentity.location as location, entryentity.lot as lot, entryentity.project as project, entryentity.assist as assist,costaccount.dividebasis.dividebasis as dividebasis,entryentity.caldimension.caldimension as caldimension" + cal_costadjustbill_ex.toString();
				break;
			case "cal_costrecord":
			case "cal_costrecord_subentity":
				resultStr = "id,entry.id as detailid,calorg,costaccount,entry.material as material" +
						",entry.calrange as calrange,entry.owner as owner, storageorgunit as storageorgunit, entry.warehouse as warehouse, entry.location as location, entry.lot as lot, entry.project as project, entry.assist as assist,bookdate,auditdate"
						+ cal_costrecord_ex.toString();
				break;
			case "cal_balance":
				resultStr = "calorg,costaccount,material,calrange,owner,storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate"
						+ cal_balance_ex;
				break;
			case "cal_balance_base":
				resultStr = "id,calorg,costaccount,material,calrange,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate"
						+ cal_balance_ex;
				break;
			case "cal_recentcost":
				resultStr = "calorg,costaccount,material,calrange,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate"
						+ cal_balance_ex;
				break;
			case "cal_costrecord_price":
				resultStr = "entry.id,entry.baseqty,entry.unitmaterialcost,entry.materialcost,entry.unitfee," +
						"entry.fee,entry.unitprocesscost,entry.processcost,entry.unitmanufacturecost," +
						"entry.manufacturecost,entry.unitresource,entry.resource,entry.unitactualcost,entry.actualcost";
				break;
			case "base":
				resultStr = "detailid,calorg,costaccount,material,calrange,owner,storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate" + cal_balance_ex.toString();
				break;
			default:
				break;
		}

		return resultStr;
	}
	
}
