/*
 * Turns a batch of inventory business bills of one entity into inbound and outbound calc bills
 * (cal_incalbill/cal_outcalbill), then into one cost record per calc bill and cost account, saving
 * both and recording per-bill failures. doProcessor drives the run: init reads the entity and its
 * enabled mapping rules, a legality check filters the bills, stale generated data is removed,
 * createCalBill maps bill rows into calc bills keyed by "billId,ownerId",
 * createProFitCenterCalBill regroups their entries by profit center, and createCostRecord builds,
 * validates, costs and saves the records before charge-off flags are written. All steps share
 * errMap (keyed by business bill id), cantDelSet, exFieldMap and the entity fields set by init, so
 * init must run first, and these fields are not reset between calls. The finally block of
 * doProcessor writes every collected error back and deletes the status A/B data generated for
 * failed bills that are not in cantDelSet.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.builder.CostAccountCache;
import kd.fi.cal.business.builder.CostRecordBuilder;
import kd.fi.cal.business.builder.IBillNoGenerator;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.business.process.inner.CostRecordCostHandle;
import kd.fi.cal.business.process.inner.Field;
import kd.fi.cal.business.process.inner.FieldMappingResult;
import kd.fi.cal.business.process.inner.FilterInfoChecker;
import kd.fi.cal.business.process.inner.NoUpdateCalFieldsHandle;
import kd.fi.cal.business.process.inner.QueueTypeHelper;
import kd.fi.cal.business.process.inner.SyncOpLegalChecker;
import kd.fi.cal.business.profitcenter.CrossProfitCenterRecordCostHandle;
import kd.fi.cal.business.profitcenter.ProfitCenterHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.AccountTypeHelperNew;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostPriceSourceTypeHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.helper.MulCalBillSyncRuleHelper;
import kd.fi.cal.common.helper.StopSyncBizBillHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;
import kd.fi.cal.common.model.LogLinkInfo;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Stateful processor: the create steps of one doProcessor run pass data to each other through its
 * fields, and any step may add an error for a bill id, which later steps use to drop that bill.
 */
public class CreateCostRecordProcess extends AbstractBizProcessor {

	private static final Log logger = LogFactory.getLog(CreateCostRecordProcess.class);
	/**
	 * 依赖字段
	 */
	private static final String CALRULEFIELDS = "id,number,calbill.id,calbill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield,errortip";
	/**
	 * 成本账簿查询字段
	 */
	private static final String COSTACCOUNTFIELDS = "id,name,number,calpolicy,"
			+ "calpolicy.currency,calpolicy.currency.amtprecision"
			+ ",calpolicy.currency.priceprecision,dividebasis,calpolicy.currency.number,calpolicy.currency.name,calpolicy.convertmode,calpolicy.exratetable,"
			+ "calpolicy.calbycostelement,calpolicy.supporttaxamt"
			+ ",calorg,calorg.name,calorg.number";
	/**
	 * 需要进行处理的成本账簿
	 */
	private Map<Long, DynamicObjectCollection> costAccountMap = new HashMap<Long, DynamicObjectCollection>(32);

	/**
	 * 参与存货核算的业务单据对应的库存事务
	 */
	private Set<Long> isCalInvSchemeIds = new HashSet<>(16);

	/**
	 * Ids of bd_invtype rows whose isforwardamount is true, added together with isCalInvSchemeIds
	 * by cacheInvSchemeAndInvTypeInfos; neither set is cleared, so repeated runs on one instance
	 * only add to them.
	 */
	private Set<Long> isCalInvTypeIds = new HashSet<>(16);

	/**
	 * Cache of CalBillInfo by calc bill entity number, recreated in init and filled lazily by
	 * getCalBillInfo, so each entity gets one CalBillInfo instance within a run; createCalBill
	 * relies on that because it uses CalBillInfo as a map key.
	 */
	private Map<String, CalBillInfo> calbilltypemap;
	/**
	 * 源头业务实体类型
	 */
	private MainEntityType bizbillentitytype;
	/**
	 * 源头业务单据名称
	 */
	private String bizbillentityname;
	/**
	 * 源头业务单据分录名称
	 */
	private String bizbillentrykey;

	/**
	 * bos_entityobject row (id, number, name) whose number equals the business entity name, loaded
	 * in init and written into the bizentityobject field of every new calc bill.
	 */
	private DynamicObject bizEntityObject;
	/**
	 * 业务单据与扩展字段的关系
	 */
	private Map<Long, Set<String>> exFieldMap = new HashMap<Long, Set<String>>(32);
	
	/**
	 * Error per business bill id collected by all steps; put overwrites, so a later error for the
	 * same bill replaces an earlier one. Each entry is reported in the finally block of
	 * doProcessor and, unless the id is in cantDelSet, causes that bill's generated data to be
	 * deleted.
	 */
	private Map<Long, SynBillErrInfo> errMap = new HashMap<Long, SynBillErrInfo>(32);

	/**
	 * Bill ids whose errors must be reported without deleting generated data: bills rejected by
	 * SyncOpLegalChecker and bills that already had a calc bill, whose existing data belongs to an
	 * earlier run.
	 */
	private Set<Long> cantDelSet = new HashSet<>(16);
	
	/**
	 * Read once per instance. When true, calc bills are stored as cal_calbill_pk rows,
	 * existing-bill checks query cal_costrecord by calbilltype, and deletions target
	 * cal_calbill_pk instead of the two calc bill tables.
	 */
	private boolean isBizGroupModel = AcctGroupModelHelper.isBizGroupModel();
	
	@Override
	public void doProcessor(Map params, DynamicObject[] bizBills) {
		try {
			// A null or empty batch does nothing; the finally block still runs but only reports
			// errors left from an earlier call.
			if (bizBills == null || bizBills.length < 1) {
				return;
			}
			// Only the first bill is used to find the entity type and rules, so every bill in the
			// array is handled as that same entity.
			DynamicObject bizBill = bizBills[0];
			
			// A null first bill aborts with a business exception before init, so no rules are
			// loaded.
			if(bizBill == null) {
				throw new KDBizException(ResManager.loadKDString("业务单据不存在或已被删除，系统中没有对应的核算成本记录。此类情况无需处理，可以忽略该提示，继续执行其他操作即可。",
                        "SyncBizBill4AuditServiceProcess_0", "fi-cal-business"));
			}
			init(bizBill);
			// Opening balance bills (im_initbill) stop after init; nothing is generated for them.
			if("im_initbill".equals(bizbillentityname)){
				return ;
			}
			
			// Checks the bills against the SUBMIT action; rejected bills get their error and are
			// also put in cantDelSet, so the cleanup in finally reports them without deleting any
			// of their data.
			SyncOpLegalChecker opCheck = new SyncOpLegalChecker(bizBills,ActionEnum.SUBMIT.getValue());
			opCheck.doCheck();
			
			//2:不允许删除集合
			errMap.putAll(opCheck.getErrMap());
			cantDelSet.addAll(opCheck.getErrMap().keySet());
			
			// The rest of the run only sees bills that passed the check; the checker's map values
			// become the new array.
			bizBills = opCheck.getSuccessOpBizBillDycs().values().toArray(new DynamicObject[0]);
			// Must run before createCalBill: it deletes outdated data for bills changed since
			// their cost record was built, so createCalBill no longer finds an existing calc bill
			// for them and rebuilds it.
			reSycnCalRecord(opCheck.getSucessBizBillIdDBCostRecordMap(),opCheck.getSucessDbBizBillIdDycsMap().values());
			
			// An empty result means no bill produced a calc bill; any reasons are already in
			// errMap and are reported in finally.
			Map<String, List<DynamicObject>> calBillMap = createCalBill(bizBills);
			if (calBillMap.isEmpty()) {
				return;
			}
			Map<String, List<DynamicObject>> calProFitBillMap = createProFitCenterCalBill(calBillMap);
			// String.valueOf turns a missing "type" parameter into the text "null"; the value
			// decides cost price source handling in createCostRecord.
			String type = String.valueOf(params.get("type"));
			// Saves the cost records and returns them grouped by business bill id; an empty map
			// means nothing was saved.
			Map<Long, Set<DynamicObject>> costRecordMap = createCostRecord(calBillMap,type,calProFitBillMap);
			if (costRecordMap.isEmpty()) {
				return;
			}

			//停止同步业务单据的过滤
			Map<Long, SynBillErrInfo> stopSyncBizBillMap = new StopSyncBizBillHelper().doStopSync(costRecordMap);
			if(stopSyncBizBillMap != null && !stopSyncBizBillMap.isEmpty()){
				errMap.putAll(stopSyncBizBillMap);
			}
			
			// Runs last, only on records that reached this point, because it updates rows in the
			// calc bill and cost record tables directly by SQL.
			setChargeOffInfo(costRecordMap);
		} finally {
			//回写业务单据错误信息
			if(!errMap.isEmpty()){
				
				// Every collected error is written back to its business bill, including errors of
				// bills that are excluded from deletion below.
				for (Map.Entry<Long, SynBillErrInfo> entry : errMap.entrySet()) {
					addErrorMsg(entry.getKey(), entry.getValue());
				}

				//清空异常数据
				Set<Long> idSet = errMap.keySet();
				// keySet is a view of errMap, so removing the cantDelSet ids here also drops those
				// entries from errMap; the ids left are the failed bills whose generated data is
				// deleted.
				idSet.removeAll(cantDelSet);
				if(!idSet.isEmpty()){
					QFilter q1 = new QFilter("bizbillid", QCP.in, idSet);
					
					//普通核算组织产生的核算对象未包含特殊账簿数据
					QFilter costRecordF = q1.copy();
					new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(costRecordF);
					// Only rows in status A or B are deleted from the cost record and calc bill
					// tables; cal_calbill_pk rows are deleted by bill id alone.
					QFilter q2 = new QFilter("billstatus", QCP.in, Arrays.asList("A","B"));
					DeleteServiceHelper.delete("cal_costrecord_subentity", new QFilter[]{costRecordF,q2});
					logger.info("CreateCostRecordProcess-核算成本记录删除：");
					
					if(isBizGroupModel){
						DeleteServiceHelper.delete("cal_calbill_pk", new QFilter[]{q1});
					}else {
						DeleteServiceHelper.delete("cal_incalbill", new QFilter[]{q1,q2});
						DeleteServiceHelper.delete("cal_outcalbill", new QFilter[]{q1,q2});
					}
					logger.info("CreateCostRecordProcess-核算单删除：");
				}
			}
		}
	}

