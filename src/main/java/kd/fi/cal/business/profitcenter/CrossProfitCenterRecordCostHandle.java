/*
 * Builds virtual inter-profit-center cost records for a batch of cost records and links them with
 * transfer group records. The constructor runs every lookup query once and fills the instance
 * maps. handle() then makes four passes over the batch, one per group of business bill types. For
 * each row whose profit centers cross, one of four add methods creates or extends a transfer-out
 * head, a transfer-in head and a counterpart record; a key set and a head map are shared across
 * the whole call. Validation failures go into the caller's errMap keyed by business bill id
 * instead of being thrown, and charge-off rows are matched to their source cost records before any
 * head is built.
 */
package kd.fi.cal.business.profitcenter;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * @Description: 跨利润中心成本记录处理
 */
public class CrossProfitCenterRecordCostHandle {
	private static final Log logger = LogFactory.getLog(CrossProfitCenterRecordCostHandle.class);
	/**
	 * Passed unchanged as the third argument of every ProfitCenterHelper.cloneCostRecord call in
	 * this class; nothing else here reads it.
	 */
	private static final List<String> FIELD_DEEDCHANGE_ID = Arrays.asList("costaccount", "calorg", "billtype", "storageorgunit", "currency", "localcurrency", "exratetable", "period", "creator", "modifier", "auditor", "lastupdateuser", "adminorg", "invorg", "customer", "supplier", "writeoffperiod"); 
	/**
	 * The batch being processed. handle() iterates it four times and getChargeoffMap once, and
	 * every element ends up in the array that handle() returns.
	 */
	private DynamicObject[] recordDycs;
	/**
	 * Profit center id to the id of a cost account whose accountcosttype is "C", filled in
	 * initByRecordDys. When several such accounts list the same profit center, the last row read
	 * wins. A missing or zero value makes the add methods store a "no cost account" error.
	 */
	private Map<Long, Long> profitCenterAccountIdMap = new HashMap<>(16);
	/**
	 * Cost account id to accountcosttype. handle() and getChargeoffMap only process records whose
	 * header account maps to "A"; an account absent from the map fails that check too.
	 */
	private Map<Long, String> accountCosttypeMap = new HashMap<>(16);
	/**
	 * Cost account id to book type, passed to every createAccountGroupRecord call.
	 */
	private Map<Long, Long> accountBooktypeMap = new HashMap<>(16);
	/**
	 * Profit center id to number, used only to fill error messages. Numbers read from
	 * bd_profitcenter overwrite those read from the mapping table.
	 */
	private Map<Long, String> profitcenterNumberMap = new HashMap<>(16);
	/**
	 * Profit center id to the cal flag of bd_profitcentermapping. The add methods treat a missing
	 * entry like true, so a cost account is then required, and treat false as the signal to build
	 * no virtual records.
	 */
	private Map<Long, Boolean> profitcenterCalMap = new HashMap<>(16);
	/**
	 * Caller-owned error map keyed by business bill id. Each put replaces an earlier error for the
	 * same bill, so only the last failure recorded for a bill remains.
	 */
	private Map<Long, SynBillErrInfo> errMap;
	// 本位币
	private Map<Long, Long> accountIdLocalCurrencyMap = new HashMap<>(16);
	// 账簿核算组织
	private Map<Long, Long> accountIdCalOrgIdMap = new HashMap<>(16);
	// 内部结算虚单业务实体
    private DynamicObject imTransOutBillObj = null;
    /**
     * Both entity objects are read from cache in the constructor and set as bizentityobject on the
     * virtual out and in heads. Their ids then become part of the group keys built in
     * getChargeoffBizSourceDysGroupMaps.
     */
    private DynamicObject imTransInBillObj = null;
	// 内部结算相关参数
	private Map<String, List<Map<String, Object>>> allSettleParamOutMap = new HashMap<>(16);
	/**
	 * Keyed by two profit center ids joined with "_", for example "11_22". Only the sales path,
	 * the order path and the production-receipt adminorg lookup read these maps, always as the
	 * first argument of getCalInnersettleParamByFieldName.
	 */
	private Map<String, List<Map<String, Object>>> allSettleParamInMap = new HashMap<>(16);
	/**
	 * Keyed by a single profit center id. Most lookups try the in list first and fall back to the
	 * out list. The transfer-out adminorg lookups in the sales and order paths do the reverse.
	 */
	private Map<Long, List<Map<String, Object>>> settleParamOutMap = new HashMap<>(16);
	private Map<Long, List<Map<String, Object>>> settleParamInMap = new HashMap<>(16);

	//结算财务组织
	private Map<Long, Long> bizEntryIdSettOrgIsinvenMap = new HashMap<>(16);
	// 库存组织s仓库Map
	private Map<Long, Long> storgIdWareHouseIdMap = new HashMap<>(16);
	// 仓库s库位Map
	private Map<Long, Long> wareHouseLocationIdMap = new HashMap<>(16);
	// 仓库开启库位
	private Set<Long> wareHouseIsOpenLocation = new HashSet<>(16);
	/**
	 * Setting record loaded by a fixed primary key in the constructor and handed to every
	 * createAccountGroupRecord call.
	 */
	private DynamicObject billGroupSetting;
	/**
	 * Field names of the "entry" entity of cal_costrecord_subentity. setEntryValue copies exactly
	 * these fields from a source row to a generated row.
	 */
	private Set<String> entryKeys = new HashSet<>(16);
	private MainEntityType entityType;
	// 单据是否包含供应商信息
	private Map<Long, Boolean> bizbillIdSupplierMap = new HashMap<>(16);
	// 单据是否包含客户信息
	private Map<Long, Boolean> bizbillIdCustomerMap = new HashMap<>(16);
	/**
	 * Everything is loaded eagerly. initByRecordDys runs the cost account, profit center, settle
	 * parameter, warehouse and settle org queries before errMap is assigned; this works because
	 * that method never touches errMap. entityType and entryKeys are set last, and setEntryValue,
	 * which reads them, is only reached through handle().
	 */
	public CrossProfitCenterRecordCostHandle(DynamicObject[] recordDycs, Map<Long, SynBillErrInfo> errMap) {
		this.recordDycs = recordDycs;
		this.initByRecordDys(recordDycs);
		this.errMap = errMap;
		// The setting is fetched by a fixed id, and whatever this returns is passed on to
		// createAccountGroupRecord unchanged.
		billGroupSetting = BusinessDataServiceHelper.loadSingle(728913457402967040L,"cal_billgroupsetting");
		this.imTransOutBillObj = BusinessDataServiceHelper.loadSingleFromCache("im_transoutbill", "bos_entityobject");
		this.imTransInBillObj = BusinessDataServiceHelper.loadSingleFromCache("im_transinbill", "bos_entityobject");
		entityType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
		// entryKeys is replaced here by the field names of the metadata's "entry" entity,
		// discarding the empty set allocated at its declaration.
		entryKeys = ((EntityType)entityType.getAllEntities().get("entry")).getFields().keySet();
	}
    /**
     * 按表名生成主键id
     * @param tableName
     * @return
     */
    protected long genLongId(String tableName) {
        // Every head id, row id, calbillid and calentryid generated by this class comes through
        // this method, so a subclass can override it to control id generation.
        return DB.genLongId(tableName);
    }
	/**
	 * @Description: 跨利润中心转移记录处理
	 */
	public DynamicObject[] handle() {
		// handle() must be called after construction, because every add method depends on the maps
		// filled in initByRecordDys.
		logger.info("CrossProfitCenterRecordCostHandle handle is begin");
		// A hash set, so the returned array has no fixed order and a record added twice appears
		// once.
		Set<DynamicObject> resultAllDycs = new HashSet<>(16);
		// Group records collected from all passes and saved together in one SaveServiceHelper.save
		// call at the end.
		Set<DynamicObject> accountGroupRecords = new HashSet<>(16);//转账分组记录
		// Keys of the form "<profitcenter>_<bizbillid>_IN", "_transout" or "_transin", shared by
		// all four passes. A successful add means the head for that key does not exist yet, so
		// each head is created once per handle call, however many rows or records lead to it.
		Set<String> inHeadStrSet = new HashSet<>(16);
		// The same keys mapped to the generated heads, so later rows can append entries to the
		// head that an earlier row created.
		Map<String, DynamicObject> oldRecordDycMap = new HashMap(16);
		// Filled by getChargeoffMap. Keys are "<charge-off
		// bizbillid>_<bizbillentryid>_IN|OUT_<entity id>", and values are the source cost records
		// of that charge-off row.
		Map<String, Set<DynamicObject>> chargeoffBizIdSourceDysInMap = new HashMap<>(16);
		Map<String, Set<DynamicObject>> chargeoffBizIdSourceDysOutMap = new HashMap<>(16);
		// 收集冲补单据对应的源成本记录
		getChargeoffMap(chargeoffBizIdSourceDysInMap, chargeoffBizIdSourceDysOutMap);
		/*
		 * key: bizbillId + bizbillentryid + IN/OUT + bizentityobjectName
		 * value: source（冲补源成本记录）/ desc（虚拟单据）
		 */
		Map<String, Map<String, Set<DynamicObject>>> chargeoffBizSourceDysGroupMaps = new HashMap<>(16);
		// 采购入库生成虚拟单据
		for (DynamicObject recordDyc : recordDycs) {
			// Only this first pass adds the input records themselves. It does so before the cost
			// type check, so every input record is returned whether or not it is processed.
			resultAllDycs.add(recordDyc);
			// These three lists belong to the current input record and only receive heads created
			// by its rows. A record whose keys were already used by an earlier record leaves them
			// empty and is skipped below, while its rows are still appended to the earlier heads
			// through oldRecordDycMap.
			List<DynamicObject> transInDys = new ArrayList(16);
			List<DynamicObject> transOutDys = new ArrayList(16);
			List<DynamicObject> purInDys = new ArrayList(16);
			long costAccountId = recordDyc.getLong("costaccount_id");
			String accountcosttype = accountCosttypeMap.get(costAccountId);
			// Only records booked in an account of type "A" get virtual records. Accounts of other
			// types, or accounts that initByRecordDys did not read, fall through here.
			if(!"A".equals(accountcosttype)){
				continue;
			}
			String bizentityobjectName = null;
			DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
			if(bizentityobject != null) {
				// The entity id string selects which pass handles the record. A record without
				// bizentityobject leaves the name null and matches no pass.
				bizentityobjectName = bizentityobject.getString("id");
			}
			boolean isvirtualbill = recordDyc.getBoolean("isvirtualbill");
			long bizbillId = recordDyc.getLong("bizbillid");
			DynamicObjectCollection entrys = recordDyc.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				long profitcenter = entry.getLong("profitcenter_id");
				long cprofitcenter = entry.getLong("cprofitcenter_id");
				if("im_purinbill".equals(bizentityobjectName)){
					// checkIsOutProfitCenter decides per row whether the row crosses profit
					// centers. It uses the row's two profit centers, the virtual-bill flag and the
					// supplier/customer flags collected in initByRecordDys. Only crossing rows
					// lead to virtual records.
					boolean isOutProfitCenter = ProfitCenterCommomHelper.checkIsOutProfitCenter(profitcenter,cprofitcenter,isvirtualbill,bizentityobjectName,bizbillIdSupplierMap,bizbillIdCustomerMap,bizbillId);
					if(isOutProfitCenter){
						this.addImPurinBillCostRecord( recordDyc, entry, inHeadStrSet, transInDys, transOutDys,oldRecordDycMap,purInDys);
					}
				}
			}
			// A complete transfer needs all three kinds of head. If no row of this record created
			// them, for example because validation returned early or the keys were already used,
			// nothing from this record is added to the result or linked.
			if(transOutDys.isEmpty() || transInDys.isEmpty() || purInDys.isEmpty()){
				continue;
			}
			resultAllDycs.addAll(transOutDys);
			resultAllDycs.addAll(transInDys);
			resultAllDycs.addAll(purInDys);
			// 生成虚拟组内转账单
			for(DynamicObject transOutDy :transOutDys){
				boolean ischargeoff = transOutDy.getBoolean("ischargeoff");
				if(ischargeoff){
					// 冲补转出不生成转账记录
					continue;
				}
				// Every non-charge-off transfer-out head is paired with every transfer-in head of
				// this record. The book type comes from the account of the first counterpart
				// record; in this pass that account is the counter profit center's "C" account set
				// in addImPurinBillCostRecord.
				for(DynamicObject transInDy :transInDys){
					ProfitCenterCommomHelper.createAccountGroupRecord(transInDy, transOutDy, accountGroupRecords, billGroupSetting,
                            accountBooktypeMap.get(purInDys.get(0).getLong("costaccount_id")),null,null,null,false);
				}
			}
			// Transfer heads are grouped by their calbilltype: transfer-in heads under IN keys and
			// transfer-out heads under OUT keys.
			getChargeoffBizSourceDysGroupMaps(transInDys, transOutDys, chargeoffBizIdSourceDysInMap,
					chargeoffBizIdSourceDysOutMap, chargeoffBizSourceDysGroupMaps);
			// The purchase counterpart record has calbilltype IN, so it is passed in the IN slot
			// together with an empty OUT list.
			getChargeoffBizSourceDysGroupMaps(purInDys, new ArrayList<>(16), chargeoffBizIdSourceDysInMap,
					chargeoffBizIdSourceDysOutMap, chargeoffBizSourceDysGroupMaps);

		}
		//销售生成虚拟单据
		for (DynamicObject recordDyc : recordDycs) {
			// Same record filter as the first pass. This pass does not add the input record to the
			// result again, because the first pass already did.
			List<DynamicObject> transInDys = new ArrayList(16);
			List<DynamicObject> transOutDys = new ArrayList(16);
			List<DynamicObject> purInDys = new ArrayList(16);
			long costAccountId = recordDyc.getLong("costaccount_id");
			String accountcosttype = accountCosttypeMap.get(costAccountId);
			if(!"A".equals(accountcosttype)){
				continue;
			}
			String bizentityobjectName = null;
			DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
			if(bizentityobject != null) {
				bizentityobjectName = bizentityobject.getString("id");
			}
			boolean isvirtualbill = recordDyc.getBoolean("isvirtualbill");
			DynamicObjectCollection entrys = recordDyc.getDynamicObjectCollection("entry");
			long bizbillId = recordDyc.getLong("bizbillid");
			for (DynamicObject entry : entrys) {
				long profitcenter = entry.getLong("profitcenter_id");
				long cprofitcenter = entry.getLong("cprofitcenter_id");
				if ("im_saloutbill".equals(bizentityobjectName)) {
					boolean  isOutProfitCenter = ProfitCenterCommomHelper.checkIsOutProfitCenter(profitcenter,cprofitcenter,isvirtualbill,bizentityobjectName,bizbillIdSupplierMap,bizbillIdCustomerMap,bizbillId);
					if(isOutProfitCenter){
						// For sales, the own profit center ships and the counter center receives.
						// addImSaloutbillCostRecord therefore builds the heads in the opposite
						// direction from the purchase case.
						this.addImSaloutbillCostRecord( recordDyc, entry, inHeadStrSet, transInDys, transOutDys,oldRecordDycMap,purInDys);
					}
				}
			}
			if(transOutDys.isEmpty() || transInDys.isEmpty() || purInDys.isEmpty()){
				continue;
			}
			resultAllDycs.addAll(transOutDys);
			resultAllDycs.addAll(transInDys);
			resultAllDycs.addAll(purInDys);
			// 生成虚拟组内转账单
			for(DynamicObject transOutDy :transOutDys){
				boolean ischargeoff = transOutDy.getBoolean("ischargeoff");
				if(ischargeoff){
					//冲补转出不生成转账记录
					continue;
				}
				for(DynamicObject transInDy :transInDys){
						ProfitCenterCommomHelper.createAccountGroupRecord(transInDy, transOutDy, accountGroupRecords, billGroupSetting,
								accountBooktypeMap.get(purInDys.get(0).getLong("costaccount_id")),null,null,null,false);
				}
			}
			getChargeoffBizSourceDysGroupMaps(transInDys, transOutDys, chargeoffBizIdSourceDysInMap,
					chargeoffBizIdSourceDysOutMap, chargeoffBizSourceDysGroupMaps);
			// The sales counterpart record has calbilltype OUT, so it is grouped in the OUT slot
			// with an empty IN list.
			getChargeoffBizSourceDysGroupMaps(new ArrayList<>(16), purInDys, chargeoffBizIdSourceDysInMap,
					chargeoffBizIdSourceDysOutMap, chargeoffBizSourceDysGroupMaps);

		}
		// 领料/生产任务单/生产返工单/委外加工单生成虚拟单据
		for (DynamicObject recordDyc : recordDycs) {
			List<DynamicObject> transInDys = new ArrayList(16);
			List<DynamicObject> transOutDys = new ArrayList(16);
			List<DynamicObject> purInDys = new ArrayList(16);
			long costAccountId = recordDyc.getLong("costaccount_id");
			String accountcosttype = accountCosttypeMap.get(costAccountId);
			if(!"A".equals(accountcosttype)){
				continue;
			}
			String bizentityobjectName = null;
			DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
			if(bizentityobject != null) {
				bizentityobjectName = bizentityobject.getString("id");
			}
			long bizbillId = recordDyc.getLong("bizbillid");
			boolean isvirtualbill = recordDyc.getBoolean("isvirtualbill");
			DynamicObjectCollection entrys = recordDyc.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				long profitcenter = entry.getLong("profitcenter_id");
				long cprofitcenter = entry.getLong("cprofitcenter_id");
				// Material requisitions and the three order types share one builder, which creates
				// the same head layout as the sales path.
				if ("im_materialreqoutbill".equals(bizentityobjectName) ||
						"im_mdc_mftproorder".equals(bizentityobjectName) ||
						"im_mdc_mftreturnorder".equals(bizentityobjectName) ||
						"im_mdc_mftfeedorder".equals(bizentityobjectName)) {
					boolean  isOutProfitCenter = ProfitCenterCommomHelper.checkIsOutProfitCenter(profitcenter,cprofitcenter,isvirtualbill,bizentityobjectName,bizbillIdSupplierMap,bizbillIdCustomerMap,bizbillId);
					if(isOutProfitCenter){
						this.addMdcMftProRetReturnCostRecord( recordDyc, entry, inHeadStrSet, transInDys, transOutDys,oldRecordDycMap,purInDys);
					}
				}
			}
			if(transOutDys.isEmpty() || transInDys.isEmpty() || purInDys.isEmpty()){
				continue;
			}
			resultAllDycs.addAll(transOutDys);
			resultAllDycs.addAll(transInDys);
			resultAllDycs.addAll(purInDys);
			// 生成虚拟组内转账单
			for(DynamicObject transOutDy :transOutDys){
				boolean ischargeoff = transOutDy.getBoolean("ischargeoff");
				if(ischargeoff){
					//冲补转出不生成转账记录
					continue;
				}
				for(DynamicObject transInDy :transInDys){
					ProfitCenterCommomHelper.createAccountGroupRecord(transInDy, transOutDy, accountGroupRecords, billGroupSetting,
							accountBooktypeMap.get(purInDys.get(0).getLong("costaccount_id")),null,null,null,false);
				}
			}
			getChargeoffBizSourceDysGroupMaps(transInDys, transOutDys, chargeoffBizIdSourceDysInMap,
					chargeoffBizIdSourceDysOutMap, chargeoffBizSourceDysGroupMaps);
			// These counterpart records also carry calbilltype OUT, so they are grouped like the
			// sales case.
			getChargeoffBizSourceDysGroupMaps(new ArrayList<>(16), purInDys, chargeoffBizIdSourceDysInMap,
					chargeoffBizIdSourceDysOutMap, chargeoffBizSourceDysGroupMaps);

		}
		// Fourth pass: production receipt and production return bills. These are built like
		// purchase receipts, with the counterpart record under IN.
		for (DynamicObject recordDyc : recordDycs) {
			List<DynamicObject> transInDys = new ArrayList(16);
			List<DynamicObject> transOutDys = new ArrayList(16);
			List<DynamicObject> purInDys = new ArrayList(16);
			long costAccountId = recordDyc.getLong("costaccount_id");
			String accountcosttype = accountCosttypeMap.get(costAccountId);
			if(!"A".equals(accountcosttype)){
				continue;
			}
			String bizentityobjectName = null;
			DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
			if (bizentityobject != null) {
				bizentityobjectName = bizentityobject.getString("id");
			}
			boolean isvirtualbill = recordDyc.getBoolean("isvirtualbill");
			DynamicObjectCollection entrys = recordDyc.getDynamicObjectCollection("entry");
			long bizbillId = recordDyc.getLong("bizbillid");
			for (DynamicObject entry : entrys) {
				long profitcenter = entry.getLong("profitcenter_id");
				long cprofitcenter = entry.getLong("cprofitcenter_id");
				// 生产入库单/生产退料单生成虚拟单据
				if ("im_mdc_mftmanuinbill".equals(bizentityobjectName) || "im_mdc_mftreturnbill".equals(bizentityobjectName)) {
					boolean  isOutProfitCenter = ProfitCenterCommomHelper.checkIsOutProfitCenter(profitcenter,cprofitcenter,isvirtualbill,bizentityobjectName,bizbillIdSupplierMap,bizbillIdCustomerMap,bizbillId);
					if(isOutProfitCenter){
						this.addMdcMftmanuinBillCostRecord( recordDyc, entry, inHeadStrSet, transInDys, transOutDys,oldRecordDycMap,purInDys);
					}
				}
			}
			if(transOutDys.isEmpty() || transInDys.isEmpty() || purInDys.isEmpty()){
				continue;
			}
			resultAllDycs.addAll(transOutDys);
			resultAllDycs.addAll(transInDys);
			resultAllDycs.addAll(purInDys);
			// 生成虚拟组内转账单
			for(DynamicObject transOutDy :transOutDys){
				boolean ischargeoff = transOutDy.getBoolean("ischargeoff");
				if(ischargeoff){
					//冲补不生成转账记录
					continue;
				}
				for(DynamicObject transInDy :transInDys){
					ProfitCenterCommomHelper.createAccountGroupRecord(transInDy, transOutDy, accountGroupRecords, billGroupSetting,
							accountBooktypeMap.get(purInDys.get(0).getLong("costaccount_id")),null,null,null,false);
				}
			}
			getChargeoffBizSourceDysGroupMaps(transInDys, transOutDys, chargeoffBizIdSourceDysInMap,
					chargeoffBizIdSourceDysOutMap, chargeoffBizSourceDysGroupMaps);
			// The counterpart here has calbilltype IN and is grouped like the purchase case.
			getChargeoffBizSourceDysGroupMaps(purInDys, new ArrayList<>(16), chargeoffBizIdSourceDysInMap,
					chargeoffBizIdSourceDysOutMap, chargeoffBizSourceDysGroupMaps);
		}
		// 冲补源记录与虚拟单据之间生成转账记录
		if (!chargeoffBizSourceDysGroupMaps.isEmpty()) {
			// Each group pairs every source record with every virtual head collected for it. The
			// last createAccountGroupRecord argument is true here and false for the ordinary
			// transfer pairs above. The book type is taken from the virtual head's own account.
			for (Map.Entry<String, Map<String, Set<DynamicObject>>> entry : chargeoffBizSourceDysGroupMaps.entrySet()) {
				Map<String, Set<DynamicObject>> valueMap = entry.getValue();
				Set<DynamicObject> sources = valueMap.get("source");
				Set<DynamicObject> descs = valueMap.get("desc");
				// A group missing either side, which can only happen with an empty set, produces
				// no records.
				if (null != sources && !sources.isEmpty() && null != descs && !descs.isEmpty()) {
					for (DynamicObject transOutDy : sources) {
						for (DynamicObject transInDy : descs) {
							ProfitCenterCommomHelper.createAccountGroupRecord(transInDy, transOutDy, accountGroupRecords, billGroupSetting,
									accountBooktypeMap.get(transInDy.getLong("costaccount_id")),null,null,null,true);
						}
					}
				}
			}
		}
		// The save runs only when there is something to save. The records returned by this method
		// are not saved here.
		if(accountGroupRecords.size() > 0){
			SaveServiceHelper.save(accountGroupRecords.toArray(new DynamicObject[]{}));
		}
		logger.info("CrossProfitCenterRecordCostHandle handle is end");
		// toArray on the hash set returns the input records and generated heads in no particular
		// order.
		return resultAllDycs.toArray(new DynamicObject[] {});
	}




	/**
	 * 采购入库生成虚拟单据
	 * @param orirecordDyc
	 * @param entry
	 * @param inHeadStrSet
	 * @param transInDys
	 * @param transOutDys
	 * @param oldRecordDycMap
	 */
	private void addImPurinBillCostRecord(DynamicObject orirecordDyc, DynamicObject entry, Set<String> inHeadStrSet, List<DynamicObject> transInDys,
			List<DynamicObject> transOutDys, Map<String, DynamicObject> oldRecordDycMap, List<DynamicObject> purInDys) {
		// Becomes false when the mapping explicitly turns cal off for either profit center.
		// Validation of the other center still runs, so an error can be recorded even when nothing
		// would be built.
		boolean isCreateBill = true;
		long profitcenter = entry.getLong("profitcenter_id");
		long cprofitcenter = entry.getLong("cprofitcenter_id");
		Long bizbillId = orirecordDyc.getLong("bizbillid");
		long bizbillentryid = entry.getLong("bizbillentryid");
		// Each center has three cases. No mapping row or cal true both require a non-zero "C"
		// account in profitCenterAccountIdMap. Failing that, the method stores error code "3" with
		// a link to the cost account list filtered by the record's calorg, then returns; cal false
		// skips creation instead. Example: no mapping row and no account gives the error, while
		// cal false with no account gives none.
		Boolean cpOpenCal = profitcenterCalMap.get(cprofitcenter);
		Long cpCostAccountId = profitCenterAccountIdMap.get(cprofitcenter);
		if (null == cpOpenCal) {
			if (null == cpCostAccountId || cpCostAccountId.equals(0L)) {
				// The message argument comes from profitcenterNumberMap. String.format renders a
				// center missing from that map as "null".
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				// Returning here leaves transInDys, transOutDys and purInDys untouched for this
				// row. If no other row of the record adds heads, handle() skips the record.
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else if (cpOpenCal.booleanValue()) {
			if (null == cpCostAccountId || cpCostAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else {
			isCreateBill = false;
		}

		// Same validation for the row's own profit center, which must also have a "C" account
		// unless its mapping turns cal off.
		Boolean openCal = this.profitcenterCalMap.get(profitcenter);
		Long costProAccountId = this.profitCenterAccountIdMap.get(profitcenter);
		if (null == openCal) {
			if (null == costProAccountId || costProAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(profitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else if (openCal.booleanValue()) {
			if (null == costProAccountId || costProAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(profitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else {
			isCreateBill = false;
		}

		// Heads come first, then rows. Each of the three heads is created at most once per key,
		// and the current row is then appended to each head found.
		if (isCreateBill) {
			boolean isinitbill = orirecordDyc.getBoolean("isinitbill");
			// Key of the counterpart receipt record under the counter profit center, for example
			// "22_1001_IN" for counter center 22 and bill 1001.
			String accBizkey = cprofitcenter + "_" + bizbillId + "_" + "IN";
			// The current user becomes the auditor of every head generated in this call.
			Long userId = RequestContext.get().getCurrUserId();
			String billno = orirecordDyc.getString("billno");
			// add returns false when the head for this key already exists; in that case only rows
			// are appended below.
			if (inHeadStrSet.add(accBizkey)) {
				// 对方利润中心下的入库记录
				DynamicObject oldRecordDyc = ProfitCenterHelper.cloneCostRecord(orirecordDyc, "cal_costrecord_subentity",FIELD_DEEDCHANGE_ID);
				// The bill number gets a "**" prefix. Id, account, calorg and local currency are
				// switched to the counter center's "C" account so that the record is booked there.
				oldRecordDyc.set("billno", "**" + billno);
				oldRecordDyc.set("id", genLongId("t_cal_calcostrecord"));
				oldRecordDyc.set("costaccount_id", cpCostAccountId);
				oldRecordDyc.set("calorg_id", accountIdCalOrgIdMap.get(cpCostAccountId));
				oldRecordDyc.set("localcurrency_id", accountIdLocalCurrencyMap.get(cpCostAccountId));
				oldRecordDyc.set("auditdate", Timestamp.valueOf(LocalDateTime.now()));
				oldRecordDyc.set("auditor_id", userId);
				oldRecordDyc.set("dischargetype", "C");
				oldRecordDyc.set("writeoffstatus", null);
				oldRecordDyc.set("writeoffperiod_id", null);
				oldRecordDyc.set("calbilltype", "IN");
				oldRecordDyc.set("writeofftype", null);
				// writeoffdate takes the bookdate of the cloned record, which is read after
				// cloning.
				oldRecordDyc.set("writeoffdate", oldRecordDyc.getDate("bookdate"));
				oldRecordDyc.set("issplit", false);
				oldRecordDyc.set("bizdirection", "A");
				oldRecordDyc.set("isinitbill", isinitbill);
				// calbillid comes from the in-calc bill sequence, matching calbilltype IN. OUT
				// heads use the out-calc sequence.
				oldRecordDyc.set("calbillid", this.genLongId("t_cal_incalbill"));
				oldRecordDyc.set("datatype", null);
				// The head is registered before the transfer-out head is built, because that head
				// is cloned from this one through the map.
				oldRecordDycMap.put(accBizkey, oldRecordDyc);

				DynamicObjectCollection oldentrys = oldRecordDyc.getDynamicObjectCollection("entry");
				// The cloned rows are dropped, so only the rows appended below for crossing
				// entries remain.
				oldentrys.clear();
				purInDys.add(oldRecordDyc);
			}

			// 虚拟发货单（对方利润中心）
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "transout";
			if (inHeadStrSet.add(accBizkey)) {
				// Cloned from the counter receipt record. costaccount_id, calorg_id and
				// localcurrency_id are not set here, so this head carries whatever the clone took
				// over from that record. The fixed bill type, biz type and inventory scheme ids
				// are assigned as given.
				DynamicObject recordDycOut = ProfitCenterHelper.cloneCostRecord(oldRecordDycMap.get(cprofitcenter + "_" + bizbillId + "_" + "IN"), "cal_costrecord_subentity",FIELD_DEEDCHANGE_ID);
				String outbillno = "**DBCK" + orirecordDyc.getString("billno");
				recordDycOut.set("id", genLongId("t_cal_calcostrecord"));
				recordDycOut.set("billno", outbillno);
				recordDycOut.set("auditdate", Timestamp.valueOf(LocalDateTime.now()));
				recordDycOut.set("auditor_id", userId);
				recordDycOut.set("bizentityobject", imTransOutBillObj);
				recordDycOut.set("billtype_id", 508390081774497792L);
				recordDycOut.set("dischargetype", null);
				recordDycOut.set("writeoffstatus", null);
				recordDycOut.set("writeoffperiod_id", null);
				recordDycOut.set("calbilltype", "OUT");
				recordDycOut.set("currency_id", null);
				recordDycOut.set("writeofftype", null);
				recordDycOut.set("writeoffdate", null);
				recordDycOut.set("issplit", false);
				recordDycOut.set("bizdirection", "B");
				recordDycOut.set("supplier_id", null);
				recordDycOut.set("biztype", 422889961931423744L);
				recordDycOut.set("invscheme", 694636568769627136L);
				recordDycOut.set("transtype", "B");
				recordDycOut.set("datatype", "A");
				recordDycOut.set("isinitbill", isinitbill);
				recordDycOut.set("calbillid", this.genLongId("t_cal_outcalbill"));
				oldRecordDycMap.put(accBizkey, recordDycOut);
				DynamicObjectCollection oldentrys = recordDycOut.getDynamicObjectCollection("entry");
				oldentrys.clear();
				transOutDys.add(recordDycOut);
			}
			// 虚拟收货单（本方利润中心）
			accBizkey = profitcenter + "_" + bizbillId + "_" + "transin";
			if (inHeadStrSet.add(accBizkey)) {
				String inbillno = "**DBRK" + billno;
				// Cloned from the original record rather than from another head, then switched to
				// the own profit center's account, calorg and currency.
				DynamicObject recordDycIn = ProfitCenterHelper.cloneCostRecord(orirecordDyc, "cal_costrecord_subentity",FIELD_DEEDCHANGE_ID);
				recordDycIn.set("id", genLongId("t_cal_calcostrecord"));
				recordDycIn.set("billno", inbillno);
				recordDycIn.set("auditdate", Timestamp.valueOf(LocalDateTime.now()));
				recordDycIn.set("auditor_id", userId);
				recordDycIn.set("costaccount_id", costProAccountId);
				recordDycIn.set("calorg_id", accountIdCalOrgIdMap.get(costProAccountId));
				recordDycIn.set("localcurrency_id", accountIdLocalCurrencyMap.get(costProAccountId));
				recordDycIn.set("bizentityobject", imTransInBillObj);
				recordDycIn.set("billtype_id", 474446067409107968L);
				recordDycIn.set("dischargetype", null);
				recordDycIn.set("writeoffstatus", null);
				recordDycIn.set("writeoffperiod_id", null);
				recordDycIn.set("calbilltype", "IN");
				recordDycIn.set("writeofftype", null);
				recordDycIn.set("writeoffdate", null);
				recordDycIn.set("issplit", false);
				recordDycIn.set("bizdirection", "A");
				recordDycIn.set("biztype", 422889961931423744L);
				recordDycIn.set("invscheme", 694638578369725440L);
				recordDycIn.set("transtype", "B");
				recordDycIn.set("datatype", "A");
				recordDycIn.set("isinitbill", isinitbill);
				recordDycIn.set("calbillid", this.genLongId("t_cal_incalbill"));
				DynamicObjectCollection oldInentrys = recordDycIn.getDynamicObjectCollection("entry");
				oldInentrys.clear();
				oldRecordDycMap.put(accBizkey, recordDycIn);
				transInDys.add(recordDycIn);
			}
			// 以上生成虚拟成本记录头，下面填写分录行
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "IN";
			// Every key added to inHeadStrSet is put into oldRecordDycMap in the same block, so
			// this lookup finds the head whether this row created it or an earlier row did.
			DynamicObject headInDy = oldRecordDycMap.get(accBizkey);
			Object storageorgunitid = null;
			Object ecostcenterid = null;
			Object ownerid = null;
			Object warehouseid = null;
			Object locationid = null;
			if (headInDy != null) {
				DynamicObjectCollection oldentrys = headInDy.getDynamicObjectCollection("entry");
				DynamicObject oldentry = oldentrys.addNew();
				setEntryValue(oldentry, entry);
				// Entry values are copied from the source row first. Id and profit center fields
				// are then overwritten, and both profit center fields become the counter center.
				oldentry.set("id", genLongId("t_cal_calcostrecordentry"));
				oldentry.set("profitcenter_id", cprofitcenter);
				oldentry.set("cprofitcenter_id", cprofitcenter);
				// Settlement price and local settle amount are cleared on the counterpart row.
				oldentry.set("intersettleprice", null);
				oldentry.set("localsettleamount", null);
				// 库存组织
				List<Map<String, Object>> settleParamInMaps = this.settleParamInMap.get(cprofitcenter);
				// Storage org resolution for the counter center: its in-parameters first, then its
				// out-parameters, then the inventory settle org that getSettleorg recorded for
				// this business row. If all three fail, an error is stored and the row is left
				// unfinished.
				storageorgunitid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamInMaps, headInDy, "storageorgunit", false);
				if (null == storageorgunitid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = settleParamOutMap.get(cprofitcenter);
					storageorgunitid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, headInDy, "storageorgunit", false);
				}
				Long storgid = 0L;
				if (storageorgunitid != null) {
					headInDy.set("storageorgunit_id", storageorgunitid);
					// The parameter value may be any object, so it is converted through its string
					// form to a Long for the warehouse lookup below.
					storgid = Long.valueOf(String.valueOf(storageorgunitid));
				}else{
					// 取业务分录上启用库存的结算组织
					if (!bizEntryIdSettOrgIsinvenMap.containsKey(bizbillentryid)){
						String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到库存组织，请在”内部结算常量配置“界面设置常量。","CrossProfitCenterRecordCostHandle_1", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
						this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
						return;
					}
					// A present key can still hold null. The next check catches that together with
					// the zero case.
					Long storageorgunit = bizEntryIdSettOrgIsinvenMap.get(bizbillentryid);
					if(null == storageorgunit || (storageorgunit.longValue() == 0L)){
						String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到库存组织，请在”内部结算常量配置“界面设置常量。","CrossProfitCenterRecordCostHandle_1", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
						this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
						return;
					}
					headInDy.set("storageorgunit_id", storageorgunit);
					storgid = storageorgunit;
				}
				// 成本中心
				ecostcenterid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamInMaps, headInDy, "ecostcenter", true);
				if (null == ecostcenterid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = settleParamOutMap.get(cprofitcenter);
					ecostcenterid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, headInDy, "ecostcenter", true);
				}
				// The resolved cost center goes both on the head and on the row.
				if (ecostcenterid != null) {
					headInDy.set("costcenterorg_id", ecostcenterid);
					oldentry.set("ecostcenter_id", ecostcenterid);
				}
				// 货主 同成本中心取值方式
				ownerid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamInMaps, headInDy, "owner", true);
				if (null == ownerid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = settleParamOutMap.get(cprofitcenter);
					ownerid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, headInDy, "owner", true);
				}
				if (ownerid != null) {
					oldentry.set("owner_id", ownerid);
				}
				// 仓库，参数取不到时按库存组织对应的仓库赋值
				warehouseid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamInMaps, headInDy, "warehouse", true);
				Long warehouse = 0L;
				if (null == warehouseid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = settleParamOutMap.get(cprofitcenter);
					warehouseid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, headInDy, "warehouse", true);
				}
				if (warehouseid != null) {
					warehouse = Long.valueOf(String.valueOf(warehouseid));
					oldentry.set("warehouse_id", warehouseid);
				}else{
					// Without a warehouse parameter, the storage org's warehouse is used.
					// warehouseid stays null in that case, so the transfer-out row below keeps the
					// warehouse copied from the source row.
					warehouse = storgIdWareHouseIdMap.get(storgid);
					if (null == warehouse || (warehouse.longValue() == 0L)){
						String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到仓库，请在”内部结算常量配置“界面设置常量。","CrossProfitCenterRecordCostHandle_2", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
						this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
						return;
					}
					oldentry.set("warehouse_id", storgIdWareHouseIdMap.get(storgid));
				}

				// 仓位
				locationid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamInMaps, headInDy, "location", true);
				if (null == locationid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = settleParamOutMap.get(cprofitcenter);
					locationid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, headInDy, "location", true);
				}
				if (locationid != null) {
					oldentry.set("location_id", locationid);
				} else {
					//如果仓库启用库位，根据可见赋值关系赋值库位，不启用将库位置为空
					if (wareHouseIsOpenLocation.contains(warehouse)) {
						locationid = wareHouseLocationIdMap.get(warehouse);
						if (null == locationid || (locationid.equals(0L))){
							String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到仓位，请在”内部结算常量配置“界面设置常量。", "CrossProfitCenterRecordCostHandle_3", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
							this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
							return;
						}
					}
					oldentry.set("location_id", locationid);
				}
				// calentryid comes from the in-calc entry sequence because this record is an IN
				// record.
				oldentry.set("calentryid", this.genLongId("t_cal_incalentry"));
			}

			// 虚拟发货单分录
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "transout";
			// Transfer-out row under the counter center. It reuses the values resolved for the
			// receipt row rather than resolving them again; they are all null when the receipt
			// head was not found.
			DynamicObject transOutDy = oldRecordDycMap.get(accBizkey);
			if (transOutDy != null) {
				// The head-level storage org and cost center are copied as well, so both
				// counter-center heads carry the same values.
				if (storageorgunitid != null) {
					transOutDy.set("storageorgunit_id", storageorgunitid);
				}
				if (ecostcenterid != null) {
					transOutDy.set("costcenterorg_id", ecostcenterid);
				}
				DynamicObjectCollection oldOutentrys1 = transOutDy.getDynamicObjectCollection("entry");
				DynamicObject outoldentry1 = oldOutentrys1.addNew();
				setEntryValue(outoldentry1, entry);
				outoldentry1.set("id", genLongId("t_cal_calcostrecordentry"));
				outoldentry1.set("balancesupplier_id", null);
				// Profit center fields are swapped relative to the transfer-in row: the row's own
				// center is the counter center, and its counterpart is the original center.
				outoldentry1.set("profitcenter_id", cprofitcenter);
				outoldentry1.set("cprofitcenter_id", profitcenter);
				outoldentry1.set("unitactualcost", BigDecimal.ZERO);//总金额0
				outoldentry1.set("actualcost", BigDecimal.ZERO);
				outoldentry1.set("unitmaterialcost", BigDecimal.ZERO);
				outoldentry1.set("materialcost", BigDecimal.ZERO);
				outoldentry1.set("unitfee", BigDecimal.ZERO);
				outoldentry1.set("fee", BigDecimal.ZERO);
				outoldentry1.set("unitprocesscost", BigDecimal.ZERO);
				outoldentry1.set("processcost", BigDecimal.ZERO);
				outoldentry1.set("unitmanufacturecost", BigDecimal.ZERO);
				outoldentry1.set("manufacturecost", BigDecimal.ZERO);
				outoldentry1.set("unitresource", BigDecimal.ZERO);
				outoldentry1.set("resource", BigDecimal.ZERO);
				// Out-calc entry sequence, matching this head's calbilltype OUT.
				outoldentry1.set("calentryid", this.genLongId("t_cal_outcalentry"));
				if (ecostcenterid != null) {
					outoldentry1.set("ecostcenter_id", ecostcenterid);
				}
				if (ownerid != null) {
					outoldentry1.set("owner_id", ownerid);
				}
				if (warehouseid != null) {
					outoldentry1.set("warehouse_id", warehouseid);
				}
				if (locationid != null) {
					outoldentry1.set("location_id", locationid);
				}
			}
			// 虚拟收货单分录
			accBizkey = profitcenter + "_" + bizbillId + "_" + "transin";
			// Transfer-in row under the original profit center with zero cost amounts. Its
			// adminorg comes from that center's in-parameters, then its out-parameters, and is set
			// on the head only when one of them is found.
			DynamicObject transInDy = oldRecordDycMap.get(accBizkey);
			if (transInDy != null) {
				DynamicObjectCollection oldInentrys = transInDy.getDynamicObjectCollection("entry");
				DynamicObject inoldentry = oldInentrys.addNew();
				setEntryValue(inoldentry, entry);
				inoldentry.set("id", genLongId("t_cal_calcostrecordentry"));
				inoldentry.set("balancesupplier_id", null);
				inoldentry.set("profitcenter_id", profitcenter);
				inoldentry.set("cprofitcenter_id", cprofitcenter);
				inoldentry.set("unitactualcost", BigDecimal.ZERO);//总金额0
				inoldentry.set("actualcost", BigDecimal.ZERO);
				inoldentry.set("unitmaterialcost", BigDecimal.ZERO);
				inoldentry.set("materialcost", BigDecimal.ZERO);
				inoldentry.set("unitfee", BigDecimal.ZERO);
				inoldentry.set("fee", BigDecimal.ZERO);
				inoldentry.set("unitprocesscost", BigDecimal.ZERO);
				inoldentry.set("processcost", BigDecimal.ZERO);
				inoldentry.set("unitmanufacturecost", BigDecimal.ZERO);
				inoldentry.set("manufacturecost", BigDecimal.ZERO);
				inoldentry.set("unitresource", BigDecimal.ZERO);
				inoldentry.set("resource", BigDecimal.ZERO);
				List<Map<String, Object>> settleParamInMaps = this.settleParamInMap.get(profitcenter);
				Object adminorgid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamInMaps, transInDy, "adminorg", false);
				if (null == adminorgid) {
					List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(profitcenter);
					adminorgid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, transInDy, "adminorg", false);
				}
				if (adminorgid != null) {
					transInDy.set("adminorg_id", adminorgid);
				}
				inoldentry.set("calentryid", genLongId("t_cal_incalentry"));
			}
		}
	}

	/**
	 * 销售出库生成虚拟单据
	 * @param orirecordDyc
	 * @param entry
	 * @param inHeadStrSet
	 * @param transInDys
	 * @param transOutDys
	 * @param oldRecordDycMap
	 */
	private void addImSaloutbillCostRecord(DynamicObject orirecordDyc, DynamicObject entry, Set<String> inHeadStrSet, List<DynamicObject> transInDys,
			List<DynamicObject> transOutDys, Map<String, DynamicObject> oldRecordDycMap, List<DynamicObject> purInDys) {
		// Same two-step account validation as in addImPurinBillCostRecord. For sales, the own
		// center's account is used by the transfer-out head and the counter center's account by
		// the transfer-in head.
		boolean isCreateBill = true;
		long profitcenter = entry.getLong("profitcenter_id");
		long cprofitcenter = entry.getLong("cprofitcenter_id");
		Long bizbillId = orirecordDyc.getLong("bizbillid");
		long bizbillentryid = entry.getLong("bizbillentryid");
		Boolean cpOpenCal = profitcenterCalMap.get(cprofitcenter);
		Long cpCostAccountId = profitCenterAccountIdMap.get(cprofitcenter);
		if (null == cpOpenCal) {
			if (null == cpCostAccountId || cpCostAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else if (cpOpenCal.booleanValue()) {
			if (null == cpCostAccountId || cpCostAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else {
			isCreateBill = false;
		}

		Boolean openCal = this.profitcenterCalMap.get(profitcenter);
		Long costProAccountId = this.profitCenterAccountIdMap.get(profitcenter);
		if (null == openCal) {
			if (null == costProAccountId || costProAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(profitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else if (openCal.booleanValue()) {
			if (null == costProAccountId || costProAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(profitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else {
			isCreateBill = false;
		}

		// Heads are built in the order transfer-out, transfer-in, counterpart, because each head
		// is cloned from the one registered before it.
		if (isCreateBill) {
			// 生成虚拟单据-虚拟发货单（本方利润中心）
			String accBizkey = profitcenter + "_" + bizbillId + "_" + "transout";
			String billno = orirecordDyc.getString("billno");
			Long userId = RequestContext.get().getCurrUserId();
			if (inHeadStrSet.add(accBizkey)) {
				// Cloned from the original sales record and switched to the own center's account.
				// Customer, supplier and charge-off fields are cleared, and writeoffdate takes the
				// original's bookdate.
				DynamicObject recordDycOut = ProfitCenterHelper.cloneCostRecord(orirecordDyc, "cal_costrecord_subentity",FIELD_DEEDCHANGE_ID);
				String outbillno = "**DBCK" + billno;
				recordDycOut.set("id", genLongId("t_cal_calcostrecord"));
				recordDycOut.set("billno", outbillno);
				recordDycOut.set("costaccount_id", costProAccountId);
				recordDycOut.set("calorg_id", accountIdCalOrgIdMap.get(costProAccountId));
				recordDycOut.set("localcurrency_id", accountIdLocalCurrencyMap.get(costProAccountId));
				recordDycOut.set("auditdate", Timestamp.valueOf(LocalDateTime.now()));
				recordDycOut.set("auditor_id", userId);
				recordDycOut.set("bizentityobject", imTransOutBillObj);
				recordDycOut.set("billtype_id", 508390081774497792L);
				recordDycOut.set("dischargetype", null);
				recordDycOut.set("writeoffstatus", null);
				recordDycOut.set("writeoffperiod_id", null);
				recordDycOut.set("calbilltype", "OUT");
				recordDycOut.set("currency_id", null);
				recordDycOut.set("writeofftype", null);
				recordDycOut.set("writeoffdate", orirecordDyc.getDate("bookdate"));
				recordDycOut.set("issplit", false);
				recordDycOut.set("bizdirection", "B");
				recordDycOut.set("customer_id", null);
				recordDycOut.set("supplier_id", null);
				recordDycOut.set("biztype", 422889961931423744L);
				recordDycOut.set("invscheme", 694636568769627136L);
				recordDycOut.set("transtype", "B");
				recordDycOut.set("datatype", "A");
				// handle() reads ischargeoff from this head before pairing it with transfer-in
				// heads; here the value is set to null.
				recordDycOut.set("ischargeoff", null);
				recordDycOut.set("ischargeoffed", null);
				recordDycOut.set("writeoffendperiod_id", null);
				recordDycOut.set("calbillid", this.genLongId("t_cal_outcalbill"));
				DynamicObjectCollection oldentrys = recordDycOut.getDynamicObjectCollection("entry");
				oldRecordDycMap.put(accBizkey, recordDycOut);
				oldentrys.clear();
				transOutDys.add(recordDycOut);
			}
			// 生成虚拟单据-虚拟收货单（对方利润中心）
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "transin";
			if (inHeadStrSet.add(accBizkey)) {
				// Cloned from the transfer-out head just registered under the own center. It is
				// then switched to the counter center's account, the transfer-in entity and the
				// fixed in-side type ids.
				DynamicObject recordDycIn = ProfitCenterHelper.cloneCostRecord(oldRecordDycMap.get(profitcenter + "_" + bizbillId + "_" + "transout"),"cal_costrecord_subentity",FIELD_DEEDCHANGE_ID);
				String inbillno = "**DBRK" + billno;
				recordDycIn.set("id", genLongId("t_cal_calcostrecord"));
				recordDycIn.set("billno", inbillno);
				recordDycIn.set("auditdate", Timestamp.valueOf(LocalDateTime.now()));
				recordDycIn.set("auditor_id", userId);
				recordDycIn.set("costaccount_id", cpCostAccountId);
				recordDycIn.set("calorg_id", accountIdCalOrgIdMap.get(cpCostAccountId));
				recordDycIn.set("localcurrency_id", accountIdLocalCurrencyMap.get(cpCostAccountId));
				recordDycIn.set("bizentityobject", imTransInBillObj);
				recordDycIn.set("billtype_id", 474446067409107968L);
				recordDycIn.set("dischargetype", null);
				recordDycIn.set("writeoffstatus", null);
				recordDycIn.set("writeoffperiod_id", null);
				recordDycIn.set("calbilltype", "IN");
				recordDycIn.set("writeofftype", null);
				recordDycIn.set("writeoffdate", null);
				recordDycIn.set("issplit", false);
				recordDycIn.set("bizdirection", "A");//收货
				recordDycIn.set("biztype", 422889961931423744L);
				recordDycIn.set("invscheme", 694638578369725440L);
				recordDycIn.set("transtype", "B");
				recordDycIn.set("datatype", "A");
				recordDycIn.set("calbillid", this.genLongId("t_cal_incalbill"));
				DynamicObjectCollection oldInentrys = recordDycIn.getDynamicObjectCollection("entry");
				oldRecordDycMap.put(accBizkey, recordDycIn);
				oldInentrys.clear();
				transInDys.add(recordDycIn);
			}

			//增加出库记录
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "IN";
			if (inHeadStrSet.add(accBizkey)) {
				// Cloned from the transfer-in head, so it belongs to the counter center.
				// Bizentityobject, bill type, biz type, inventory scheme and transaction type are
				// restored from the original record. Its calbilltype is OUT even though its key
				// ends in IN.
				DynamicObject newrecordDyc = ProfitCenterHelper.cloneCostRecord(oldRecordDycMap.get(cprofitcenter + "_" + bizbillId + "_" + "transin"),"cal_costrecord_subentity",FIELD_DEEDCHANGE_ID);
				newrecordDyc.set("billno", "**" + billno);
				newrecordDyc.set("id", genLongId("t_cal_calcostrecord"));
				newrecordDyc.set("auditdate", Timestamp.valueOf(LocalDateTime.now()));
				newrecordDyc.set("auditor_id", userId);
				newrecordDyc.set("bizentityobject",orirecordDyc.get("bizentityobject"));
				newrecordDyc.set("billtype_id",orirecordDyc.get("billtype_id"));
				newrecordDyc.set("biztype", orirecordDyc.get("biztype"));
				newrecordDyc.set("invscheme", orirecordDyc.get("invscheme"));
				newrecordDyc.set("transtype", orirecordDyc.getString("transtype"));
				newrecordDyc.set("writeoffstatus", null);
				newrecordDyc.set("writeoffperiod_id", null);
				newrecordDyc.set("calbilltype", "OUT");
				newrecordDyc.set("writeofftype", null);
				newrecordDyc.set("writeoffdate", null);
				newrecordDyc.set("issplit", false);
				newrecordDyc.set("bizdirection", "A");
				newrecordDyc.set("calbillid", this.genLongId("t_cal_outcalbill"));
				newrecordDyc.set("datatype", null);
				DynamicObjectCollection oldentrys = newrecordDyc.getDynamicObjectCollection("entry");
				oldRecordDycMap.put(accBizkey, newrecordDyc);
				oldentrys.clear();
				purInDys.add(newrecordDyc);
			}


			// Transfer-out row. Unlike the transfer-in row, its cost amounts are not zeroed, so it
			// carries whatever setEntryValue copied from the source row.
			accBizkey = profitcenter + "_" + bizbillId + "_" + "transout";
			DynamicObject transOutDy = oldRecordDycMap.get(accBizkey);
			if (transOutDy != null) {
				DynamicObjectCollection oldOutentrys = transOutDy.getDynamicObjectCollection("entry");
				DynamicObject outoldentry = oldOutentrys.addNew();
				setEntryValue(outoldentry, entry);
				outoldentry.set("id", genLongId("t_cal_calcostrecordentry"));
				outoldentry.set("balancesupplier_id", null);
				// productnum is cleared on transfer-out rows of this path.
				outoldentry.set("productnum", null);
				outoldentry.set("profitcenter_id", profitcenter);
				outoldentry.set("cprofitcenter_id", cprofitcenter);
				outoldentry.set("calentryid", genLongId("t_cal_outcalentry"));
				//获取分录关联的参数
				String key = profitcenter + "_" + cprofitcenter;
				List<Map<String, Object>> allSettleParamOutMaps = this.allSettleParamOutMap.get(key);
				List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(profitcenter);
				Object adminorgid = ProfitCenterHelper.getCalInnersettleParamByFieldName(allSettleParamOutMaps, settleParamOutMaps, transOutDy, "adminorg", false);
				if (null == adminorgid) {
					List<Map<String, Object>> settleParamInMaps = this.settleParamInMap.get(profitcenter);
					adminorgid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamInMaps, transOutDy, "adminorg", false);
				}
				if (adminorgid != null) {
					transOutDy.set("adminorg_id", adminorgid);
				}
			}
			// The transfer-in row is resolved entirely against the counter center. Pair parameters
			// keyed "counter_own" and its in list come first, then its out list, then the
			// business-row settle org and the storage org's warehouse, as in the purchase case.
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "transin";
			DynamicObject transInDy = oldRecordDycMap.get(accBizkey);
			Object storageorgunitid = null;
			Object ecostcenterid = null;
			Object ownerid = null;
			Object warehouseid = null;
			Object locationid = null;
			if (transInDy != null) {
				DynamicObjectCollection oldInentrys = transInDy.getDynamicObjectCollection("entry");
				DynamicObject inoldentry = oldInentrys.addNew();
				setEntryValue(inoldentry, entry);
				inoldentry.set("id", genLongId("t_cal_calcostrecordentry"));
				inoldentry.set("balancesupplier_id", null);
				inoldentry.set("profitcenter_id", cprofitcenter);
				inoldentry.set("cprofitcenter_id", profitcenter);
				inoldentry.set("unitactualcost", BigDecimal.ZERO);//总金额0
				inoldentry.set("actualcost", BigDecimal.ZERO);
				inoldentry.set("unitmaterialcost", BigDecimal.ZERO);
				inoldentry.set("materialcost", BigDecimal.ZERO);
				inoldentry.set("unitfee", BigDecimal.ZERO);
				inoldentry.set("fee", BigDecimal.ZERO);
				inoldentry.set("unitprocesscost", BigDecimal.ZERO);
				inoldentry.set("processcost", BigDecimal.ZERO);
				inoldentry.set("unitmanufacturecost", BigDecimal.ZERO);
				inoldentry.set("manufacturecost", BigDecimal.ZERO);
				inoldentry.set("unitresource", BigDecimal.ZERO);
				inoldentry.set("resource", BigDecimal.ZERO);
				// In-calc entry sequence for the transfer-in row, whose head has calbilltype IN.
				inoldentry.set("calentryid", genLongId("t_cal_incalentry"));
				//根据对方利润中心 + 利润中心获取更多参数
				String key = cprofitcenter + "_" + profitcenter;
				List<Map<String, Object>> allsettleParamInMaps = this.allSettleParamInMap.get(key);
				List<Map<String, Object>> settleParamInMaps = this.settleParamInMap.get(cprofitcenter);
				//库存组织
				storageorgunitid = ProfitCenterHelper.getCalInnersettleParamByFieldName(allsettleParamInMaps, settleParamInMaps, transInDy, "storageorgunit", false);
				if (null == storageorgunitid) {
					List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(cprofitcenter);
					storageorgunitid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, transInDy, "storageorgunit", false);
				}
				Long storgid = 0L;
				if (storageorgunitid != null) {
					transInDy.set("storageorgunit_id", storageorgunitid);
					storgid = Long.valueOf(String.valueOf(storageorgunitid));
				} else {
					// 取业务分录上启用库存的结算组织
					if (!bizEntryIdSettOrgIsinvenMap.containsKey(bizbillentryid)){
						String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到库存组织，请在”内部结算常量配置“界面设置常量。","CrossProfitCenterRecordCostHandle_1", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
						this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
						return;
					}
					Long storageorgunit = bizEntryIdSettOrgIsinvenMap.get(bizbillentryid);
					if(null == storageorgunit || (storageorgunit.longValue() == 0L)){
						String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到库存组织，请在”内部结算常量配置“界面设置常量。","CrossProfitCenterRecordCostHandle_1", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
						this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
						return;
					}
					transInDy.set("storageorgunit_id", storageorgunit);
					storgid = storageorgunit;
				}
				//成本中心
				ecostcenterid = ProfitCenterHelper.getCalInnersettleParamByFieldName(allsettleParamInMaps, settleParamInMaps, transInDy, "ecostcenter", true);
				if (null == ecostcenterid) {
					List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(cprofitcenter);
					ecostcenterid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, transInDy, "ecostcenter", true);
				}
				if (ecostcenterid != null) {
					transInDy.set("costcenterorg_id", ecostcenterid);
					inoldentry.set("ecostcenter_id", ecostcenterid);
				}
				//货主 取不到保存为空，有就赋值
				ownerid = ProfitCenterHelper.getCalInnersettleParamByFieldName(allsettleParamInMaps, settleParamInMaps, transInDy, "owner", true);
				if (null == ownerid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(cprofitcenter);
					ownerid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, transInDy, "owner", true);
				}
				if (ownerid != null) {
					inoldentry.set("owner_id", ownerid);
				}
				//仓库
				warehouseid = ProfitCenterHelper.getCalInnersettleParamByFieldName(allsettleParamInMaps, settleParamInMaps, transInDy, "warehouse", true);
				if (null == warehouseid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(cprofitcenter);
					warehouseid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, transInDy, "warehouse", true);
				}
				Long warehouse = 0L;
				if (warehouseid != null) {
					warehouse = Long.valueOf(String.valueOf(warehouseid));
					inoldentry.set("warehouse_id", warehouseid);
				}else{
					Long warehouse_id = storgIdWareHouseIdMap.get(storgid);
					if (null == warehouse_id || (warehouse_id.longValue() == 0L)){
						String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到仓库，请在”内部结算常量配置“界面设置常量。","CrossProfitCenterRecordCostHandle_2", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
						this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
						return;
					}
					// The fallback warehouse is written to this row, but warehouseid stays null.
					// The counterpart row below therefore keeps its copied warehouse instead.
					inoldentry.set("warehouse_id", warehouse_id);
					warehouse = storgIdWareHouseIdMap.get(storgid);
				}
				//仓位
				locationid = ProfitCenterHelper.getCalInnersettleParamByFieldName(allsettleParamInMaps, settleParamInMaps, transInDy, "location", true);
				if (null == locationid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(cprofitcenter);
					locationid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, transInDy, "location", true);
				}
				if (locationid != null) {
					inoldentry.set("location_id", locationid);
				} else {
					//如果仓库启用库位，根据可见赋值关系赋值库位，不启用将库位置为空
					if (wareHouseIsOpenLocation.contains(warehouse)) {
						Long location = wareHouseLocationIdMap.get(warehouse);
						if (null == location || (location.longValue() == 0L)){
							String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到仓位，请在”内部结算常量配置“界面设置常量。", "CrossProfitCenterRecordCostHandle_3", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
							this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
							return;
						}
						// locationid receives the fallback location, so the counterpart row below
						// gets it as well.
						locationid = location;
					}
					inoldentry.set("location_id", locationid);
				}
			}
			// The counterpart record reuses the values resolved for the transfer-in row. It takes
			// its calentryid from the out sequence, matching its calbilltype OUT.
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "IN";
			DynamicObject headInDy = oldRecordDycMap.get(accBizkey);
			if (headInDy != null) {
				if (storageorgunitid != null) {
					headInDy.set("storageorgunit_id", storageorgunitid);
				}
				if (ecostcenterid != null) {
					headInDy.set("costcenterorg_id", ecostcenterid);
				}
				DynamicObjectCollection oldentrys = headInDy.getDynamicObjectCollection("entry");
				DynamicObject oldentry = oldentrys.addNew();
				setEntryValue(oldentry, entry);
				oldentry.set("id", genLongId("t_cal_calcostrecordentry"));
				oldentry.set("profitcenter_id", cprofitcenter);
				oldentry.set("cprofitcenter_id", cprofitcenter);
				oldentry.set("intersettleprice", null);
				oldentry.set("localsettleamount", null);
				oldentry.set("calentryid", genLongId("t_cal_outcalentry"));
				if (ecostcenterid != null) {
					oldentry.set("ecostcenter_id", ecostcenterid);
				}
				//货主 取不到保存为空，有就赋值
				if (ownerid != null) {
					oldentry.set("owner_id", ownerid);
				}
				//仓库
				if (warehouseid != null) {
					oldentry.set("warehouse_id", warehouseid);
				}
				//仓位
				if (locationid != null) {
					oldentry.set("location_id", locationid);
				}
			}
		}
	}

	/**
	 * 领料单/生产任务单/生产返工/委外加工单 生成虚拟单据
	 * @param orirecordDyc
	 * @param entry
	 * @param inHeadStrSet
	 * @param transInDys
	 * @param transOutDys
	 * @param oldRecordDycMap
	 */
	private void addMdcMftProRetReturnCostRecord(DynamicObject orirecordDyc, DynamicObject entry, Set<String> inHeadStrSet, List<DynamicObject> transInDys,
			List<DynamicObject> transOutDys, Map<String, DynamicObject> oldRecordDycMap, List<DynamicObject> purInDys) {
		// Builds the same three heads and rows as the sales path, for material requisitions and
		// production or outsourcing orders. The only head-level difference visible here is that
		// the counterpart record gets bizdirection "B".
		boolean isCreateBill = true;
		long profitcenter = entry.getLong("profitcenter_id");
		long cprofitcenter = entry.getLong("cprofitcenter_id");
		Long bizbillId = orirecordDyc.getLong("bizbillid");
		long bizbillentryid = entry.getLong("bizbillentryid");
		Boolean cpOpenCal = profitcenterCalMap.get(cprofitcenter);
		Long cpCostAccountId = profitCenterAccountIdMap.get(cprofitcenter);
		if (null == cpOpenCal) {
			if (null == cpCostAccountId || cpCostAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else if (cpOpenCal.booleanValue()) {
			if (null == cpCostAccountId || cpCostAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else {
			isCreateBill = false;
		}

		Boolean openCal = this.profitcenterCalMap.get(profitcenter);
		Long costProAccountId = this.profitCenterAccountIdMap.get(profitcenter);
		if (null == openCal) {
			if (null == costProAccountId || costProAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(profitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else if (openCal.booleanValue()) {
			if (null == costProAccountId || costProAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(profitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else {
			isCreateBill = false;
		}

		if (isCreateBill) {
			// 生成虚拟单据-虚拟发货单（本方利润中心）
			String accBizkey = profitcenter + "_" + bizbillId + "_" + "transout";
			String billno = orirecordDyc.getString("billno");
			Long userId = RequestContext.get().getCurrUserId();
			if (inHeadStrSet.add(accBizkey)) {
				// Transfer-out head under the own center, cloned from the original record and
				// switched to the own center's account, calorg and currency.
				DynamicObject recordDycOut = ProfitCenterHelper.cloneCostRecord(orirecordDyc, "cal_costrecord_subentity",FIELD_DEEDCHANGE_ID);
				String outbillno = "**DBCK" + billno;
				recordDycOut.set("id", genLongId("t_cal_calcostrecord"));
				recordDycOut.set("billno", outbillno);
				recordDycOut.set("costaccount_id", costProAccountId);
				recordDycOut.set("calorg_id", accountIdCalOrgIdMap.get(costProAccountId));
				recordDycOut.set("localcurrency_id", accountIdLocalCurrencyMap.get(costProAccountId));
				recordDycOut.set("auditdate", Timestamp.valueOf(LocalDateTime.now()));
				recordDycOut.set("auditor_id", userId);
				recordDycOut.set("bizentityobject", imTransOutBillObj);
				recordDycOut.set("billtype_id", 508390081774497792L);
				recordDycOut.set("dischargetype", null);
				recordDycOut.set("writeoffstatus", null);
				recordDycOut.set("writeoffperiod_id", null);
				recordDycOut.set("calbilltype", "OUT");
				recordDycOut.set("currency_id", null);
				recordDycOut.set("writeofftype", null);
				recordDycOut.set("writeoffdate", null);
				recordDycOut.set("issplit", false);
				recordDycOut.set("bizdirection", "B");
				recordDycOut.set("supplier_id", null);
				recordDycOut.set("biztype", 422889961931423744L);
				recordDycOut.set("invscheme", 694636568769627136L);
				recordDycOut.set("transtype", "B");
				recordDycOut.set("datatype", "A");
				recordDycOut.set("calbillid", this.genLongId("t_cal_outcalbill"));
				oldRecordDycMap.put(accBizkey, recordDycOut);
				DynamicObjectCollection oldentrys = recordDycOut.getDynamicObjectCollection("entry");
				oldentrys.clear();
				transOutDys.add(recordDycOut);
			}
			// 生成虚拟单据-虚拟收货单（对方利润中心）
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "transin";
			if (inHeadStrSet.add(accBizkey)) {
				// Transfer-in head under the counter center, cloned from the transfer-out head
				// registered just before, so that head must exist first.
				DynamicObject recordDycIn = ProfitCenterHelper.cloneCostRecord(oldRecordDycMap.get(profitcenter + "_" + bizbillId + "_" + "transout"),"cal_costrecord_subentity",FIELD_DEEDCHANGE_ID);
				String inbillno = "**DBRK" + billno;
				recordDycIn.set("id", genLongId("t_cal_calcostrecord"));
				recordDycIn.set("billno", inbillno);
				recordDycIn.set("auditdate", Timestamp.valueOf(LocalDateTime.now()));
				recordDycIn.set("auditor_id", userId);
				recordDycIn.set("costaccount_id", cpCostAccountId);
				recordDycIn.set("calorg_id", accountIdCalOrgIdMap.get(cpCostAccountId));
				recordDycIn.set("localcurrency_id", accountIdLocalCurrencyMap.get(cpCostAccountId));
				recordDycIn.set("bizentityobject", imTransInBillObj);
				recordDycIn.set("billtype_id", 474446067409107968L);
				recordDycIn.set("dischargetype", null);
				recordDycIn.set("writeoffstatus", null);
				recordDycIn.set("writeoffperiod_id", null);
				recordDycIn.set("calbilltype", "IN");
				recordDycIn.set("writeofftype", null);
				recordDycIn.set("writeoffdate", null);
				recordDycIn.set("issplit", false);
				recordDycIn.set("bizdirection", "A");//收货
				recordDycIn.set("biztype", 422889961931423744L);
				recordDycIn.set("invscheme", 694638578369725440L);
				recordDycIn.set("transtype", "B");
				recordDycIn.set("datatype", "A");
				recordDycIn.set("calbillid", this.genLongId("t_cal_incalbill"));
				oldRecordDycMap.put(accBizkey, recordDycIn);
				DynamicObjectCollection oldInentrys = recordDycIn.getDynamicObjectCollection("entry");
				oldInentrys.clear();
				transInDys.add(recordDycIn);
			}

			//增加出库记录
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "IN";
			if (inHeadStrSet.add(accBizkey)) {
				// Counterpart record cloned from the transfer-in head. The original's entity and
				// type fields are restored, and calbilltype is set to OUT.
				DynamicObject newrecordDyc = ProfitCenterHelper.cloneCostRecord(oldRecordDycMap.get(cprofitcenter + "_" + bizbillId + "_" + "transin"),"cal_costrecord_subentity",FIELD_DEEDCHANGE_ID);
				String newrecordbillno = "**"+billno;
				newrecordDyc.set("billno", newrecordbillno);
				newrecordDyc.set("id", genLongId("t_cal_calcostrecord"));
				newrecordDyc.set("auditdate", Timestamp.valueOf(LocalDateTime.now()));
				newrecordDyc.set("auditor_id", userId);
				newrecordDyc.set("bizentityobject",orirecordDyc.get("bizentityobject"));
				newrecordDyc.set("billtype_id",orirecordDyc.get("billtype_id"));
				newrecordDyc.set("biztype", orirecordDyc.get("biztype"));
				newrecordDyc.set("invscheme", orirecordDyc.get("invscheme"));
				newrecordDyc.set("transtype", orirecordDyc.getString("transtype"));
				newrecordDyc.set("writeoffstatus", null);
				newrecordDyc.set("writeoffperiod_id", null);
				newrecordDyc.set("calbilltype", "OUT");
				newrecordDyc.set("writeofftype", null);
				newrecordDyc.set("writeoffdate", null);
				newrecordDyc.set("issplit", false);
				newrecordDyc.set("bizdirection", "B");
				newrecordDyc.set("datatype", null);
				newrecordDyc.set("calbillid", this.genLongId("t_cal_outcalbill"));
				oldRecordDycMap.put(accBizkey, newrecordDyc);
				DynamicObjectCollection oldentrys = newrecordDyc.getDynamicObjectCollection("entry");
				oldentrys.clear();
				purInDys.add(newrecordDyc);
			}

			accBizkey = profitcenter + "_" + bizbillId + "_" + "transout";
			DynamicObject transOutDy = oldRecordDycMap.get(accBizkey);
			if (transOutDy != null) {
				DynamicObjectCollection oldOutentrys = transOutDy.getDynamicObjectCollection("entry");
				DynamicObject outoldentry = oldOutentrys.addNew();
				setEntryValue(outoldentry, entry);
				outoldentry.set("id", genLongId("t_cal_calcostrecordentry"));
				outoldentry.set("balancesupplier_id", null);
				// As in the sales path, the transfer-out row keeps its copied cost amounts and
				// loses productnum.
				outoldentry.set("productnum", null);
				outoldentry.set("profitcenter_id", profitcenter);
				outoldentry.set("cprofitcenter_id", cprofitcenter);
				outoldentry.set("calentryid", genLongId("t_cal_outcalentry"));
				//获取分录关联的参数
				String key = profitcenter + "_" + cprofitcenter;
				// Adminorg for the transfer-out head: the pair out parameters "own_counter" and
				// the own center's out list first, then the own center's in list.
				List<Map<String, Object>> allSettleParamOutMaps = this.allSettleParamOutMap.get(key);
				List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(profitcenter);
				Object adminorgid = ProfitCenterHelper.getCalInnersettleParamByFieldName(allSettleParamOutMaps, settleParamOutMaps, transOutDy, "adminorg", false);
				if (null == adminorgid) {
					List<Map<String, Object>> settleParamInMaps = this.settleParamInMap.get(profitcenter);
					adminorgid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamInMaps, transOutDy, "adminorg", false);
				}
				if (adminorgid != null) {
					transOutDy.set("adminorg_id", adminorgid);
				}
			}
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "transin";
			DynamicObject transInDy = oldRecordDycMap.get(accBizkey);
			Object storageorgunitid = null;
			Object ecostcenterid = null;
			Object ownerid = null;
			Object warehouseid = null;
			Object locationid = null;
			// Counter-center resolution for the transfer-in row, ending in the same settle-org and
			// warehouse fallbacks. A failure returns after the transfer-out row has already been
			// appended.
			if (transInDy != null) {
				DynamicObjectCollection oldInentrys = transInDy.getDynamicObjectCollection("entry");
				DynamicObject inoldentry = oldInentrys.addNew();
				setEntryValue(inoldentry, entry);
				inoldentry.set("id", genLongId("t_cal_calcostrecordentry"));
				inoldentry.set("balancesupplier_id", null);
				inoldentry.set("profitcenter_id", cprofitcenter);
				inoldentry.set("cprofitcenter_id", profitcenter);
				inoldentry.set("unitactualcost", BigDecimal.ZERO);//总金额0
				inoldentry.set("actualcost", BigDecimal.ZERO);
				inoldentry.set("unitmaterialcost", BigDecimal.ZERO);
				inoldentry.set("materialcost", BigDecimal.ZERO);
				inoldentry.set("unitfee", BigDecimal.ZERO);
				inoldentry.set("fee", BigDecimal.ZERO);
				inoldentry.set("unitprocesscost", BigDecimal.ZERO);
				inoldentry.set("processcost", BigDecimal.ZERO);
				inoldentry.set("unitmanufacturecost", BigDecimal.ZERO);
				inoldentry.set("manufacturecost", BigDecimal.ZERO);
				inoldentry.set("unitresource", BigDecimal.ZERO);
				inoldentry.set("resource", BigDecimal.ZERO);
				inoldentry.set("calentryid", genLongId("t_cal_incalentry"));
				//根据对方利润中心 + 利润中心获取更多参数
				String key = cprofitcenter + "_" + profitcenter;
				List<Map<String, Object>> allsettleParamInMaps = this.allSettleParamInMap.get(key);
				List<Map<String, Object>> settleParamInMaps = this.settleParamInMap.get(cprofitcenter);
				//库存组织
				storageorgunitid = ProfitCenterHelper.getCalInnersettleParamByFieldName(allsettleParamInMaps, settleParamInMaps, transInDy, "storageorgunit", false);
				if (null == storageorgunitid) {
					List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(cprofitcenter);
					storageorgunitid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, transInDy, "storageorgunit", false);
				}
				Long storgid = 0L;
				if (storageorgunitid != null) {
					transInDy.set("storageorgunit_id", storageorgunitid);
					storgid = Long.valueOf(String.valueOf(storageorgunitid));
				} else {
					// 取业务分录上启用库存的结算组织
					if (!bizEntryIdSettOrgIsinvenMap.containsKey(bizbillentryid)){
						String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到库存组织，请在”内部结算常量配置“界面设置常量。","CrossProfitCenterRecordCostHandle_1", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
						this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
						return;
					}
					Long storageorgunit = bizEntryIdSettOrgIsinvenMap.get(bizbillentryid);
					if(null == storageorgunit || (storageorgunit.longValue() == 0L)){
						String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到库存组织，请在”内部结算常量配置“界面设置常量。","CrossProfitCenterRecordCostHandle_1", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
						this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
						return;
					}
					transInDy.set("storageorgunit_id", storageorgunit);
					storgid = storageorgunit;
				}
				//成本中心
				ecostcenterid = ProfitCenterHelper.getCalInnersettleParamByFieldName(allsettleParamInMaps, settleParamInMaps, transInDy, "ecostcenter", true);
				if (null == ecostcenterid) {
					List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(cprofitcenter);
					ecostcenterid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, transInDy, "ecostcenter", true);
				}
				if (ecostcenterid != null) {
					transInDy.set("costcenterorg_id", ecostcenterid);
					inoldentry.set("ecostcenter_id", ecostcenterid);
				}
				//货主 取不到保存为空，有就赋值
				ownerid = ProfitCenterHelper.getCalInnersettleParamByFieldName(allsettleParamInMaps, settleParamInMaps, transInDy, "owner", true);
				if (null == ownerid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(cprofitcenter);
					ownerid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, transInDy, "owner", true);
				}
				if (ownerid != null) {
					inoldentry.set("owner_id", ownerid);
				}
				//仓库
				warehouseid = ProfitCenterHelper.getCalInnersettleParamByFieldName(allsettleParamInMaps, settleParamInMaps, transInDy, "warehouse", true);
				if (null == warehouseid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(cprofitcenter);
					warehouseid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, transInDy, "warehouse", true);
				}
				Long warehouse = 0L;
				if (warehouseid != null) {
					warehouse = Long.valueOf(String.valueOf(warehouseid));
					inoldentry.set("warehouse_id", warehouseid);
				}else{
					Long warehouse_id = storgIdWareHouseIdMap.get(storgid);
					if (null == warehouse_id || (warehouse_id.longValue() == 0L)){
						String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到仓库，请在”内部结算常量配置“界面设置常量。","CrossProfitCenterRecordCostHandle_2", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
						this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
						return;
					}
					inoldentry.set("warehouse_id", warehouse_id);
					// warehouse holds the fallback only for the location check below; warehouseid
					// stays null for the counterpart row.
					warehouse = storgIdWareHouseIdMap.get(storgid);
				}
				//仓位
				locationid = ProfitCenterHelper.getCalInnersettleParamByFieldName(allsettleParamInMaps, settleParamInMaps, transInDy, "location", true);
				if (null == locationid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(cprofitcenter);
					locationid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, transInDy, "location", true);
				}
				if (locationid != null) {
					inoldentry.set("location_id", locationid);
				} else {
					//如果仓库启用库位，根据可见赋值关系赋值库位，不启用将库位置为空
					if (wareHouseIsOpenLocation.contains(warehouse)) {
						Long location = wareHouseLocationIdMap.get(warehouse);
						if (null == location || (location.longValue() == 0L)){
							String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到仓位，请在”内部结算常量配置“界面设置常量。", "CrossProfitCenterRecordCostHandle_3", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
							this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
							return;
						}
						locationid = location;
					}
					inoldentry.set("location_id", locationid);
				}
			}
			// The counterpart record copies the resolved org values when they are non-null and
			// otherwise keeps the values copied from the source row.
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "IN";
			DynamicObject headInDy = oldRecordDycMap.get(accBizkey);
			if (headInDy != null) {
				if (storageorgunitid != null) {
					headInDy.set("storageorgunit_id", storageorgunitid);
				}
				if (ecostcenterid != null) {
					headInDy.set("costcenterorg_id", ecostcenterid);
				}
				DynamicObjectCollection oldentrys = headInDy.getDynamicObjectCollection("entry");
				DynamicObject oldentry = oldentrys.addNew();
				setEntryValue(oldentry, entry);
				oldentry.set("id", genLongId("t_cal_calcostrecordentry"));
				oldentry.set("profitcenter_id", cprofitcenter);
				oldentry.set("cprofitcenter_id", cprofitcenter);
				oldentry.set("intersettleprice", null);
				oldentry.set("localsettleamount", null);
				oldentry.set("calentryid", genLongId("t_cal_outcalentry"));
				if (ecostcenterid != null) {
					oldentry.set("ecostcenter_id", ecostcenterid);
				}
				//货主 取不到保存为空，有就赋值
				if (ownerid != null) {
					oldentry.set("owner_id", ownerid);
				}
				//仓库
				if (warehouseid != null) {
					oldentry.set("warehouse_id", warehouseid);
				}
				//仓位
				if (locationid != null) {
					oldentry.set("location_id", locationid);
				}
			}
		}
	}


	/**
	 * 生产入库单/生产退料单生成虚拟单据
	 * @param orirecordDyc
	 * @param entry
	 * @param inHeadStrSet
	 * @param transInDys
	 * @param transOutDys
	 * @param oldRecordDycMap
	 */
	private void addMdcMftmanuinBillCostRecord(DynamicObject orirecordDyc, DynamicObject entry, Set<String> inHeadStrSet, List<DynamicObject> transInDys,
			List<DynamicObject> transOutDys, Map<String, DynamicObject> oldRecordDycMap, List<DynamicObject> purInDys) {
		// Builds the purchase-style layout for production receipts and returns: the counterpart IN
		// record and the transfer-out head under the counter center, and the transfer-in head
		// under the own center.
		boolean isCreateBill = true;
		long profitcenter = entry.getLong("profitcenter_id");
		long cprofitcenter = entry.getLong("cprofitcenter_id");
		Long bizbillId = orirecordDyc.getLong("bizbillid");
		long bizbillentryid = entry.getLong("bizbillentryid");
		Boolean cpOpenCal = profitcenterCalMap.get(cprofitcenter);
		Long cpCostAccountId = profitCenterAccountIdMap.get(cprofitcenter);
		if (null == cpOpenCal) {
			if (null == cpCostAccountId || cpCostAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else if (cpOpenCal.booleanValue()) {
			if (null == cpCostAccountId || cpCostAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else {
			isCreateBill = false;
		}

		Boolean openCal = this.profitcenterCalMap.get(profitcenter);
		Long costProAccountId = this.profitCenterAccountIdMap.get(profitcenter);
		if (null == openCal) {
			if (null == costProAccountId || costProAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(profitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else if (openCal.booleanValue()) {
			if (null == costProAccountId || costProAccountId.equals(0L)) {
				String msg = String.format(ResManager.loadKDString("利润中心“%1$s”没有找到可用的成本账簿，请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该利润中心建立相应的成本账簿。", "SyncBizBill4AuditServiceProcess_1", "fi-cal-common", new Object[0]), new Object[]{this.profitcenterNumberMap.get(profitcenter)});
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list","{\"calorg\":" + orirecordDyc.getLong("calorg_id") +"}");
				this.errMap.put(bizbillId, new SynBillErrInfo("3", msg,linkInfo));return;
			}
		} else {
			isCreateBill = false;
		}

		if (isCreateBill) {
			String accBizkey = cprofitcenter + "_" + bizbillId + "_" + "IN";
			Long userId = RequestContext.get().getCurrUserId();
			String billno = orirecordDyc.getString("billno");
			if (inHeadStrSet.add(accBizkey)) {
				// 对方利润中心下的入库记录
				DynamicObject oldRecordDyc = ProfitCenterHelper.cloneCostRecord(orirecordDyc, "cal_costrecord_subentity",FIELD_DEEDCHANGE_ID);
				oldRecordDyc.set("id", genLongId("t_cal_calcostrecord"));
				oldRecordDyc.set("billno", "**" + billno);
				oldRecordDyc.set("costaccount_id", cpCostAccountId);
				oldRecordDyc.set("calorg_id", accountIdCalOrgIdMap.get(cpCostAccountId));
				oldRecordDyc.set("localcurrency_id", accountIdLocalCurrencyMap.get(cpCostAccountId));
				oldRecordDyc.set("auditdate", Timestamp.valueOf(LocalDateTime.now()));
				oldRecordDyc.set("auditor_id", userId);
				oldRecordDyc.set("writeoffstatus", null);
				oldRecordDyc.set("writeoffperiod_id", null);
				oldRecordDyc.set("calbilltype", "IN");
				oldRecordDyc.set("writeofftype", null);
				oldRecordDyc.set("writeoffdate", null);
				oldRecordDyc.set("issplit", false);
				oldRecordDyc.set("bizdirection", "A");
				oldRecordDyc.set("calbillid", this.genLongId("t_cal_incalbill"));
				oldRecordDyc.set("datatype", null);
				oldRecordDycMap.put(accBizkey, oldRecordDyc);

				DynamicObjectCollection oldentrys = oldRecordDyc.getDynamicObjectCollection("entry");
				oldentrys.clear();
				purInDys.add(oldRecordDyc);
			}

			// 虚拟发货单（对方利润中心）
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "transout";
			if (inHeadStrSet.add(accBizkey)) {
				// Cloned from the counterpart IN record registered just before, so it inherits
				// that record's fields that are not reset here, including the account fields.
				DynamicObject recordDycOut = ProfitCenterHelper.cloneCostRecord(oldRecordDycMap.get(cprofitcenter + "_" + bizbillId + "_" + "IN"),"cal_costrecord_subentity",FIELD_DEEDCHANGE_ID);
				String outbillno = "**DBCK" + billno;
				recordDycOut.set("id", genLongId("t_cal_calcostrecord"));
				recordDycOut.set("billno", outbillno);
				recordDycOut.set("auditdate", Timestamp.valueOf(LocalDateTime.now()));
				recordDycOut.set("auditor_id", userId);
				recordDycOut.set("bizentityobject", imTransOutBillObj);
				recordDycOut.set("billtype_id", 508390081774497792L);
				recordDycOut.set("dischargetype", null);
				recordDycOut.set("writeoffstatus", null);
				recordDycOut.set("writeoffperiod_id", null);
				recordDycOut.set("calbilltype", "OUT");
				recordDycOut.set("currency_id", null);
				recordDycOut.set("writeofftype", null);
				recordDycOut.set("writeoffdate", null);
				recordDycOut.set("issplit", false);
				recordDycOut.set("bizdirection", "B");
				recordDycOut.set("supplier_id", null);
				recordDycOut.set("biztype", 422889961931423744L);
				recordDycOut.set("invscheme", 694636568769627136L);
				recordDycOut.set("transtype", "B");
				recordDycOut.set("datatype", "A");
				recordDycOut.set("calbillid", this.genLongId("t_cal_outcalbill"));
				oldRecordDycMap.put(accBizkey, recordDycOut);
				DynamicObjectCollection oldOutentrys = recordDycOut.getDynamicObjectCollection("entry");
				oldOutentrys.clear();
				transOutDys.add(recordDycOut);
			}
			// 虚拟收货单（本方利润中心）
			accBizkey = profitcenter + "_" + bizbillId + "_" + "transin";
			if (inHeadStrSet.add(accBizkey)) {
				// Cloned from the original record and moved to the own center's account, like the
				// purchase transfer-in head.
				DynamicObject recordDycIn = ProfitCenterHelper.cloneCostRecord(orirecordDyc, "cal_costrecord_subentity",FIELD_DEEDCHANGE_ID);
				String inbillno = "**DBRK" + billno;
				recordDycIn.set("id", genLongId("t_cal_calcostrecord"));
				recordDycIn.set("billno", inbillno);
				recordDycIn.set("auditdate", Timestamp.valueOf(LocalDateTime.now()));
				recordDycIn.set("auditor_id", userId);
				recordDycIn.set("costaccount_id", costProAccountId);
				recordDycIn.set("calorg_id", accountIdCalOrgIdMap.get(costProAccountId));
				recordDycIn.set("localcurrency_id", accountIdLocalCurrencyMap.get(costProAccountId));
				recordDycIn.set("bizentityobject", imTransInBillObj);
				recordDycIn.set("billtype_id", 474446067409107968L);
				recordDycIn.set("dischargetype", null);
				recordDycIn.set("writeoffstatus", null);
				recordDycIn.set("writeoffperiod_id", null);
				recordDycIn.set("calbilltype", "IN");
				recordDycIn.set("writeofftype", null);
				recordDycIn.set("writeoffdate", null);
				recordDycIn.set("issplit", false);
				recordDycIn.set("bizdirection", "A");
				recordDycIn.set("biztype", 422889961931423744L);
				recordDycIn.set("invscheme", 694638578369725440L);
				recordDycIn.set("transtype", "B");
				recordDycIn.set("datatype", "A");
				recordDycIn.set("calbillid", this.genLongId("t_cal_incalbill"));
				DynamicObjectCollection oldInentrys = recordDycIn.getDynamicObjectCollection("entry");
				oldInentrys.clear();
				oldRecordDycMap.put(accBizkey, recordDycIn);
				transInDys.add(recordDycIn);
			}
			// 以上生成虚拟成本记录头，下面填写分录行
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "IN";
			DynamicObject headInDy = oldRecordDycMap.get(accBizkey);
			Object storageorgunitid = null;
			Object ecostcenterid = null;
			Object ownerid = null;
			Object warehouseid = null;
			Object locationid = null;
			if (headInDy != null) {
				DynamicObjectCollection oldentrys = headInDy.getDynamicObjectCollection("entry");
				// setEntryValue copies the source row, and both profit center fields become the
				// counter center. Id and calentryid are assigned only at the end of this block.
				DynamicObject oldentry = oldentrys.addNew();
				setEntryValue(oldentry, entry);
				oldentry.set("profitcenter_id", cprofitcenter);
				oldentry.set("cprofitcenter_id", cprofitcenter);
				oldentry.set("intersettleprice", null);
				oldentry.set("localsettleamount", null);
				// 库存组织
				List<Map<String, Object>> settleParamInMaps = this.settleParamInMap.get(cprofitcenter);
				// Storage org, cost center, owner, warehouse and location follow the same
				// in-then-out order and fallbacks as the purchase receipt path.
				storageorgunitid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamInMaps, headInDy, "storageorgunit", false);
				if (null == storageorgunitid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = settleParamOutMap.get(cprofitcenter);
					storageorgunitid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, headInDy, "storageorgunit", false);
				}
				Long storgid = 0L;
				if (storageorgunitid != null) {
					headInDy.set("storageorgunit_id", storageorgunitid);
					storgid = Long.valueOf(String.valueOf(storageorgunitid));
				}else{
					// 取业务分录上启用库存的结算组织
					if (!bizEntryIdSettOrgIsinvenMap.containsKey(bizbillentryid)){
						String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到库存组织，请在”内部结算常量配置“界面设置常量。","CrossProfitCenterRecordCostHandle_1", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
						this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
						return;
					}
					Long storageorgunit = bizEntryIdSettOrgIsinvenMap.get(bizbillentryid);
					headInDy.set("storageorgunit_id", storageorgunit);
					storgid = storageorgunit;
					if(null == storageorgunit || (storageorgunit.longValue() == 0L)){
						String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到库存组织，请在”内部结算常量配置“界面设置常量。","CrossProfitCenterRecordCostHandle_1", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
						this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
						return;
					}
				}
				// 成本中心
				ecostcenterid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamInMaps, headInDy, "ecostcenter", true);
				if (null == ecostcenterid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = settleParamOutMap.get(cprofitcenter);
					ecostcenterid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, headInDy, "ecostcenter", true);
				}
				if (ecostcenterid != null) {
					headInDy.set("costcenterorg_id", ecostcenterid);
					oldentry.set("ecostcenter_id", ecostcenterid);
				}
				// 货主
				ownerid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamInMaps, headInDy, "owner", true);
				if (null == ownerid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = settleParamOutMap.get(cprofitcenter);
					ownerid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, headInDy, "owner", true);
				}
				if (ownerid != null) {
					oldentry.set("owner_id", ownerid);
				}
				// 仓库，参数取不到时按库存组织对应的仓库赋值
				warehouseid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamInMaps, headInDy, "warehouse", true);
				Long warehouse = 0L;
				if (null == warehouseid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = settleParamOutMap.get(cprofitcenter);
					warehouseid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, headInDy, "warehouse", true);
				}
				if (warehouseid != null) {
					warehouse = Long.valueOf(String.valueOf(warehouseid));
					oldentry.set("warehouse_id", warehouseid);
				}else{
					// Fallback warehouse from the storage org. warehouseid stays null, so the
					// transfer-out row keeps its copied warehouse.
					warehouse = storgIdWareHouseIdMap.get(storgid);
					if (null == warehouse || (warehouse.longValue() == 0L)){
						String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到仓库，请在”内部结算常量配置“界面设置常量。","CrossProfitCenterRecordCostHandle_2", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
						this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
						return;
					}
					oldentry.set("warehouse_id", storgIdWareHouseIdMap.get(storgid));
				}
				// 仓位
				locationid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamInMaps, headInDy, "location", true);
				if (null == locationid) {
					//取贷方参数带入
					List<Map<String, Object>> settleParamOutMaps = settleParamOutMap.get(cprofitcenter);
					locationid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, headInDy, "location", true);
				}
				if (locationid != null) {
					oldentry.set("location_id", locationid);
				} else {
					//如果仓库启用库位，根据可见赋值关系赋值库位，不启用将库位置为空
					if (wareHouseIsOpenLocation.contains(warehouse)) {
						locationid = wareHouseLocationIdMap.get(warehouse);
						if (null == locationid || (locationid.equals(0L))){
							String msg = String.format(ResManager.loadKDString("利润中心“%1$s”内部结算虚单取不到仓位，请在”内部结算常量配置“界面设置常量。", "CrossProfitCenterRecordCostHandle_3", "fi-cal-business", new Object[0]), new Object[]{this.profitcenterNumberMap.get(cprofitcenter)});
							this.errMap.put(bizbillId, new SynBillErrInfo("3", msg));
							return;
						}
					}
					oldentry.set("location_id", locationid);
				}
				oldentry.set("calentryid", this.genLongId("t_cal_incalentry"));
				oldentry.set("id", genLongId("t_cal_calcostrecordentry"));
			}

			// Transfer-out row under the counter center, with zero costs and the values resolved
			// for the counterpart row.
			accBizkey = cprofitcenter + "_" + bizbillId + "_" + "transout";
			DynamicObject transOutDy = oldRecordDycMap.get(accBizkey);
			if (transOutDy != null) {
				if (storageorgunitid != null) {
					transOutDy.set("storageorgunit_id", storageorgunitid);
				}
				if (ecostcenterid != null) {
					transOutDy.set("costcenterorg_id", ecostcenterid);
				}
				DynamicObjectCollection oldOutentrys = transOutDy.getDynamicObjectCollection("entry");
				DynamicObject outoldentry = oldOutentrys.addNew();
				setEntryValue(outoldentry, entry);
				outoldentry.set("id", genLongId("t_cal_calcostrecordentry"));
				outoldentry.set("balancesupplier_id", null);
				outoldentry.set("profitcenter_id", cprofitcenter);
				outoldentry.set("cprofitcenter_id", profitcenter);
				outoldentry.set("unitactualcost", BigDecimal.ZERO);//总金额0
				outoldentry.set("actualcost", BigDecimal.ZERO);
				outoldentry.set("unitmaterialcost", BigDecimal.ZERO);
				outoldentry.set("materialcost", BigDecimal.ZERO);
				outoldentry.set("unitfee", BigDecimal.ZERO);
				outoldentry.set("fee", BigDecimal.ZERO);
				outoldentry.set("unitprocesscost", BigDecimal.ZERO);
				outoldentry.set("processcost", BigDecimal.ZERO);
				outoldentry.set("unitmanufacturecost", BigDecimal.ZERO);
				outoldentry.set("manufacturecost", BigDecimal.ZERO);
				outoldentry.set("unitresource", BigDecimal.ZERO);
				outoldentry.set("resource", BigDecimal.ZERO);
				outoldentry.set("calentryid", this.genLongId("t_cal_outcalentry"));
				if (ecostcenterid != null) {
					outoldentry.set("ecostcenter_id", ecostcenterid);
				}
				if (ownerid != null) {
					outoldentry.set("owner_id", ownerid);
				}
				if (warehouseid != null) {
					outoldentry.set("warehouse_id", warehouseid);
				}
				if (locationid != null) {
					outoldentry.set("location_id", locationid);
				}
			}
			// 虚拟收货单分录
			accBizkey = profitcenter + "_" + bizbillId + "_" + "transin";
			DynamicObject transInDy = oldRecordDycMap.get(accBizkey);
			if (transInDy != null) {
				DynamicObjectCollection oldInentrys = transInDy.getDynamicObjectCollection("entry");
				DynamicObject inoldentry = oldInentrys.addNew();
				setEntryValue(inoldentry, entry);
				inoldentry.set("id", genLongId("t_cal_calcostrecordentry"));
				inoldentry.set("balancesupplier_id", null);
				inoldentry.set("profitcenter_id", profitcenter);
				inoldentry.set("cprofitcenter_id", cprofitcenter);
				inoldentry.set("unitactualcost", BigDecimal.ZERO);//总金额0
				inoldentry.set("actualcost", BigDecimal.ZERO);
				inoldentry.set("unitmaterialcost", BigDecimal.ZERO);
				inoldentry.set("materialcost", BigDecimal.ZERO);
				inoldentry.set("unitfee", BigDecimal.ZERO);
				inoldentry.set("fee", BigDecimal.ZERO);
				inoldentry.set("unitprocesscost", BigDecimal.ZERO);
				inoldentry.set("processcost", BigDecimal.ZERO);
				inoldentry.set("unitmanufacturecost", BigDecimal.ZERO);
				inoldentry.set("manufacturecost", BigDecimal.ZERO);
				inoldentry.set("unitresource", BigDecimal.ZERO);
				inoldentry.set("resource", BigDecimal.ZERO);

				// Unlike the purchase case, this adminorg lookup also uses pair parameters keyed
				// "own_counter" from allSettleParamInMap before the own center's in list, then
				// falls back to its out list.
				String key = profitcenter + "_" + cprofitcenter;
				List<Map<String, Object>> allsettleParamInMaps = this.allSettleParamInMap.get(key);
				List<Map<String, Object>> settleParamInMaps = this.settleParamInMap.get(profitcenter);
				Object adminorgid = ProfitCenterHelper.getCalInnersettleParamByFieldName(allsettleParamInMaps, settleParamInMaps, transInDy, "adminorg", false);
				if (null == adminorgid) {
					List<Map<String, Object>> settleParamOutMaps = this.settleParamOutMap.get(profitcenter);
					adminorgid = ProfitCenterHelper.getCalInnersettleParamByFieldName(null, settleParamOutMaps, transInDy, "adminorg", false);
				}
				if (adminorgid != null) {
					transInDy.set("adminorg_id", adminorgid);
				}
				inoldentry.set("calentryid", genLongId("t_cal_incalentry"));
			}
		}
	}

	/**
	 *
	 * @Description: 初始化参数
	 * @param recordDycs
	 */
	private void initByRecordDys(DynamicObject[] recordDycs) {
		// Collects ids from the batch, then runs the lookups that fill every map the add methods
		// read.
		Set<Long> allProfitcenterIds = new HashSet<>(16);
		Set<Long> allCostaccountIds = new HashSet<>(16);
		Set<Long> balanceSupplierIds = new HashSet<>(16);
		Set<Long> balanceCustomerIds = new HashSet<>(16);
		Map<String,Set<Long>> bizObjectBizIdMap = new HashMap<>(16);
		for (DynamicObject recordDyc : recordDycs) {
			String bizentityobjectName = null;
			DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
			if(bizentityobject != null) {
				bizentityobjectName = bizentityobject.getString("id");
			}
			long bizbillId = recordDyc.getLong("bizbillid");
			DynamicObjectCollection entrys = recordDyc.getDynamicObjectCollection("entry");
			// Business bill ids grouped by entity id, so that getSettleorg runs one query per
			// entity. A record without bizentityobject lands under a null key, which getSettleorg
			// skips.
			Set<Long> bizBillIds = bizObjectBizIdMap.get(bizentityobjectName);
			if(null == bizBillIds){
				bizBillIds = new HashSet<>(16);
			}
			bizBillIds.add(bizbillId);
			bizObjectBizIdMap.put(bizentityobjectName,bizBillIds);
			for (DynamicObject entry : entrys) {
				long cprofitcenter = entry.getLong("cprofitcenter_id");
				// A zero id means the row has no profit center, and it is not looked up.
				if (cprofitcenter != 0) {
					allProfitcenterIds.add(cprofitcenter);
				}
				long profitcenter = entry.getLong("profitcenter_id");
				if (profitcenter != 0) {
					allProfitcenterIds.add(profitcenter);
				}
				// The header account is added once per row, so a record without rows contributes
				// no account id and is later rejected by the cost type check.
				long costAccountId = recordDyc.getLong("costaccount_id");
				allCostaccountIds.add(costAccountId);
				// Only purchase receipt rows supply suppliers and only sales rows supply
				// customers; zero ids are not collected.
				if("im_purinbill".equals(bizentityobjectName)){
					long balancesupplier = entry.getLong("balancesupplier_id");
					if (balancesupplier == 0) {
						continue;
					}
					balanceSupplierIds.add(balancesupplier);
				}
				if("im_saloutbill".equals(bizentityobjectName)){
					long balancecustomer = entry.getLong("balancecustomer_id");
					if (balancecustomer == 0) {
						continue;
					}
					balanceCustomerIds.add(balancecustomer);
				}
			}
		}

		// Fills bizbillIdSupplierMap and bizbillIdCustomerMap, which checkIsOutProfitCenter reads
		// in handle() and in getChargeoffMap.
		ProfitCenterCommomHelper.setBizbillIdSupplierCustomerMap(balanceSupplierIds,balanceCustomerIds,recordDycs,this.bizbillIdSupplierMap,this.bizbillIdCustomerMap);

		// Only accounts with status "C" and enable "1" are read.
		QFilter commonFilter = new QFilter("status", "=", "C");
		commonFilter.and(new QFilter("enable", "=", "1"));
		// 按利润中心或账簿过滤
		QFilter profitcenterfilter = QFilter.of("1 = 1");
		if(!allProfitcenterIds.isEmpty()){
			profitcenterfilter = new QFilter("profitcenterentry.profitcenter", "in", allProfitcenterIds);
		}
		QFilter accountfilter = QFilter.of("1 = 1");
		if(!allCostaccountIds.isEmpty()){
			accountfilter = new QFilter("id", "in", allCostaccountIds);

		}
		commonFilter = commonFilter.and(profitcenterfilter.or(accountfilter));
		// Selecting the profit center entry yields one row per account and profit center, so an
		// account can appear several times. The per-account maps are overwritten with the same
		// values each time.
		DataSet costaccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id,calorg,calorg.fisinventory as fisinventory,accountcosttype,profitcenterentry.profitcenter as profitcenter,booktype,calpolicy.currency as currency", commonFilter.toArray(),null);
		for (Row account : costaccountDataSet) {
			accountCosttypeMap.put(account.getLong("id"), account.getString("accountcosttype"));
			Long profitcenter  = account.getLong("profitcenter");
			if (profitcenter != null && profitcenter.longValue() != 0L) {
				String accountCosttype = account.getString("accountcosttype");
				// Only "C" accounts are registered as a profit center's account. "A" accounts
				// appear only in the cost type, book type, currency and calorg maps.
				if ("C".equals(accountCosttype)) {
					this.profitCenterAccountIdMap.put(profitcenter, account.getLong("id"));
				}
			}
			Long booktype = account.getLong("booktype");

			this.accountBooktypeMap.put(account.getLong("id"), booktype);
			// The local currency is taken from the currency of the account's cal policy.
			accountIdLocalCurrencyMap.put(account.getLong("id"), account.getLong("currency"));
			accountIdCalOrgIdMap.put(account.getLong("id"), account.getLong("calorg"));
		}

		// Profit centers without a mapping row stay out of profitcenterCalMap, and the add methods
		// treat them like cal enabled.
		if(!allProfitcenterIds.isEmpty()){
			QFilter filter1 = new QFilter("profitcenter", "in", allProfitcenterIds);
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_profitcentermapping", "cal,profitcenter,profitcenter.number", filter1.toArray(),null);
			for (Row row : dataSet) {
				Boolean isCal = row.getBoolean("cal");
				profitcenterCalMap.put(row.getLong("profitcenter"), isCal);
				profitcenterNumberMap.put(row.getLong("profitcenter"), row.getString("profitcenter.number"));
			}
			// A second query over bd_profitcenter fills the number of every profit center found,
			// overwriting the number taken from the mapping table.
			filter1 = new QFilter("id", "in", allProfitcenterIds);
			dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_profitcenter",  "id,number", filter1.toArray(),null);
			for (Row row : dataSet) {
				profitcenterNumberMap.put(row.getLong("id"),row.getString("number"));
			}
		}
		// 内部结算相关参数
		ProfitCenterCommomHelper.getSettleParamMap(allProfitcenterIds, this.allSettleParamOutMap, this.settleParamOutMap, this.allSettleParamInMap, this.settleParamInMap);
		ProfitCenterCommomHelper.getWareHouseLocationMap(this.storgIdWareHouseIdMap,this.wareHouseIsOpenLocation,this.wareHouseLocationIdMap);
		getSettleorg(bizObjectBizIdMap);
	}
	/**
	 * Copies every entry field of the subentity type from the source row to the new row. Basedata
	 * fields are copied through their "_id" key, so only the referenced id is transferred; other
	 * fields are copied by value. Keys for which the main type's findProperty returns null are
	 * skipped.
	 */
	private void setEntryValue(DynamicObject oldentry, DynamicObject entry){
		if(null != entryKeys && !entryKeys.isEmpty()){
			for(String exField : entryKeys){
				IDataEntityProperty property = entityType.findProperty(exField);
				if (property != null) {
					if(property instanceof BasedataProp){
						oldentry.set(exField + "_id", entry.get(exField + "_id"));
					}else {
						oldentry.set(exField, entry.get(exField));
					}
				}
			}
		}

	}

	/**
	 * 收集冲补单据对应的源成本记录
	 * @param chargeoffBizIdSourceDysInMap
	 * @param chargeoffBizIdSourceDysOutMap
	 */
	private void getChargeoffMap(Map<String, Set<DynamicObject>> chargeoffBizIdSourceDysInMap,
								 Map<String, Set<DynamicObject>> chargeoffBizIdSourceDysOutMap
	) {
		// Works in two steps. It first records which source bill row each crossing row of a
		// charge-off record in an "A" account points at. It then loads the matching non-charge-off
		// source cost records in "C" accounts and files them under the charge-off row's key.
		Set<Long> chargeoffSrcbillids = new HashSet<>(16);
		Set<Long> chargeoffSrcbillentryidS = new HashSet<>(16);
		Map<String,String> chargeoffSrcbillBizbillIdMap = new HashMap<>(16);
		for (DynamicObject recordDyc : this.recordDycs) {
			boolean isvirtualbill = recordDyc.getBoolean("isvirtualbill");
			boolean ischargeoff = recordDyc.getBoolean("ischargeoff");
			long bizbillId = recordDyc.getLong("bizbillid");
			DynamicObjectCollection entrys = recordDyc.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				long costAccountId = recordDyc.getLong("costaccount_id");
				String accountcosttype = accountCosttypeMap.get(costAccountId);
				if(!"A".equals(accountcosttype)){
					continue;
				}
				long cprofitcenter = entry.getLong("cprofitcenter_id");
				long profitcenter = entry.getLong("profitcenter_id");
				String bizentityobjectName = null;
				DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
				if (bizentityobject != null) {
					bizentityobjectName = bizentityobject.getString("id");
				}
				boolean isOutProfitCenter = ProfitCenterCommomHelper.checkIsOutProfitCenter(profitcenter, cprofitcenter, isvirtualbill, bizentityobjectName,bizbillIdSupplierMap, bizbillIdCustomerMap,bizbillId);
				if(!isOutProfitCenter){
					continue;
				}
				long srcbillid = entry.getLong("srcbillid");
				long srcbillentryid = entry.getLong("srcbillentryid");
				if(ischargeoff){
					long bizbillentryid = entry.getLong("bizbillentryid");
					chargeoffSrcbillids.add(srcbillid);
					chargeoffSrcbillentryidS.add(srcbillentryid);
					// Example: a charge-off row of bill 300, row 301, with source 100/101 stores
					// "100_101" → "300_301". When several charge-off rows point at the same source
					// row, the first one seen keeps the mapping.
					String key = srcbillid + "_" + srcbillentryid;
					String value = bizbillId + "_" + bizbillentryid;
					if(!chargeoffSrcbillBizbillIdMap.containsKey(key)){
						chargeoffSrcbillBizbillIdMap.put(key, value);
					}
				}
			}
		}
		//收集源成本表记录
		if(!chargeoffSrcbillids.isEmpty() && !chargeoffSrcbillentryidS.isEmpty()){
			// Bill ids and row ids are filtered as two independent lists, so the query can return
			// records for pairs that were never collected. The key lookup below drops those rows.
			QFilter qf = new QFilter("bizbillid", "in", chargeoffSrcbillids);
			qf.and("entry.bizbillentryid", "in", chargeoffSrcbillentryidS);
			qf.and("ischargeoff", "=", Boolean.FALSE);
			qf.and("costaccount.accountcosttype", "=", 'C');
			Set<Long> sourceCrIds = new HashSet<>(16);
			// Only ids are queried here; the full records with their rows are then loaded in one
			// call.
			try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id", qf.toArray(),null)) {
				for (Row row : dataSet) {
					sourceCrIds.add(row.getLong("id"));
				}
			}
			if(!sourceCrIds.isEmpty()){
				DynamicObject[] sourceCrDys = BusinessDataServiceHelper.load(sourceCrIds.toArray(), MetadataServiceHelper.getDataEntityType("cal_costrecord"));
				if(null !=  sourceCrDys && sourceCrDys.length > 0){
					for(DynamicObject recordDyc : sourceCrDys){
						String bizentityobjectName = null;
						DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
						if (bizentityobject != null) {
							bizentityobjectName = bizentityobject.getString("id");
						}
						String calbilltype = recordDyc.getString("calbilltype");//IN OUT
						long bizbillId = recordDyc.getLong("bizbillid");
						long headid = recordDyc.getLong("id");
						DynamicObjectCollection entryDycs = recordDyc.getDynamicObjectCollection("entry");
						// These sets are created per source record, so a record is filed at most
						// once per direction, on its first matching row.
						Set<Long> isexitInHeadids  = new HashSet<>(16);
						Set<Long> isexitOutHeadids  = new HashSet<>(16);
						for(DynamicObject entryDyc :entryDycs){
							long bizbillentryid = entryDyc.getLong("bizbillentryid");
							if("IN".equals(calbilltype)) {
								String key = bizbillId + "_" + bizbillentryid;
								if (chargeoffSrcbillBizbillIdMap.containsKey(key) && isexitInHeadids.add(headid)) {
									String  value = chargeoffSrcbillBizbillIdMap.get(key);//冲补单据业务行
									// Continuing the example, an IN source record whose
									// bizentityobject is im_transinbill is filed under
									// "300_301_IN_im_transinbill". The entity part comes from the
									// source record, so it only meets virtual heads of the same
									// entity in getChargeoffBizSourceDysGroupMaps.
									value = value + "_" + calbilltype + "_" + bizentityobjectName;
									Set<DynamicObject> sourceInDys = chargeoffBizIdSourceDysInMap.get(value);
									if(null == sourceInDys){
										sourceInDys = new HashSet<>(16);
									}
									sourceInDys.add(recordDyc);
									chargeoffBizIdSourceDysInMap.put(value, sourceInDys);
								}
							}
							if("OUT".equals(calbilltype)) {
								String key = bizbillId + "_" + bizbillentryid;
								if (chargeoffSrcbillBizbillIdMap.containsKey(key) && isexitOutHeadids.add(headid)) {
									String  value = chargeoffSrcbillBizbillIdMap.get(key);//冲补单据业务行
									value = value + "_" + calbilltype + "_" + bizentityobjectName;
									Set<DynamicObject> sourceoutDys = chargeoffBizIdSourceDysOutMap.get(value);
									if(null == sourceoutDys){
										sourceoutDys = new HashSet<>(16);
									}
									sourceoutDys.add(recordDyc);
									chargeoffBizIdSourceDysOutMap.put(value, sourceoutDys);
								}
							}
						}
					}
				}
			}
		}
	}



	/**
	 * 按业务行匹配冲补源记录，分组收集源记录与虚拟单据
	 * @param transInDys
	 * @param transOutDys
	 * @param chargeoffBizIdSourceDysInMap
	 * @param chargeoffBizIdSourceDysOutMap
	 * @param chargeoffBizSourceDysGroupMaps
	 */
	private void getChargeoffBizSourceDysGroupMaps( List<DynamicObject> transInDys, List<DynamicObject> transOutDys,
													Map<String, Set<DynamicObject>> chargeoffBizIdSourceDysInMap,
													Map<String, Set<DynamicObject>> chargeoffBizIdSourceDysOutMap,
													Map<String, Map<String, Set<DynamicObject>>> chargeoffBizSourceDysGroupMaps) {
		// For each row of each head in the in list, builds "<head
		// bizbillid>_<bizbillentryid>_IN_<head entity>". When getChargeoffMap filed sources under
		// that key and no group exists yet, it stores a group whose sources are those records and
		// whose descs are all heads of the list, not only the matching one. Across all passes of
		// handle(), the first group stored for a key wins.
		for (DynamicObject transInDy : transInDys) {
			long bizbillId = transInDy.getLong("bizbillid");
			String bizentityobjectName = null;
			DynamicObject bizentityobject = transInDy.getDynamicObject("bizentityobject");
			if (bizentityobject != null) {
				bizentityobjectName = bizentityobject.getString("id");
			}
			DynamicObjectCollection transInentrys = transInDy.getDynamicObjectCollection("entry");
			for (DynamicObject transInentry : transInentrys) {
				long bizbillentryid = transInentry.getLong("bizbillentryid");
				String key = bizbillId + "_" + bizbillentryid + "_IN" + "_" + bizentityobjectName;
				if (chargeoffBizIdSourceDysInMap.containsKey(key) && !chargeoffBizSourceDysGroupMaps.containsKey(key)) {
					Map<String, Set<DynamicObject>> sourceDysInMap = new HashMap<>(16);
					sourceDysInMap.put("source", chargeoffBizIdSourceDysInMap.get(key));
					// The heads are copied into a new set, so the group does not share the
					// caller's list.
					Set<DynamicObject> descDys = new HashSet<>(16);
					descDys.addAll(transInDys);
					sourceDysInMap.put("desc", descDys);
					chargeoffBizSourceDysGroupMaps.put(key, sourceDysInMap);
				}
			}
		}
		// Same procedure for the out list with an _OUT key, so source OUT records only meet heads
		// passed as transfer-out heads or as OUT counterparts.
		for (DynamicObject transOutDy : transOutDys) {
			long bizbillId = transOutDy.getLong("bizbillid");
			String bizentityobjectName = null;
			DynamicObject bizentityobject = transOutDy.getDynamicObject("bizentityobject");
			if (bizentityobject != null) {
				bizentityobjectName = bizentityobject.getString("id");
			}
			DynamicObjectCollection transOutentrys = transOutDy.getDynamicObjectCollection("entry");
			for (DynamicObject transOutentry : transOutentrys) {
				long bizbillentryid = transOutentry.getLong("bizbillentryid");
				String key = bizbillId + "_" + bizbillentryid + "_OUT" + "_" + bizentityobjectName;
				if (chargeoffBizIdSourceDysOutMap.containsKey(key) && !chargeoffBizSourceDysGroupMaps.containsKey(key)) {
					Map<String, Set<DynamicObject>> sourceDysInMap = new HashMap<>(16);
					sourceDysInMap.put("source", chargeoffBizIdSourceDysOutMap.get(key));
					Set<DynamicObject> descDys = new HashSet<>(16);
					descDys.addAll(transOutDys);
					sourceDysInMap.put("desc", descDys);
					chargeoffBizSourceDysGroupMaps.put(key, sourceDysInMap);
				}
			}
		}
	}

	/**
	 * Runs one query per business entity id and records, for each business bill row, its settle
	 * org when that org is flagged as an inventory org. The add methods use this as the last
	 * storage-org fallback.
	 */
	private void getSettleorg(Map<String,Set<Long>> bizObjectBizIdMap){
		for(Map.Entry<String,Set<Long>> entry : bizObjectBizIdMap.entrySet()){
			String bizentityobjectName = entry.getKey();
			Set<Long> bizEntryIds = entry.getValue();
			String selectStr = null;
			if(null == bizEntryIds || bizEntryIds.isEmpty()){
				continue;
			}
			if(StringUtils.isEmpty(bizentityobjectName)){
				continue;
			}
			// Receipt, sales and production receipt/return bills read the settle org from each
			// bill row.
			if("im_purinbill".equals(bizentityobjectName) ||"im_saloutbill".equals(bizentityobjectName) ||
					"im_mdc_mftmanuinbill".equals(bizentityobjectName)||"im_mdc_mftreturnbill".equals(bizentityobjectName)
			){
				selectStr = "billentry.id as entryid,billentry.entrysettleorg as entrysettleorg,billentry.entrysettleorg.fisinventory as fisinventory";
			}

			// Requisition and order types read the header settle org, which is returned once per
			// row through billentry.id.
			if("im_materialreqoutbill".equals(bizentityobjectName) ||"im_mdc_mftproorder".equals(bizentityobjectName) ||
					"im_mdc_mftreturnorder".equals(bizentityobjectName)|| "im_mdc_mftfeedorder".equals(bizentityobjectName)
					){
				selectStr = "billentry.id as entryid,settleorg as entrysettleorg,settleorg.fisinventory as fisinventory";
			}
			// Other entity ids get no query, so their rows never have a settle-org fallback.
			if(StringUtils.isEmpty(selectStr)){
				continue;
			}
			// The filter is on the bill header id, and the set holds business bill ids despite its
			// name; results are keyed by row id.
			QFilter filter = new QFilter("id", "in", bizEntryIds);
			DataSet dataSetPro = QueryServiceHelper.queryDataSet(this.getClass().getName(), bizentityobjectName, selectStr, filter.toArray(),null);
			for (Row row : dataSetPro) {
				Long entryid = row.getLong("entryid");
				Long entrysettleorg = row.getLong("entrysettleorg");
				Boolean isinventory = row.getBoolean("fisinventory");
				// Rows whose settle org is not an inventory org, or has no flag, are left out.
				// containsKey then fails in the add methods, and the storage-org error is
				// reported.
				if(null != isinventory && isinventory){
					bizEntryIdSettOrgIsinvenMap.put(entryid,entrysettleorg);
				}

			}
		}

	}
}