	/**
	 * 处理异常重新单据同步
	 * @param bizBillIdCostRecordMap
	 */
	private void reSycnCalRecord(Map<Long, DynamicObject> bizBillIdCostRecordMap, Collection<DynamicObject> dbBizBills) {
		// Removes generated data for bills that changed after their cost record was built. Each
		// business bill's time (lastupdatetime when the entity has that field and it is set, else
		// modifytime) is compared with the cost record's time; if the bill is newer and the record
		// is in status "B", the bill's cost records, details, relations and calc bills are
		// deleted. Example: bill time 10:05, record time 10:00, status B: the bill is reloaded;
		// status A or an older bill time leaves it untouched.
		if(bizBillIdCostRecordMap.size() == 0)return;
		
		Set<Long> reLoadIds = new HashSet<>(16);
		
		for(DynamicObject bizInfo : dbBizBills){

			long id = bizInfo.getLong("id");
			DynamicObject costRecordDyc = bizBillIdCostRecordMap.get(id);
			// Bills without a cost record in the checker's map have nothing to compare and are
			// skipped.
			if(costRecordDyc == null){
				continue;	
			}
			long bizTime;
			long time;
			// Metadata does not depend on the bill, so every iteration gets the same answer
			// whether lastupdatetime exists.
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizbillentityname);
			Map<String, IDataEntityProperty> properties = dataEntityType.getProperties();
			boolean containsLastupdatetimeField = properties.containsKey("lastupdatetime");
			Date bizBillMdiTime=null;
			Date costMdiTime=null;
			if(containsLastupdatetimeField) {
				bizBillMdiTime = bizInfo.getDate("lastupdatetime");
				costMdiTime = costRecordDyc.getDate("lastupdatetime");
			}
			// time holds the business bill's time and bizTime the cost record's, despite the
			// names.
			time = null==bizBillMdiTime?bizInfo.getDate("modifytime").getTime(): bizBillMdiTime.getTime();
			bizTime = null == costMdiTime?costRecordDyc.getDate("modifytime").getTime():costMdiTime.getTime();
			
			if(bizTime < time && "B".equals(costRecordDyc.getString("billstatus"))){
				reLoadIds.add(id);
			}
		}
		
		if(reLoadIds.size() == 0)return;
		
		deleteCostRecord(reLoadIds);
	}
	
	/**
	 * Only delegates to removeAllRecord; callers pass the set of business bill ids whose data is
	 * rebuilt.
	 */
	private void deleteCostRecord(Set<Long> reLoadIds) {

		removeAllRecord(reLoadIds);
	}
	
	/**
	 * Deletes everything generated for the given business bill ids: bill group relations, cost
	 * records, their detail rows and the calc bills (or cal_calbill_pk rows). The ids of records,
	 * entries and calc bills are collected first because the detail rows are found by entry id and
	 * the relations by calc bill id, and those links are gone once the records are deleted.
	 */
	private void removeAllRecord(Set<Long> reLoadIds) {
		
		QFilter qs = new QFilter("bizbillid",QCP.in,reLoadIds);
		// Only the cost record query is limited by the non-group-account filter; the calc bill
		// deletes at the end use the unmodified qs through filter.
		QFilter costRecordF = qs.copy();
		//普通核算组织产生的核算对象未包含特殊账簿数据
		new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(costRecordF);
		
		QFilter[] filter = qs.toArray();
		Set<Object> recordIds = new HashSet<Object>(8);
		Set<Long> entryIds = new HashSet<Long>(256);
		Set<Object> calBillIds = new HashSet<Object>(16);

		try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				"id,billno,calbillid,isinitbill,entry.id,biztype", costRecordF.toArray(), null)) {
			// The DataSet has one row per record entry, so record and calc bill ids repeat and are
			// collapsed by the sets.
			for (Row row : dataSet) {
				recordIds.add(row.getLong("id"));
				entryIds.add(row.getLong("entry.id"));
				calBillIds.add(row.getLong("calbillid"));
			}
		}

		BillGroupRelationHelper billGroupRelationHelper = new BillGroupRelationHelper();
		billGroupRelationHelper.setFilterGroupAcct(true);
		// Relations are removed by calc bill id before the records that reference these bills are
		// deleted.
		billGroupRelationHelper.getAndRemoveRelations(calBillIds, false);
		DeleteServiceHelper.delete("cal_costrecord",
				new QFilter("id", QCP.in, recordIds).toArray());

		// Routes the detail delete to the shards of t_cal_calcostrecord that hold the collected
		// record ids (fid in range); try-with-resources clears the hint afterwards.
		try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
				new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid",
						FilterType.in_range, recordIds)})) {
			ctx.set();
			DeleteServiceHelper.delete("cal_costrecord_detail",
					new QFilter("entryid", QCP.in, entryIds).toArray());
		} 

		//数据隔离组
		if(isBizGroupModel){
			DeleteServiceHelper.delete("cal_calbill_pk",filter);
		}else {
			DeleteServiceHelper.delete("cal_incalbill",filter);
			DeleteServiceHelper.delete("cal_outcalbill",filter);
		}
	}
	
	/** 更新是否结案标识 */
	private void setChargeOffInfo(Map<Long, Set<DynamicObject>> costRecordMap){
				
		// Sets the charge-off flag (value "1") on calc bills and split-free cost records. The
		// lookup takes the saved records' business bills whose ischargeoff is "1" and reads their
		// entries' srcbillid, so the flag goes to the data of those source bills. Nothing is done
		// when the entity has no ischargeoff property or its alias is empty.
		MainEntityType bizBillEntity = MetadataServiceHelper.getDataEntityType(bizbillentityname);
		IDataEntityProperty  extFieldProperty = bizBillEntity.findProperty("ischargeoff");
		if(extFieldProperty == null || ("".equals(extFieldProperty.getAlias()))){ return; }
		
		//查询ischargeoff字段，需要查询出单据最小日期对应的年份
		Set<Long> bizBillIds = new HashSet<Long>(16);
		// Start value above any real year, so the first bookdate always lowers it; the result is
		// the earliest bookdate year among the records just built.
		int minYear = 99999;
		for(Map.Entry<Long, Set<DynamicObject>> entry : costRecordMap.entrySet()){
			for(DynamicObject info : entry.getValue()){
				bizBillIds.add(info.getLong("bizbillid"));
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(info.getDate("bookdate"));
				int year = calendar.get(Calendar.YEAR);
				if(minYear > year){ minYear = year;}
			}
		}
		if(bizBillIds.size() == 0){ return; }
		
		String updateInCalBillSql = "update t_cal_incalbill set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ?";
		String updateOutCalBillSql = "update t_cal_outcalbill set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ?";
		// fissplitcreate = "0" limits the cost record update to rows not created by a split.
		String updateCostRecordSql = "update t_cal_calcostrecord set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ? and fissplitcreate = ?";
		Set<Long> chargeOffedIdSet = new HashSet<Long>(16);
		List<Object[]> updateParams = new ArrayList<Object[]>(16);
		List<Object[]> updateCostRecordParams = new ArrayList<Object[]>(16);
		
		QFilter chargeOffQ = new QFilter("id", QCP.in, bizBillIds);
		chargeOffQ.and("ischargeoff", QCP.equals, "1");
		try (DataSet chargeOffInfos = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				bizbillentityname, "billentry.srcbillid", chargeOffQ.toArray(), null);) {
			// No charge-off bill among them means no row needs the flag, so no SQL is run.
			if (chargeOffInfos.isEmpty()) {
				return;
			}

			for (Row row : chargeOffInfos) {
				chargeOffedIdSet.add(row.getLong("billentry.srcbillid"));
			}
		}
		
		// Compares the earliest year of the new records with the latest bookdate year of the
		// source bills' existing records; different years choose the separate transaction below.
		Boolean isSameYear = comparBookdateOfYear(chargeOffedIdSet,minYear);//是否在同一年上结案
		
		for(Long chargeOffedId:chargeOffedIdSet){
			updateParams.add(new Object[]{"1",bizbillentityname,chargeOffedId});
			updateCostRecordParams.add(new Object[]{"1",bizbillentityname,chargeOffedId,"0"});
		}
		
		// The calc bill tables are updated in the caller's transaction whether or not the years
		// match; only the cost record update depends on it.
		if(updateParams.size() > 0){
			DB.executeBatch(CommonUtils.getCalDBRouteKey(),updateInCalBillSql, updateParams);
			DB.executeBatch(CommonUtils.getCalDBRouteKey(),updateOutCalBillSql, updateParams);
		}
		
		if(updateCostRecordParams.size() > 0){
			// Same year: the cost record update joins the current transaction. Otherwise it runs
			// in TX.requiresNew, and a failure marks that inner transaction for rollback before
			// rethrowing, so a failed batch there is not committed.
			if(isSameYear){
				DB.executeBatch(CommonUtils.getCalDBRouteKey(),updateCostRecordSql,updateCostRecordParams);
			}else{
				//当跨年结案，冲回核算单需要在新事务中进行
				try(TXHandle tx= TX.requiresNew()){
					try{
						DB.executeBatch(CommonUtils.getCalDBRouteKey(),updateCostRecordSql,updateCostRecordParams);
					}catch (final Throwable e){
						tx.markRollback();
						throw e;
					}
				} 
			}
		}
	}

	/**
	 * 比对单据日期最小值和结案日期最大值是否是同一年上结案
	 * @param chargeOffedBizIdSet 
	 * @param chargeOffMinYear
	 * @return
	 */
	private Boolean comparBookdateOfYear(Set<Long> chargeOffedBizIdSet,int chargeOffMinYear){
		
		// Takes the latest bookdate year over all cost record sub-entity rows of the given bills
		// and reports whether it equals chargeOffMinYear. With no rows maxYear stays 0, so the
		// result is false for any real year. Example: new records from year Y and existing records
		// up to year Y+1 give false.
		QFilter qs = new QFilter("bizbillid",QCP.in,chargeOffedBizIdSet);
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity","bookdate",qs.toArray(),null);
		int maxYear= 0;
		for(Row row : dataSet){
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(row.getDate("bookdate"));
			int year = calendar.get(Calendar.YEAR);
			if(maxYear < year){ maxYear = year;}
		}
		
		return chargeOffMinYear == maxYear;
	}
	
	/**
	 * 生成核算成本记录
	 * 
	 * @param calBillMap
	 */
	private Map<Long, Set<DynamicObject>> createCostRecord(Map<String, List<DynamicObject>> calBillMap, String type,
			Map<String, List<DynamicObject>> calProFitBillMap) {

		// Builds, checks, costs and saves the cost records for the calc bills of each business
		// bill, returning them grouped by bill id. Steps: normal records per owner's cost
		// accounts, then per profit center; drop bills in errMap; cross profit center handling;
		// material category and account type; then calrange and stock type checks that remove
		// failing bills; cost elements, price source, cost calculation and save. Bills failing a
		// step are removed from the map and get their error in errMap.
		long beginTime = System.currentTimeMillis();
		Long currtime = System.currentTimeMillis();
		Collection<DynamicObject> costAccounts = null;
		Map<Long, Set<DynamicObject>> costRecordMap = new HashMap<Long, Set<DynamicObject>>();
		Set<DynamicObject> costRecordAllSet = new HashSet<>(16);
		Map<Long, CostAccountCache> costAccountCache = new HashMap<Long, CostAccountCache>();
		Map<Long, DynamicObject> ownerMap = new HashMap<Long, DynamicObject>();
		//成本记录号 总ID生成
		IDGenerator cosRecIdGen = new IDGenerator("t_cal_calcostrecord");
		Set<Long> allProfitcenterIds = new HashSet<Long>();
		SynBizBillHelper.checkProfitcenterAccount(allProfitcenterIds, calBillMap, errMap);
		//判断是否排除同步的成本账簿map
		Map<Long, Set<Long>> acctIdBillIdsMap = SynBizBillHelper.getAcctIdBillIdsMap(costAccountMap,calBillMap);
		//扩展插件-业务类型设置
		acctIdBillIdsMap = SynBizBillHelper.getAcctIdBillIdsMap4Ex(bizbillentityname,acctIdBillIdsMap);
		//判断是否排除同步的成本账簿分录map
		Map<Long, Set<Long>> acctIdBillEntryIdsMap = SynBizBillHelper.buildAcctIdBillEntryIdsMap(costAccountMap,calBillMap);
		//扩展插件-业务类型设置
		Map<Long, Set<Long>> noGenAcctIdBillEntryIdsMap = SynBizBillHelper.getAcctIdBillEntryIdsMap4Ex(bizbillentityname,acctIdBillEntryIdsMap);
		// 核算对象拆分
		for (Map.Entry<String, List<DynamicObject>> mapEntry : calBillMap.entrySet()) {
			Set<DynamicObject> costRecordSet = new HashSet<>(16);
			String key = mapEntry.getKey();
			// Keys come from createCalBill as "billId,ownerId": "1001,2002" gives bill 1001 and
			// owner 2002.
			long billId = Long.parseLong(key.split(",")[0]);
			Long ownerId = Long.valueOf(key.split(",")[1]);

			// 根据货主的id获取成本账簿
			costAccounts = SynBizBillHelper.getAllCostAccount(costAccountMap, ownerId);
			//排除不按业务类型同步的成本账簿
			SynBizBillHelper.removeNotSyncAcct4Ex(costAccounts, acctIdBillIdsMap, billId);
			// No account left for this owner: the bill gets an error and no record. The owner is
			// looked up as organisation, then supplier, then customer for the message, and cached
			// in ownerMap for other bills of this call.
			if(costAccounts.isEmpty()){
				//无法构造核算对象的场景，组装错误数据 start
				//货主存在成本账簿时提示账簿未启用，否则提示没有可用的成本账簿
				DynamicObject owner = ownerMap.get(ownerId);
				if(owner == null ){
					owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org", "id,number,name");
				}
				if(owner == null ){
					owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bd_supplier", "id,number,name");
				}
				if(owner == null ){
					owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bd_customer", "id,number,name");
				}
				if(owner != null ){
					ownerMap.put(ownerId, owner);
				}
				// Message form is "number（name）"; an owner found in none of the three entities
				// shows as an empty text.
				String ownerDisplay = owner == null ? "" :  owner.getString("number") +  "（" + owner.getString("name") + "）";
				
				// Any cost account of this org, whatever its state, chooses the "account not
				// enabled" message; none chooses the "no usable account" message.
				boolean hasDisabledAccount = QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[]{new QFilter("calorg","=",ownerId)});
				
				String msg;
				if(hasDisabledAccount){
					msg = String.format(ResManager.loadKDString("货主“%1$s”对应的成本账簿未启用。请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该货主启用相应的成本账簿。",
		                    "SyncBizBill4AuditServiceProcess_34", "fi-cal-business"),ownerDisplay);
				} else {
					msg = String.format(ResManager.loadKDString("货主“%1$s”没有找到可用的成本账簿。请到“财务云>存货核算>基础配置>核算配置>成本账簿”菜单下，为该货主建立相应的成本账簿。",
		                    "SyncBizBill4AuditServiceProcess_27", "fi-cal-business"),ownerDisplay);
				}
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_costaccount", "cal", "list", "{\"calorg\":"+ownerId+"}");
				errMap.put(billId, new SynBillErrInfo("3", msg, linkInfo));
				//无法构造核算对象的场景，组装错误数据 end
				continue;
			}
			// Always true here, since the empty case continued above; the copy into a set is what
			// createCommonCostRecord takes.
			if (costAccounts.size() > 0) {
				//根据组织找到对应的成本账簿
				Set<DynamicObject> orgCostAccounts = new HashSet<>(16);
				orgCostAccounts.addAll(costAccounts);
				createCommonCostRecord(mapEntry.getValue(), billId, costRecordMap, orgCostAccounts, costAccountCache,
						costRecordSet, cosRecIdGen, noGenAcctIdBillEntryIdsMap);
			} 

		}// 核算对象的拆分

		//按利润中心生成核算成本记录
		createProfitCenterCalCostRecord(allProfitcenterIds, calProFitBillMap, costAccountCache, cosRecIdGen,
				costRecordMap);
		//剔除存在错误的单据
		costRecordMap.keySet().removeAll(errMap.keySet());
		if (costRecordMap.isEmpty()) {
			return costRecordMap;
		}

		//扩展插件设置
		SynBizBillHelper.clearNoDealFields4Ex(costRecordMap);
		for (Map.Entry<Long, Set<DynamicObject>> entry : costRecordMap.entrySet()) {
			for(DynamicObject info : entry.getValue()){
				costRecordAllSet.add(info);
			}
		}
		
		cacheInvSchemeAndInvTypeInfos();
		logger.info("CreateCostRecordProcess-缓存参与存货核算的库存事务和库存类型："+(currtime - System.currentTimeMillis()));
		currtime = System.currentTimeMillis();
		DynamicObject[] infos = costRecordAllSet.toArray(new DynamicObject[costRecordAllSet.size()]);
		Set<Long> profitcenterIds  = new HashSet<>(16);
		boolean isProfitcenterAccount = false;
		boolean isOutProfitCenter = false;
		Set<Long> balanceSupplierIds = new HashSet<>(16);
		Set<Long> balanceCustomerIds = new HashSet<>(16);
		// First pass: balance supplier ids from purchase inbound records and balance customer ids
		// from sales outbound records, skipping zero ids; the helper uses them to fill the
		// per-bill supplier and customer flags used below.
		for(DynamicObject recordDyc : infos){
			String bizentityobjectName = null;
			DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
			if(bizentityobject != null){
				bizentityobjectName = bizentityobject.getString("id");
			}
			DynamicObjectCollection entrys = recordDyc.getDynamicObjectCollection("entry");
			for(DynamicObject entry : entrys){
				if("im_purinbill".equals(bizentityobjectName)){
					long balancesupplier = entry.getLong("balancesupplier_id");
					if(balancesupplier == 0L){continue;}
					balanceSupplierIds.add(balancesupplier);
				}
				
				if("im_saloutbill".equals(bizentityobjectName)){
					long balancecustomer = entry.getLong("balancecustomer_id");
					if(balancecustomer == 0L){continue;}
					balanceCustomerIds.add(balancecustomer);
				}
			}
		}
		
		Map<Long,Boolean> bizbillIdSupplierMap = new HashMap<Long, Boolean>(16);
		Map<Long,Boolean> bizbillIdCustomerMap = new HashMap<Long, Boolean>(16);
		ProfitCenterCommomHelper.setBizbillIdSupplierCustomerMap(balanceSupplierIds, balanceCustomerIds, infos, bizbillIdSupplierMap, bizbillIdCustomerMap);
		// Second pass: gathers all non-zero profit center ids and ORs the per-entry cross check;
		// once isOutProfitCenter is true, the short-circuit skips the check for later entries.
		for(DynamicObject recordDyc : infos){
			String bizentityobjectName = null;
			DynamicObject bizentityobject = recordDyc.getDynamicObject("bizentityobject");
			if(bizentityobject != null){
				bizentityobjectName = bizentityobject.getString("id");
			}
			boolean isvirtualbill = recordDyc.getBoolean("isvirtualbill");
			long bizbillId = recordDyc.getLong("bizbillid");
			DynamicObjectCollection entrys = recordDyc.getDynamicObjectCollection("entry");
			for(DynamicObject entry : entrys){
				long cprofitcenter = entry.getLong("cprofitcenter_id");
				if(cprofitcenter != 0L){
					profitcenterIds.add(cprofitcenter);
				}
				long profitcenter = entry.getLong("profitcenter_id");
				if(profitcenter != 0L){
					profitcenterIds.add(profitcenter);
				}
				
				isOutProfitCenter = isOutProfitCenter || ProfitCenterCommomHelper.checkIsOutProfitCenter(profitcenter, cprofitcenter, isvirtualbill, bizentityobjectName,
						 bizbillIdSupplierMap, bizbillIdCustomerMap, bizbillId);
				
			}
		}
		
		// isProfitcenterAccount needs at least one cost account with status "C", enable "1" and
		// one of the collected profit centers in its profitcenterentry.
		if(!profitcenterIds.isEmpty()){
			QFilter commonFilter = new QFilter("status", "=", "C");
			commonFilter.and("enable","=","1");
			QFilter profitcenterfilter = new QFilter("profitcenterentry.profitcenter", "in", profitcenterIds);
			commonFilter = commonFilter.and(profitcenterfilter);
			boolean accountExists = QueryServiceHelper.exists("cal_bd_costaccount",
					commonFilter.toArray());  
			if(accountExists){
				isProfitcenterAccount = true;
			}
		}
		
		//成本账簿包含利润中心并且产生跨利润中心的结转记录 
		if(isProfitcenterAccount && isOutProfitCenter){
			CrossProfitCenterRecordCostHandle crossCostHandle = new CrossProfitCenterRecordCostHandle(infos, errMap);
			//虚拟利润中心结转，处理不同利润中心结转数据
			infos = crossCostHandle.handle();
		}
		
		// Rebuilt from infos because the cross handler may have added or removed records; a bill
		// whose records were all removed no longer appears.
		costRecordMap.clear();
		//将结转成功的同步记录重新按单据id归集核算记录
        for (DynamicObject info : infos) {
            Long bizllId = info.getLong("bizbillid");
            Set<DynamicObject> set = costRecordMap.get(bizllId);
            if (set == null) {
                set = new HashSet<DynamicObject>(16);
                costRecordMap.put(bizllId, set);
            }
            set.add(info);
        }//处理跨利润中心对记录的生成 结束

		logger.info("CreateCostRecordProcess-处理核算成本记录分录的存货类别：" + System.currentTimeMillis());

		// Material category must be set before the stock type check below, and account type before
		// the calrange check, since both checks read the fields these calls fill.
		MaterialCategoryHandle.handle4Bill(infos);
		boolean isValStockType = CommonSettingHelper.getSettingObj().getBoolean("isvalstocktype");
		logger.info("CreateCostRecordProcess-开始处理核算成本记录分录的计价方法与核算范围：" + System.currentTimeMillis());
		new AccountTypeHelperNew(infos).handleCalRangeAccountType();
		logger.info("CreateCostRecordProcess-不更新核算余额的业务类型id集合："+(currtime - System.currentTimeMillis()));
		currtime = System.currentTimeMillis();

		//处理无存货类别、核算范围、计价方法的场景start
		//缓存错误提示需要使用的名称
		Map<Long, Object[]> orgIdNumNameMap = new HashMap<Long, Object[]>(16);
		Map<Long, Object[]> matIdMatNumMap = new HashMap<Long, Object[]>(16);
		// Loads material numbers and org numbers and names for entries without stock type, only
		// when stock type checking is on; getNullStockTypeErrMsg reads these maps.
		cacheNoStockTypeMatOrgInfo(costRecordMap, isValStockType, orgIdNumNameMap, matIdMatNumMap);

		// An explicit iterator is used so that failing bills can be removed from costRecordMap
		// while it is walked.
		for (Iterator<Map.Entry<Long, Set<DynamicObject>>> it = costRecordMap.entrySet().iterator(); it.hasNext();){
			Map.Entry<Long, Set<DynamicObject>> entry = it.next();
			long billId = entry.getKey();
			Set<DynamicObject> set = entry.getValue();

			//组织下的无存货类别物料
			Map<Long,Set<Long>> orgNullStockTypeMats = new HashMap<Long,Set<Long>>(16);
			
			boolean isErr = false;
			Set<Long> missingCalRangeAcctIds = new LinkedHashSet<Long>(16);
			Object firstCalOrgId = null;
			for(DynamicObject info : set){
				Object costAccountId = info.get("costaccount_id");
				Object calOrgId = info.get("calorg_id");
				DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
				boolean calRangeMissing = false;
				// A null or zero calrange marks the whole record as missing and stops scanning its
				// entries, so later entries of that record are not checked for stock type.
				for(DynamicObject entryInfo : coll){
					if(entryInfo.get("calrange") == null ||
							(Long.parseLong(entryInfo.get("calrange").toString()) == 0L)){
						calRangeMissing = true;
						break;
					}

					if(!isValStockType){
						continue;
					}
					if(entryInfo.get("stocktype_id") == null ||
							(Long)entryInfo.get("stocktype_id") == 0L){
						// Materials without stock type are grouped per calc org; once an org has
						// more than 5, scanning of this record stops, as the message shows at most
						// 5 per org.
						Set<Long> mats = orgNullStockTypeMats.get((Long)calOrgId);
						if(mats == null){
							mats = new HashSet<Long>(16);
						}
						mats.add((Long) entryInfo.get("material_id"));
						orgNullStockTypeMats.put((Long)calOrgId,mats);
						if(mats.size() > 5){
							break;
						}
					}
				}
				// Accounts are kept in order of first finding, and the first record's calc org
				// decides the link and the extra accounts with disabled ranges in the message.
				if(calRangeMissing){
					missingCalRangeAcctIds.add(Long.parseLong(costAccountId.toString()));
					if(firstCalOrgId == null){
						firstCalOrgId = calOrgId;
					}
					isErr = true;
				}
			}
			//记录错误信息
			if(isErr){
				String calRangeMsg = buildNoCalRangeAcctMsg((Long) firstCalOrgId, missingCalRangeAcctIds);
				String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”没有找到可用的核算范围。请到“财务云>存货核算>基础配置>核算配置>核算范围”菜单下，根据业务单据的维度维护相应的核算范围配置。",
						"SyncBizBill4AuditServiceProcess_28", "fi-cal-business"),calRangeMsg);
				LogLinkInfo linkInfo = new LogLinkInfo("cal_bd_calrange", "cal", "list", "{\"calorg\":"+firstCalOrgId+"}");
				errMap.put(billId, new SynBillErrInfo("3",msg, linkInfo));
				//该业务单据不处理
				it.remove();
			}
			//无存货类别的情况不应该继续处理
			if(errMap.get(billId) == null
					&& !orgNullStockTypeMats.isEmpty() ){
				String errMsg = getNullStockTypeErrMsg(orgNullStockTypeMats, orgIdNumNameMap, matIdMatNumMap);
				// An empty message adds no error, so the bill stays in the map.
				if(!StringUtils.isEmpty(errMsg)){
					errMap.put(billId, new SynBillErrInfo("3",errMsg));
					it.remove();
				}
			}

		}
		//处理无存货类别、核算范围、计价方法的场景end
		//如果都是无核算范围的场景 应该直接返回结束
		if(costRecordMap.isEmpty()){
			return costRecordMap;
		}
		logger.info("CreateCostRecordProcess-结束处理核算成本记录分录的计价方法与核算范围："
				+ (currtime - System.currentTimeMillis()));
		currtime = System.currentTimeMillis();
		// infos is rebuilt because bills were removed by the checks above; only surviving records
		// are costed and saved.
		costRecordAllSet.clear();
		for (Map.Entry<Long, Set<DynamicObject>> entry : costRecordMap.entrySet()) {
			for(DynamicObject info : entry.getValue()){
				costRecordAllSet.add(info);
			}
		}
		infos = costRecordAllSet.toArray(new DynamicObject[costRecordAllSet.size()]);
		logger.info("CreateCostRecordProcess-不更新核算余额的业务类型id集合(产品委外)："
				+ (currtime - System.currentTimeMillis()));
		currtime = System.currentTimeMillis();
		if (infos.length < 1) {
			return costRecordMap;
		}
		
		
		// Cost elements are added before price source and cost calculation, which work on the
		// records' entries.
		CostElementHelper.addCostRecElements(infos);

		updateBeforeCostPriceSource(infos, type);

		CostRecordCostHandle costHandle = new CostRecordCostHandle(infos, type);
		costHandle.setBizBillEntityName(bizbillentityname);
		costHandle.setBizBillEntryKey(bizbillentrykey);
		// setSyncPrice(TRUE) and the entity and entry key are set before handle(); the records it
		// returns are the ones saved.
		costHandle.setSyncPrice(Boolean.TRUE);
		infos = costHandle.handle();
		
		//补充错误信息和数据
		Map<Long, SynBillErrInfo> noCostTypeErrMap = costHandle.getNoCostTypeErrMap();
		// Errors from the cost handle are merged but the records are still saved; the finally
		// block of doProcessor later deletes the status A/B data of these bills unless they are in
		// cantDelSet.
		errMap.putAll(noCostTypeErrMap);

		// Marks the shared process context so later processors can tell the records came from this
		// submit run.
		calProcessContext.putCustomerParams("ifromsubmit", "true");
		errMap.putAll(costHandle.getErrMap());
		SaveServiceHelper.save(infos);
		logger.info("CreateCostRecordProcess-插入成本结转明细表："
				+ (currtime - System.currentTimeMillis()));
		currtime = System.currentTimeMillis();
		logger.info("CreateCostRecordProcess-构造账簿是否分项结转："
				+ (currtime - System.currentTimeMillis()));
		currtime = System.currentTimeMillis();
		logger.info("CreateCostRecordProcess-设置子要素：" + (currtime - System.currentTimeMillis()));
		logger.info("CreateCostRecordProcess-保存核算记录：" + (currtime - System.currentTimeMillis()));
		currtime = System.currentTimeMillis();
		QueueTypeHelper.assignQueueType4CostRecord(infos);
		logger.info("CreateCostRecordProcess-赋值成本记录序列类型：" + (currtime - System.currentTimeMillis()));
		logger.info("CreateCostRecordProcess-结束创建核算成本记录：" + (beginTime - System.currentTimeMillis()));

		return costRecordMap;
	}

	/**
	 * For each entry, unless CostPriceSourceTypeHelper says this type and current source take the
	 * price from expected calculation, a non-zero unitactualcost marks the entry as
	 * document-specified: costpricesource and designatedcost are set from DOCUMENT_SPECIFICATION.
	 * Example: unitactualcost 12.50 switches the source; 0 or null leaves the entry unchanged.
	 */
	private void updateBeforeCostPriceSource(DynamicObject[] infos, String type) {
		for(DynamicObject costRecord : infos){
			DynamicObjectCollection entrys = costRecord.getDynamicObjectCollection("entry");
			for(DynamicObject entry : entrys){
				String costpricesource = entry.getString("costpricesource");
				boolean isUpdateFromExpCalcute = CostPriceSourceTypeHelper.isUpdateFromExpCalcute(type,costpricesource);
				if(isUpdateFromExpCalcute){continue;}
				BigDecimal unitactualcost = entry.getBigDecimal("unitactualcost");
				if(unitactualcost != null && unitactualcost.compareTo(BigDecimal.ZERO) != 0){
					entry.set("costpricesource", CostPriceSourceTypeEnum.getCostPriceSourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
					entry.set("designatedcost", CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated());
				}
			}
		}
	}

	/**
	 * 缓存参与存货核算的库存事务和库存类型
	 */
	private void cacheInvSchemeAndInvTypeInfos(){
		//缓存参与存货核算的库存事务
		QFilter invSchemeFilter = new QFilter("isforwardamount", QCP.equals, true);
		// Both queries use the same isforwardamount = true condition on different entities; the
		// ids are added to the instance sets without clearing them first.
		DynamicObjectCollection invSchemes = QueryServiceHelper.query("im_invscheme", "id", invSchemeFilter.toArray());
		for(DynamicObject dynamicObject: invSchemes){
			isCalInvSchemeIds.add(dynamicObject.getLong("id"));
		}
		//获取参与存货核算的库存类型
		QFilter invTypeFilter = new QFilter("isforwardamount", QCP.equals, true);
		DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "id", invTypeFilter.toArray());
		for(DynamicObject dynamicObject: invTypes){
			isCalInvTypeIds.add(dynamicObject.getLong("id"));
		}
	}
	
	/**
	 * 生成核算单 核算单key:单据id + 货主 value : 核算单值
	 * 
	 * @param bizBills
	 * @return
	 */
	private Map<String, List<DynamicObject>> createCalBill(DynamicObject[] bizBills) {

		// Maps the business bills into calc bills by each enabled rule and saves them, returning
		// calc bills grouped by "billId,ownerId". Per rule: bills that already have this calc bill
		// type are rejected and queued again; the field mapping, selector and rule filter are
		// built; valid rows are read and grouped per bill and owner into one calc bill with one
		// entry per row. Then bills hit by several rules are resolved, everything is saved per
		// calc bill type, and bills with filter errors but no calc bill get an error.
		long currtime = System.currentTimeMillis();
		Map<String, List<DynamicObject>> costBillMap = new HashMap<>(128);
		// Without any enabled rule every bill gets an error of type "5" linking to the rule list,
		// and nothing is built.
		if (rules == null || rules.isEmpty()) {
			String bizEntityDisplayName = MetadataServiceHelper.getDataEntityType(bizbillentityname).getDisplayName()
					.getLocaleValue();
			String msg = String.format(ResManager.loadKDString("%1$s没有进行核算字段映射配置。请到“财务云>存货核算>基础配置>核算单同步配置”菜单下维护。",
					"SyncBizBill4AuditServiceProcess_1", "fi-cal-business"), bizEntityDisplayName);
			for(DynamicObject info : bizBills){
				LogLinkInfo linkInfo = new LogLinkInfo("cal_calbillrule", "cal", "list", "{\"sourcebill\":\"" + bizbillentityname + "\"}");
				errMap.put(info.getLong("id"), new SynBillErrInfo("5",msg, linkInfo));
			}
			return costBillMap;
		}
		Set<Long> bizbillids = new HashSet<Long>(bizBills.length);
		for (DynamicObject info : bizBills) {
			bizbillids.add(info.getLong("id"));
		}
		if (bizbillids.isEmpty()) {
			return costBillMap;
		}

		//缓存生成的核算单 ,缓存类型：CalBillInfo : key calbill,calbills: key = 单据id,货主
		Map<CalBillInfo, Map<String, DynamicObject>> calBillMap = new HashMap<>(4);
		// 键:单据id，值:错误信息
		Map<Long, String> unValidIdMap = new HashMap<>(16);
		// The checker is shared by all rules: the bills are loaded by id once here, and the
		// selector and filter are set per rule before each check.
		FilterInfoChecker checker = new FilterInfoChecker(bizbillentityname, bizbillids);
		checker.loadSyncBillsByID();
		if (bizbillids.isEmpty()) {
			return costBillMap;
		}
		//根据生成的单据规则生成对应的单据
		Set<String> genCalEntityBizBillIdStrs = new HashSet<String>(16);
		Set<Long> mulRuleBillIds = new HashSet<>(16);
		for (DynamicObject rule : rules) {
			String calBillEntity = rule.getDynamicObject("calbill").getString("number");
			CalBillInfo calBillInfo = getCalBillInfo(calBillEntity);
			String queryEntity = calBillEntity;
			//已生成过核算单的单据不再重复生成，重新加入队列
			QFilter queryFilter = new QFilter("bizbillid", QCP.in, bizbillids);
			//数据隔离组
			if(isBizGroupModel){
				queryEntity = "cal_costrecord";
				if("cal_incalbill".equals(calBillEntity)){
					queryFilter.and("calbilltype", QCP.equals, "IN");
				}else {
					queryFilter.and("calbilltype", QCP.equals, "OUT");
				}
				new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(queryFilter);
			}
			final DynamicObjectCollection coll = QueryServiceHelper.query(queryEntity, "id,bizbillid",queryFilter.toArray());
			Set<Long> existCalIdSet = new HashSet<Long>(16);
			for(DynamicObject info : coll){
				existCalIdSet.add(info.getLong("bizbillid"));
			}
			// Bills that already have this calc bill type get an error, are put in cantDelSet so
			// their existing data survives the cleanup, leave bizbillids for the rest of the run
			// and are resubmitted through addQueue.
			if (!existCalIdSet.isEmpty()) {
				List<DynamicObject> retryBizBillDycs = new ArrayList<>(16);
				for (DynamicObject bizBill : bizBills) {
					if (existCalIdSet.contains(bizBill.getLong("id"))) {
						String msg = String.format(ResManager.loadKDString("“%1$s”已经生成核算单，无需重复同步。",
								"SyncBizBill4AuditServiceProcess_29", "fi-cal-business"),
								calBillInfo.getType().getDisplayName());
						errMap.put(bizBill.getLong("id"), new SynBillErrInfo("5", msg));
						cantDelSet.add(bizBill.getLong("id"));
						
						bizbillids.remove(bizBill.getLong("id"));
						retryBizBillDycs.add(bizBill);
					}
				}
				addQueue(retryBizBillDycs);
			}
			// When every bill was rejected the method returns at once, before the save loop below.
			if (bizbillids.isEmpty()) {
				return costBillMap;
			}

			String calBillEntryKey = calBillInfo.getEntrykey();
			//判断过滤条件
			//根据规则配置生成不同过的对象
			FieldMappingResult mappingResult = getFieldMapping(rule, calBillEntity);
			// getFieldMapping throws when the rule maps no owner field, which ends the run with
			// that exception.
			String ownerkey = mappingResult.getOwnerField().getTotalkey();
			Field calorgField = mappingResult.getCalOrgField();

			StringBuilder bizEntryKey = new StringBuilder();
			// Replaces the last segment of the owner key with "id" to get the key of the row's
			// entry id: "billentry.owner" becomes "billentry.id", a header field "owner" becomes
			// "id".
			String[] entryOwners = ownerkey.split("\\.");
			entryOwners[entryOwners.length - 1] = "id";
			for (String name : entryOwners) {
				bizEntryKey.append(name).append('.');
			}
			String bizEntryKeyStr = bizEntryKey.toString().substring(0, bizEntryKey.length() - 1);
			String bizSelector = getBizBillSelector(mappingResult.getBizFieldSet());
			// The substring test ensures the entry id key is selected, because getValidEntrys
			// groups rows by it.
			if (!bizSelector.contains(bizEntryKeyStr)) {
				bizSelector = bizSelector + "," + bizEntryKeyStr;
			}
			// 过滤不符合条件的分录数据

			String filter = rule.getString("filter_tag");
			checker.setBizSelector(bizSelector);
			checker.setFilterStr(filter);
			// Filter errors of the same bill under different rules are appended into one text in
			// unValidIdMap; they are reported only if the bill ends without any calc bill.
			Map<Long, String> checkErrorInfo = checker.doCheckErrorInfo();
			for (Map.Entry<Long, String> e : checkErrorInfo.entrySet()) {
				long id = e.getKey();
				String msg = e.getValue();
				String errorMsg = unValidIdMap.get(id);
				if (errorMsg != null) {
					errorMsg = errorMsg + msg;
				} else {
					errorMsg = msg;
				}

				unValidIdMap.put(id, errorMsg);
			}
			Map<Long, DynamicObjectCollection> validEntryMaps = getValidEntrys(rule, bizbillids,
					bizSelector, bizEntryKeyStr);
			for (Map.Entry<Long, DynamicObjectCollection> entry : validEntryMaps.entrySet()) {
				long bizBillId = entry.getKey();
				DynamicObjectCollection bizBillColl = entry.getValue();
				if (bizBillColl.isEmpty()) {
					continue;
				}
				// The text has no separator between entity and bill id; a false return marks a
				// bill produced twice for the same calc entity.
				boolean isAddBillIdSucess = genCalEntityBizBillIdStrs.add(calBillEntity + bizBillId);
				if (!isAddBillIdSucess) {
					mulRuleBillIds.add(bizBillId);
				}

				//设置扩展字段
				Set<String> exFieldSet = new HashSet<String>();
				for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
					boolean isExtendField = ruleEntry.getBoolean("isextendfield");
					if (isExtendField) {
						String calFieldName = ruleEntry.getString("calfield");
						exFieldSet.add(calFieldName);
					}
				}

				//按核算单类型缓存核算单
				Map<String, DynamicObject> bizbillidOwnerMapCalBill = calBillMap.get(calBillInfo);
				if (bizbillidOwnerMapCalBill == null) {
					bizbillidOwnerMapCalBill = new HashMap<>(16);
					calBillMap.put(calBillInfo, bizbillidOwnerMapCalBill);
				}

				Map<Field, Field> headMapping = mappingResult.getHeadmap();
				Map<Field, Field> entryMapping = mappingResult.getEntrymap();

				int billCollSize = bizBillColl.size();
				// Both generators are sized by the bill's row count, which is the most calc bills
				// one bill can produce here; only the one matching the entity is used.
				IDGenerator inIdGenerator = new IDGenerator("t_cal_incalbill", billCollSize);
				IDGenerator outIdGenerator = new IDGenerator("t_cal_outcalbill", billCollSize);

				for (DynamicObject billentry : bizBillColl) {
					Long ownerid = billentry.getLong(ownerkey);
					//采购收货单按核算组织作为货主
					boolean isPurRecBill = "im_purreceivebill".equals(bizbillentityname);
					if (isPurRecBill && calorgField != null && StringUtils.isNotEmpty(calorgField.getTotalkey())) {
						if(billentry.getLong(calorgField.getTotalkey()) != 0L){
							ownerid = billentry.getLong(calorgField.getTotalkey());
						}
					}

					// Example: bill 1001 with rows for owners 2002 and 2003 gives keys "1001,2002"
					// and "1001,2003" and so two calc bills.
					String bizBillId2OwneridKey = bizBillId + "," + ownerid;
					DynamicObject calBill = bizbillidOwnerMapCalBill.get(bizBillId2OwneridKey);
					if (calBill == null) {
						long id = 0;
						calBill = BusinessDataServiceHelper.newDynamicObject(calBillEntity);
						if ("cal_outcalbill".equals(calBillEntity)) {
							id = outIdGenerator.getId();
						} else {
							id = inIdGenerator.getId();
						}
						calBill.set("id", id);
						for (Map.Entry<Field, Field> mapEntry : headMapping.entrySet()) {
							calBill.set(mapEntry.getKey().getProperty(),
									billentry.get(mapEntry.getValue().getTotalkey()));
						}
						for (Map.Entry<Field, Field> mapEntry : headMapping.entrySet()) {
							calBill.set(mapEntry.getKey().getProperty(),
									billentry.get(mapEntry.getValue().getTotalkey()));
						}
						// The header id comes from the row's "id" column, which getBizBillSelector
						// adds to every selector except for opening balance bills.
						calBill.set("bizbillid", billentry.get("id"));
						calBill.set("bizentityobject", bizEntityObject);
						// New calc bills are created in status "B", one of the statuses the
						// cleanup in doProcessor deletes.
						calBill.set("billstatus", "B");
						bizbillidOwnerMapCalBill.put(bizBillId2OwneridKey, calBill);
					}
					DynamicObjectCollection entryCol = calBill.getDynamicObjectCollection(calBillEntryKey);

					DynamicObject costBillEntry = entryCol.addNew();
					Map<String,String> invBillKeyCalBillKeyMap = NoUpdateCalFieldsHandle.getInvBillKeyCalBillKeyMap(headMapping, entryMapping);
					for (Map.Entry<Field, Field> entryMap : entryMapping.entrySet()) {
						costBillEntry.set(entryMap.getKey().getProperty(),
								billentry.get(entryMap.getValue().getTotalkey()));
						// The noupdatecalfields value holds business bill field keys; it is
						// translated into calc bill keys through the head and entry mapping before
						// it is stored.
						if("noupdatecalfields".equals(entryMap.getKey().getPropertyNotId().getName())){
							String srcNoUpdateCalFields = billentry.getString(entryMap.getValue().getTotalkey());
							String noUpdateCalFields = NoUpdateCalFieldsHandle.getNoUpdateCalFieldsStr(srcNoUpdateCalFields,invBillKeyCalBillKeyMap);
							costBillEntry.set("noupdatecalfields",noUpdateCalFields);
						}
					}
					
					// An empty entry id key falls back to the entry's own id under
					// bizbillentrykey; seq is always read from that entry.
					if(StringUtils.isEmpty(bizEntryKeyStr)){
                        costBillEntry.set("bizbillentryid", billentry.get(bizbillentrykey + ".id"));
                    } else {
                        costBillEntry.set("bizbillentryid", billentry.get(bizEntryKeyStr));                        
                    }
                    costBillEntry.set("seq", billentry.get(bizbillentrykey + ".seq"));
					
					exFieldMap.put(calBill.getLong("id"), exFieldSet);
				}

			}

		}
		logger.info("CreateCostRecordProcess-开始保存核算单：" + System.currentTimeMillis());
		for (Map.Entry<CalBillInfo, Map<String, DynamicObject>> mapEntry : calBillMap.entrySet()) {
		    CalBillInfo calInfo = mapEntry.getKey();
		    Map<String, DynamicObject> map = mapEntry.getValue();

		    //同一个单据被多个规则生成同类核算单时的处理
            Map<Long, SynBillErrInfo> billIdErrMap = new MulCalBillSyncRuleHelper().removeMulRuleCalBill(mulRuleBillIds, map, bizbillentityname);
		    for(Long mulRuleBillId :billIdErrMap.keySet()){
		        unValidIdMap.remove(mulRuleBillId);
            }
            errMap.putAll(billIdErrMap);

			// Any bill that produced a calc bill loses its filter error, so filter errors are
			// reported only for bills with no calc bill at all.
			for (Map.Entry<String, DynamicObject> mapEntry1 : map.entrySet()) {
				String key = mapEntry1.getKey();
				long billId = Long.parseLong(key.split(",")[0]);

				unValidIdMap.remove(billId);

				List<DynamicObject> billList = costBillMap.get(key);
				if (billList == null) {
					billList = new ArrayList<DynamicObject>(16);
					costBillMap.put(key, billList);
				}
				billList.add(mapEntry1.getValue());
			}
			Collection<DynamicObject> billcol = calBillMap.get(calInfo).values();
			DynamicObject[] billarr = billcol.toArray(new DynamicObject[0]);
			
			//数据隔离组
			if(isBizGroupModel){
				// In group model the calc bills themselves are not saved; only the cal_calbill_pk
				// rows built from their entries are.
				billarr = getCalBillPKArr(billarr, calInfo);
			}
			if (billarr.length > 0) {
				try{
					SaveServiceHelper.save(billarr);
				}catch(Exception e){
					String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
					logger.info("kd.fi.cal.business.process.impl.CreateCostRecordProcess-保存核算单异常"+exceptionStackTraceMessage);
					// A unique key violation means another run saved the same calc bill first; it
					// is turned into the "already generated" business error, and any other
					// exception is rethrown unchanged.
					if((exceptionStackTraceMessage.contains("SQLIntegrityConstraintViolationException") || exceptionStackTraceMessage.contains("duplicate key"))){
						String msg = String.format(ResManager.loadKDString("“%1$s”已经生成核算单，无需重复同步。",
								"SyncBizBill4AuditServiceProcess_29", "fi-cal-business"),calInfo.getType().getDisplayName());
						throw new KDBizException(msg);
					}else {
						throw e;
					}
				}
			}
			
			logger.info("CreateCostRecordProcess-结束保存核算单："
					+ (System.currentTimeMillis()));
		}//批量保存核算

		// Bills whose every row was filtered out get the collected filter text as error type "5"
		// with a link to the rule list.
		if (!unValidIdMap.isEmpty()) {
			for (Map.Entry<Long, String> entry : unValidIdMap.entrySet()) {
				LogLinkInfo linkInfo = new LogLinkInfo("cal_calbillrule", "cal", "list", "{\"sourcebill\":\"" + bizbillentityname + "\"}");
				errMap.put(entry.getKey(), new SynBillErrInfo("5",entry.getValue(), linkInfo));
				bizbillids.remove(entry.getKey());
			}
		}

		logger.info("CreateCostRecordProcess-结束创建核算单createCalBill："
				+ (currtime - System.currentTimeMillis()));
		return costBillMap;
	}

	/**
	 * 数据隔离组模式下，将核算单分录转换为核算单主键记录
	 *
	 * @param billarr
	 * @param calInfo
	 * @return
	 */
    private DynamicObject[] getCalBillPKArr(DynamicObject[] billarr, CalBillInfo calInfo) {
        // Builds one cal_calbill_pk row per calc bill entry, with calbilltype "OUT" for
        // cal_outcalbill and "IN" for any other type. Each entry gets a new id that is written to
        // both the entry and its row, so later steps reading these calc bills see the same ids as
        // the saved rows.
        String calbilltype = "IN";
		if("cal_outcalbill".equals(calInfo.getType().getName())){
			calbilltype = "OUT";
		}

		IDGenerator idGenerator = new IDGenerator("t_cal_calbill_pk");
        Set<DynamicObject> calBillPKs = new HashSet<>(16);
        for (DynamicObject calbill : billarr) {
            Long calbillid = calbill.getLong("id");
			String billno = calbill.getString("billno");
            Long bizbillid = calbill.getLong("bizbillid");
            DynamicObjectCollection entry = calbill.getDynamicObjectCollection(calInfo.getEntrykey());
            for (DynamicObject entryRow : entry) {
                Long bizbillentryid = entryRow.getLong("bizbillentryid");
                Long calentryid = idGenerator.getId();
                entryRow.set("id", calentryid);
                DynamicObject calbillpk = BusinessDataServiceHelper.newDynamicObject("cal_calbill_pk");
                calbillpk.set("id", calentryid);
                calbillpk.set("bizbillid", bizbillid);
                calbillpk.set("bizbillentryid", bizbillentryid);
				calbillpk.set("billno",billno);
                calbillpk.set("calbilltype", calbilltype);
                calbillpk.set("calbillid", calbillid);
                calbillpk.set("createtime", TimeServiceHelper.now());

                calBillPKs.add(calbillpk);
            }
        }

        return calBillPKs.toArray(new DynamicObject[0]);
    }
	/**
	 * Enabled rules whose source bill is this entity, loaded by init; a HashSet, so rules are
	 * processed in no defined order.
	 */
	private Collection<DynamicObject> rules = new HashSet<>(16);

	/**
	 * Order matters: the entity name is needed by getCalBillRules, and the rules must be loaded
	 * before getEntryKey, which reads them.
	 */
	protected void init(DynamicObject bizBill) {
		Long currtime = System.currentTimeMillis();
		logger.info("CreateCostRecordProcess-进入插件-" + bizBill.getString("billno")+":"+System.currentTimeMillis());
		bizbillentityname = bizBill.getDataEntityType().getName();
		bizbillentitytype = EntityMetadataCache.getDataEntityType(bizbillentityname);
		rules = getCalBillRules();
		bizbillentrykey = getEntryKey(bizbillentityname);
		calbilltypemap = new HashMap<>();
		bizEntityObject = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", "id,number,name",
				new QFilter("number", QCP.equals, bizbillentityname).toArray());
		logger.info("CreateCostRecordProcess-结束初始化方法init："
				+ (currtime - System.currentTimeMillis()));
	}
	
	/**
	 * Creates the CalBillInfo on first request and reuses it, so the same instance serves as map
	 * key for every rule of that calc bill type.
	 */
	private CalBillInfo getCalBillInfo(String calBillNo) {
		CalBillInfo info = calbilltypemap.get(calBillNo);
		if (info == null) {
			info = new CalBillInfo(calBillNo);
			calbilltypemap.put(calBillNo, info);
		}
		return info;
	}

	/**
	 * Joins the mapped field keys and adds the entry id, entry seq and header id when absent.
	 * Example: "billentry.material,org" with entry key "billentry" gives
	 * "id,billentry.id,billentry.seq,billentry.material,org". An empty field collection makes
	 * setLength(-1) throw. The checks are substring tests, and opening balance bills get no header
	 * id.
	 */
	private String getBizBillSelector(Collection<Field> bizFields) {
		StringBuilder bizSelectorsSb = new StringBuilder();
		for (Field bizField : bizFields) {
			bizSelectorsSb.append(bizField.getTotalkey()).append(',');
		}
		bizSelectorsSb.setLength(bizSelectorsSb.length() - 1);
		String fields = bizSelectorsSb.toString();
		if (!fields.contains(bizbillentrykey + ".seq")) {
			fields = bizbillentrykey + ".seq," + fields;
		}
		if (!fields.contains(bizbillentrykey + ".id")) {
			fields = bizbillentrykey + ".id," + fields;
		}
        //同步初始化单业务单据没有id字段
        if(!"im_initbill".equals(bizbillentityname)){
            fields = "id," + fields;
        }
		return fields;
	}

	/**
	 * 根据规则的字段映射生成核算单与业务单据的字段对应关系
	 * @param rule
	 * @param calBillNumber
	 * @return
	 */
	private FieldMappingResult getFieldMapping(DynamicObject rule, String calBillNumber) {
		// Turns each mapping row of the rule into a pair of calc and business Field objects. Rows
		// with an empty source field, with a field missing on either entity, or on a link entry
		// are skipped. Calc fields under an entry get the calc entry key; business fields get the
		// sub-entry path "entrykey.subentry", the entry key or none. Owner, company org and both
		// profit center fields are also recorded separately, and a missing owner mapping throws.
		FieldMappingResult result = new FieldMappingResult();
		for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
			String bizFieldName = ruleEntry.getString("sourcefield");
			if (StringUtils.isEmpty(bizFieldName)) {
				continue;
			}
			String calFieldName = ruleEntry.getString("calfield");
			CalBillInfo calBillInfo = getCalBillInfo(calBillNumber);
			IDataEntityProperty calEntity = calBillInfo.getType().findProperty(calFieldName);
			// Only the first segment is looked up, so "material.number" finds the material
			// property.
			IDataEntityProperty bizEntity = bizbillentitytype.findProperty(bizFieldName.split("\\.")[0]);

			//核算单或业务单据上找不到的字段不参与映射
			if (calEntity == null || bizEntity == null) {
				continue;
			}

			IDataEntityType parentyCalEntity = calEntity.getParent();
			IDataEntityType parentBizEntity = bizEntity.getParent();

			//关联分录上的字段不参与映射
			if(parentyCalEntity instanceof LinkEntryType  || parentBizEntity instanceof LinkEntryType){
                continue ;
            }
			
			Field bizField = null;
			Field calField;
			if (parentyCalEntity instanceof EntryType) {
				calField = new Field(calFieldName,
						true,
						calBillInfo.getEntrykey(),
						calEntity);
			} else {
				calField = new Field(calFieldName,
						false, null, calEntity);
			}

			if (parentBizEntity instanceof SubEntryType) {
				bizField = new Field(bizFieldName,
						true,
						bizbillentrykey + "." + parentBizEntity.getName(), bizEntity);
			} else if (parentBizEntity instanceof EntryType) {
				bizField = new Field(bizFieldName,
						true,
						bizbillentrykey, bizEntity);
			} else {
				bizField = new Field(bizFieldName,
						false,
						null, bizEntity);
			}
			// Special fields are recognised by full key, such as "entry.owner" when the calc entry
			// key is "entry"; header-level fields with these names are not recognised.
			if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".owner")) {
				result.setOwnerField(bizField);
			}
			if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".companyorg")) {
				result.setCalOrgField(bizField);
			}
			if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".profitcenter")) {
				result.setProfitCenterField(bizField);
			}
			if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".cprofitcenter")) {
				result.setCprofitCenterField(bizField);
			}
			result.addMapping(calField, bizField);
		}// end of each mapping

		if (!result.hasOwnerField()) {
			String msg = String.format(ResManager.loadKDString("%1$s映射规则中缺少货主字段的配置。请到“财务云>存货核算>基础配置>核算单同步配置”菜单，补充配置货主字段信息。",
					"SyncBizBill4AuditServiceProcess_5", "fi-cal-business"), calBillNumber);
			throw new KDBizException(msg);
		}
		return result;
	}

	/**
	 * 过滤掉不符合条件的分录
	 *
	 * @param bizBillID
	 *            源单单据id
	 * @param selectors
	 *            查询源单单据数据的键值对
	 * @param bizEntryKey
	 * @return
	 */
	protected Map<Long, DynamicObjectCollection> getValidEntrys(DynamicObject rule, Object bizBillID, String selectors,
			String bizEntryKey) {
		// Reads the rows of the given bills that pass the rule filter and groups them by bill id.
		// filter_tag holds a serialized FilterCondition that is turned into a QFilter for this
		// entity and combined with the id condition. The query returns one row per entry or
		// sub-entry; rows repeating an already seen value of bizEntryKey are dropped. Example: an
		// entry with two sub-entry rows and an entry-level key keeps only the first row.
		logger.info("CreateCostRecordProcess-开始过滤符合条件的分录：" + System.currentTimeMillis());
		String filter = rule.getString("filter_tag");
		QFilter[] qs = null;
		if(StringUtils.isNotEmpty(filter)){
			FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(filter, FilterCondition.class);
			FilterBuilder filterBuilder = new FilterBuilder(bizbillentitytype, filterCondition);
			filterBuilder.buildFilter();
			QFilter qf = new QFilter("id", QCP.in, bizBillID);
			qs = qf.and(filterBuilder.getQFilter()).toArray();
		}else{
			qs = new QFilter[]{new QFilter("id", QCP.in, bizBillID)};
		}

		DynamicObjectCollection bizBillColl = QueryServiceHelper.query(bizbillentityname, selectors, qs);

		Map<Long, DynamicObjectCollection> map = new HashMap<Long, DynamicObjectCollection>();
		// Shared by all bills, so a key value seen in one bill also suppresses it in another.
		Set<Long> hasEntryIds = new HashSet<Long>(16);
		for (DynamicObject info : bizBillColl) {
			long id = info.getLong("id");
			DynamicObjectCollection coll = map.get(id);
			if (coll != null) {
				boolean isExist = false;
				if (!hasEntryIds.add(info.getLong(bizEntryKey))) { // 分录ID存在
					isExist = true;
				}
				if(!isExist){
					coll.add(info);
				}
			} else {
				coll = new DynamicObjectCollection();
				coll.add(info);
				map.put(id, coll);
				hasEntryIds.add(info.getLong(bizEntryKey));
			}
		}
		logger.info("CreateCostRecordProcess-结束过滤符合条件的分录：" + System.currentTimeMillis());

		return map;
	}

	/**
	 * 获取分录标识
	 *
	 * @param entityname
	 * @return
	 */
	private String getEntryKey(String entityname) {
		// Depends on rules, so it must be called after getCalBillRules.
		return SynBizBillHelper.getFirstEntryKeyByMatField(entityname, rules);
	}

	/**
	 * Loads enabled ("1") rules whose source bill number equals the entity; null results are
	 * skipped and the set removes duplicates.
	 */
	private Collection<DynamicObject> getCalBillRules() {
		QFilter filter = new QFilter("sourcebill.number", QCP.equals, bizbillentityname);
		filter.and(new QFilter("enable", QCP.equals, "1"));
		DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", CALRULEFIELDS, filter.toArray());
		Set<DynamicObject> billRuleSet = new HashSet<DynamicObject>(billRules.length);
		for (DynamicObject rull : billRules) {
			if (rull != null)
				billRuleSet.add(rull);
		}
		return billRuleSet;
	}

	/**
	 * 核算成本记录号生成
	 */
	private static class CostRecordNoGenerator implements IBillNoGenerator {

		/**
		 * Gives a cost record number from its calc bill number: when a business bill has one calc
		 * bill the number is reused, otherwise the 1-based position is appended. Example: calNo
		 * "X001" at position 2 gives "X001-2".
		 */
		private String calNo;

		private boolean isSingle;

		private int seq;

		CostRecordNoGenerator(String calNo, boolean isSingle, int seq) {
			this.calNo = calNo;
			this.isSingle = isSingle;
			this.seq = seq;
		}

		@Override
		public String getNumber() {

			String number = null;
			if (isSingle) {
				number = calNo;
			} else {
				number = calNo + "-" + seq;
			}
			return number;

		}

	}

	/**
	 * The single-bill form adds nothing and leaves the work to the superclass.
	 */
	@Override
	public void doProcessor(Map params, DynamicObject bill) {
		super.doProcessor(params, bill);
	}

	/**
	 * Submits the bills again through CalBizService.doService with the SUBMIT action and "retry" =
	 * "1"; an empty or null list sends nothing.
	 */
	private void addQueue(List<DynamicObject> bizBills) {
		if(bizBills == null || bizBills.isEmpty()){
			return;
		}

		Map param = new HashMap(16);
		param.put("retry","1");
		DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService", new Object[]{ActionEnum.SUBMIT.getValue(),param,bizBills.toArray(new DynamicObject[0])});

	}
	
	/**
	 * Lists the given accounts plus every account of the calc org that has a disabled calrange, in
	 * order and without duplicates, as "number（name）" joined by "；". Accounts not found are
	 * skipped, so the text can be empty. Example: accounts A and B, with B also disabled, give
	 * "A-number（A-name）；B-number（B-name）".
	 */
	private String buildNoCalRangeAcctMsg(Long calOrgId, Set<Long> missingCalRangeAcctIds){
		Set<Long> resultAcctIds = new LinkedHashSet<Long>(16);
		if(missingCalRangeAcctIds != null){
			resultAcctIds.addAll(missingCalRangeAcctIds);
		}
		//补充核算组织下核算范围已禁用的成本账簿
		if(calOrgId != null && calOrgId != 0l){
			QFilter rangeFilter = new QFilter("costaccount.calorg",QCP.equals,calOrgId);
			rangeFilter.and("enable",QCP.equals, "0");
			DynamicObjectCollection disabledRangeColl = QueryServiceHelper.query("cal_bd_calrange", "costaccount", rangeFilter.toArray());
			for(DynamicObject range : disabledRangeColl){
				resultAcctIds.add(range.getLong("costaccount"));
			}
		}
		StringBuilder builder = new StringBuilder();
		for(Long acctId : resultAcctIds){
			DynamicObject costAccountInfo = BusinessDataServiceHelper.loadSingleFromCache(acctId, "cal_bd_costaccount",
					"id,number,name");
			//应对如果拿不到成本账簿描述的兼容逻辑
			if(costAccountInfo == null){
				continue;
			}
			if(builder.length() > 0){
				builder.append("；");
			}
			builder.append(costAccountInfo.getString("number")).append("（")
					.append(costAccountInfo.getString("name")).append("）");
		}
		return builder.toString();
	}

	/**
	 * Builds one message per org for at most 5 orgs, each listing at most 5 material numbers, with
	 * "..." after the materials when an org has more than 5 and after the whole text when there
	 * are more than 5 orgs. Every org and material id must be in the two maps, which
	 * cacheNoStockTypeMatOrgInfo fills from the same entries. Example: 7 materials list 5 numbers
	 * then "...".
	 */
	private String getNullStockTypeErrMsg(Map<Long,Set<Long>> orgNullStockTypeMats,Map<Long, Object[]> orgIdNumNameMap,
										  Map<Long, Object[]> matIdMatNumMap){
		int i = 1;
		StringBuilder errorBuilder = new StringBuilder();
		for (Map.Entry<Long, Set<Long>> entry : orgNullStockTypeMats.entrySet()) {
			Long calOrgId = entry.getKey();
			if(i > 5){
				break;
			}
			String calOrgNum = (String)orgIdNumNameMap.get(calOrgId)[0];
			String calOrgName = (String)orgIdNumNameMap.get(calOrgId)[1];
			Set<Long> matIds = entry.getValue();
			int j = 1;
			StringBuilder matBuilder = new StringBuilder();
			for(Long matId : matIds){
				if(j > 5){
					break;
				}
				matBuilder.append(matIdMatNumMap.get(matId)[0]);
				matBuilder.append(",");
				j++;
			}
			String matStr = CommonUtils.trimComma(matBuilder.toString());
			if(matIds.size() > 5){
				matStr = matStr + "...";
			}
			String msg = String.format(ResManager.loadKDString("物料“%1$s”在核算组织“%2$s（%3$s）”下未找到可用的存货类别，请到“基础服务云>基础资料>财务信息>物料核算信息”菜单下维护好对应的存货类别，再到核算业务处理日志处进行重新执行。",
					"SyncBizBill4AuditServiceProcess_33", "fi-cal-business"),
					CommonUtils.trimComma(matStr),calOrgNum,calOrgName);
			errorBuilder.append(msg);
			errorBuilder.append(";");
			i++;
		}
		String errorMsgStr = CommonUtils.trimBySign(errorBuilder.toString(), ";");
		if(orgNullStockTypeMats.size() > 5){
			errorMsgStr = errorMsgStr + "...";
		}
		return errorMsgStr;
	}

	/**
	 * Does nothing when stock type checking is off; otherwise collects the org and material ids of
	 * entries with null or zero stocktype and loads material numbers and org numbers and names
	 * into the caller's maps.
	 */
	private void cacheNoStockTypeMatOrgInfo(Map<Long, Set<DynamicObject>> costRecordMap,boolean isValStockType,Map<Long, Object[]> orgIdNumNameMap,
			Map<Long, Object[]> matIdMatNumMap){
		if(!isValStockType){
			return;
		}
		//缓存错误提示需要使用的名称
		Set<Long> orgIds = new HashSet<Long>(16);
		Set<Long> matIds = new HashSet<Long>(16);
		for (Set<DynamicObject> costRecDycs : costRecordMap.values()) {
			for (DynamicObject costRecDyc : costRecDycs) {
				Long calOrgId = costRecDyc.getLong("calorg_id");
				DynamicObjectCollection coll = costRecDyc.getDynamicObjectCollection("entry");
				for(DynamicObject entryInfo : coll){
					if(entryInfo.get("stocktype_id") == null ||
							(Long)entryInfo.get("stocktype_id") == 0L) {
						orgIds.add(calOrgId);
						matIds.add((Long)entryInfo.get("material_id"));
					}
				}
			}
		}
		DataSet matDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material","id,number",
				new QFilter("id", QCP.in, matIds).toArray(),null);
		DataSet orgDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org","id,number,name",
				new QFilter("id", QCP.in, orgIds).toArray(),null);
		for (Row row : matDs){
			matIdMatNumMap.put(row.getLong("id"), new Object[]{row.getString("number")});
		}
		for (Row row : orgDs){
			orgIdNumNameMap.put(row.getLong("id"),new Object[]{row.getString("number"),row.getString("name")});
		}

	}

	/**
	 * Regroups calc bill entries by business bill, profit center and calc entity, skipping entries
	 * without profit center. The first entry for a key clones its calc bill through
	 * ProfitCenterHelper with the listed header fields, keeps the original id and holds only that
	 * entry; later entries with the same key are appended to that clone. Example key:
	 * "1001,3003,cal_outcalbill".
	 */
	private Map<String, List<DynamicObject>> createProFitCenterCalBill(Map<String, List<DynamicObject>> calBillMap) {
		
		Map<String, List<DynamicObject>> profitcentersCalBillMap = new HashMap<String, List<DynamicObject>>(16);
		List<String> fieldList = Arrays.asList("billtype", "org", "currency", "localcurrency",
				"exratetable", "creator", "modifier", "auditor", "lastupdateuser", "adminorg", "invorg", "customer",
				"supplier");
		for (Map.Entry<String, List<DynamicObject>> mapEntry : calBillMap.entrySet()) {
			List<DynamicObject> calBills = mapEntry.getValue();
			if(calBills != null && calBills.size() > 0){
				for(DynamicObject calBill : calBills){
					// This local bizbillentityname is the calc bill's own entity name and hides
					// the field of the same name.
					String bizbillentityname = calBill.getDataEntityType().getName();
					DynamicObjectCollection entries = calBill.getDynamicObjectCollection("entry");
					for(DynamicObject entry : entries){
						long profitcenterId = entry.getLong("profitcenter_id");
						if(profitcenterId == 0L){continue;}
						long billId = calBill.getLong("bizbillid");
						String key = billId + "," + profitcenterId + "," + bizbillentityname;
						List<DynamicObject> calBillList = profitcentersCalBillMap.get(key);
						if(calBillList == null){
							calBillList = new ArrayList<DynamicObject>(16);
							
							DynamicObject newCalBill = ProfitCenterHelper.cloneCostRecord(calBill,
									bizbillentityname, fieldList);
							newCalBill.set("id",calBill.getLong("id"));
							DynamicObjectCollection newEntries = newCalBill.getDynamicObjectCollection("entry");
							newEntries.clear();
							newEntries.add(entry);
							calBillList.add(newCalBill);
						} else {
							for (DynamicObject newDynamicObject : calBillList) {
								DynamicObjectCollection newEntries = newDynamicObject.getDynamicObjectCollection("entry");
								newEntries.add(entry);
							}
						}
						profitcentersCalBillMap.put(key, calBillList);
					}
					
				}
			}
		}
		
		return profitcentersCalBillMap;
	}
	
	private void createProfitCenterCalCostRecord(Set<Long> allProfitcenterIds,
			Map<String, List<DynamicObject>> calProFitBillMap, Map<Long, CostAccountCache> costAccountCache,
			IDGenerator cosRecIdGen, Map<Long, Set<DynamicObject>> costRecordMap) {

		// Drops the entity part of the keys so the in and out clones of one bill and profit center
		// are built together: "1001,3003,cal_incalbill" and "1001,3003,cal_outcalbill" both go to
		// "1001,3003".
		Map<String, List<DynamicObject>> newCalProFitBillMap = new HashMap<String, List<DynamicObject>>(16);
		for (Map.Entry<String, List<DynamicObject>> mapEntry : calProFitBillMap.entrySet()) {
			String key = mapEntry.getKey();
			long billId = Long.parseLong(key.split(",")[0]);
			Long profitcenterId = Long.valueOf(key.split(",")[1]);
			String newKey = billId + "," + profitcenterId;
			List<DynamicObject> calBillList = newCalProFitBillMap.get(newKey);
			if (calBillList == null) {
				calBillList = new ArrayList<>(16);
			}
			calBillList.addAll(mapEntry.getValue());
			newCalProFitBillMap.put(newKey, calBillList);
		}
		Map<Long, Set<DynamicObject>> resultAccountMap = SynBizBillHelper
				.getAllProfitCenterCostAccount(allProfitcenterIds);
		// 核算对象拆分
		for (Map.Entry<String, List<DynamicObject>> mapEntry : newCalProFitBillMap.entrySet()) {
			Set<DynamicObject> costRecordSet = new HashSet<>(16);
			String key = mapEntry.getKey();
			long billId = Long.parseLong(key.split(",")[0]);
			Long profitcenterId = Long.valueOf(key.split(",")[1]);
			// 根据利润中心的id获取成本账簿
			Set<DynamicObject> profitAccounts = resultAccountMap.get(profitcenterId);
			// A profit center without cost accounts yields no record and no error; the entry
			// exclusion map is empty here, so no entries are removed.
			if (profitAccounts != null && profitAccounts.size() > 0) {
				createCommonCostRecord(mapEntry.getValue(), billId, costRecordMap, profitAccounts, costAccountCache,
						costRecordSet, cosRecIdGen,Collections.emptyMap());
			}

		} // 利润中心核算对象的拆分
	}

	/**
	 * Builds one record per calc bill and cost account and adds them to costRecordMap only if
	 * nothing failed for this bill. Calc bills are ordered with out bills first for numbering; the
	 * comparator only looks at its first argument. Excluded entries are removed, and a record left
	 * without entries is dropped. A missing period error is gathered over all accounts into one
	 * message, while any other error stops the bill at once.
	 */
	private void createCommonCostRecord(List<DynamicObject> calBillList, Long billId,
			Map<Long, Set<DynamicObject>> costRecordMap, Set<DynamicObject> costAccounts,
			Map<Long, CostAccountCache> costAccountCache, Set<DynamicObject> costRecordSet,
			IDGenerator cosRecIdGen, Map<Long, Set<Long>> noGenAcctIdBillEntryIdsMap) {

		Long currtime = System.currentTimeMillis();
		DynamicObject calBill = null;
		int listSize = calBillList.size();
		boolean isSingle = listSize == 1;
		// 出库核算单排在入库核算单之前，用于生成核算成本记录号
		if (listSize > 1) {
			Collections.sort(calBillList, new Comparator<DynamicObject>() {
				@Override
				public int compare(DynamicObject o1, DynamicObject o2) {
					if ("cal_outcalbill".equals(o1.getDataEntityType().getName())) {
						return -1;
					} else if ("cal_incalbill".equals(o1.getDataEntityType().getName())) {
						return 1;
					} else {
						return 0;
					}
				}

			});

		}
		boolean isErr = false;
		StringBuilder noPeriodAcctBuilder = new StringBuilder();
		Long noPeriodCalOrgId = null;
		currtime = System.currentTimeMillis();
		for (int i = 0; i < listSize; i++) {
			calBill = calBillList.get(i);
			// Every account of one calc bill gets the same number; with an out bill "OB" and an in
			// bill "IB" the records are "OB-1" and "IB-2".
			String calNo = calBill.getString("billNo");
			for (DynamicObject costAccount : costAccounts) {
				IBillNoGenerator generator = new CostRecordNoGenerator(calNo, isSingle, i + 1);
				Set<String> exFieldSet = exFieldMap.get(calBill.getLong("id"));
				try {
					CostRecordBuilder builder = new CostRecordBuilder(calBill, costAccount, exFieldSet,
							costAccountCache);
					DynamicObject record = builder.createCostRecord(generator, costAccountCache);
					record.set("id", cosRecIdGen.getId());
					//不满足同步单独成本账簿的特殊处理
					Long costAcctId = costAccount.getLong("id");
					Set<Long> noGenEntryIds = noGenAcctIdBillEntryIdsMap.get(costAcctId);
					if (noGenEntryIds != null && !noGenEntryIds.isEmpty()) {
						DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
						Iterator<DynamicObject> entryIter = entries.iterator();
						while(entryIter.hasNext()){
							DynamicObject entry = entryIter.next();
							long bizBillEntryId = entry.getLong("bizbillentryid");
							if(bizBillEntryId != 0L && noGenEntryIds.contains(bizBillEntryId)){
								entryIter.remove();
							}
						}
						if(entries.isEmpty()){
							continue;
						}
					}
					costRecordSet.add(record);
					// Success skips the break below and goes on to the next cost account.
					continue;
				} catch (KDBizException e) {

					logger.info("createCommonCostRecord-异常", e);
					String errMsg = e.getMessage();
					String periodSettingKeyword = ResManager.loadKDString("核算期间设置", "CreateCostRecordProcess_0", "fi-cal-business");
					// Errors containing the period setting text are collected with the account's
					// "number（name）" and the first such account's calc org; the loop keeps going
					// so the message names every account without a current period.
					if (errMsg != null && errMsg.contains(periodSettingKeyword)) {
						String acctDesc = costAccount.getString("number") + "（"
								+ costAccount.getString("name") + "）";
						if (noPeriodAcctBuilder.length() > 0) {
							noPeriodAcctBuilder.append("；");
						}
						noPeriodAcctBuilder.append(acctDesc);
						if (noPeriodCalOrgId == null) {
							noPeriodCalOrgId = costAccount.getLong("calorg");
						}
						isErr = true;
						continue;
					}
					// Other business errors get type "3" and unexpected exceptions type "4"; both
					// then reach the break and stop the remaining accounts of this calc bill.
					errMap.put(billId, new SynBillErrInfo("3",errMsg));
					isErr = true;
				} catch (Exception e) {
					logger.error("createCommonCostRecord-异常", e);
					errMap.put(billId, new SynBillErrInfo("4",e.getMessage()));
					isErr = true;
				}
				break;
			}
			// Only a non-period error stops the remaining calc bills; with period errors they are
			// still built so their accounts are listed too.
			if (isErr && noPeriodAcctBuilder.length() == 0) {
				break;
			}
		}

		// The combined period message replaces any earlier error for this bill in errMap and links
		// to the period settings of the first failing account's org.
		if (noPeriodAcctBuilder.length() > 0) {
			String msg = String.format(ResManager.loadKDString("成本账簿未设置当前期间，导致核算成本记录生成失败。请到“存货核算>初始化>初始化设置>核算期间设置”菜单下进行设置成本账簿的当前期间并结束初始化后再重新执行同步。相关账簿：“%1$s”",
					"CostRecordBuilder_4", "fi-cal-business"), noPeriodAcctBuilder.toString());
			LogLinkInfo bizLinkInfo = new LogLinkInfo("cal_sysctrlentity", "cal", "list", "{\"org\":"+noPeriodCalOrgId+"}");
			errMap.put(billId, new SynBillErrInfo("3", msg, bizLinkInfo));
		}

		logger.info("createCommonCostRecord-成本账簿:构造成本记录：" + (currtime - System.currentTimeMillis()));
		currtime = System.currentTimeMillis();

		if (!isErr) {
			// 任一核算单或成本账簿出错时，该业务单据的核算成本记录都不生成
			Set<DynamicObject> set = costRecordMap.get(billId);
			if (set == null) {
				set = new HashSet<DynamicObject>(16);
				costRecordMap.put(billId, set);
			}
			set.addAll(costRecordSet);
		}
	}

}
