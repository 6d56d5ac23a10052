/*
 * Builds and submits an asynchronous fee-sharing job for one accounting organization. doFeeShare
 * calls resolveParams, which reads the caller's bill and entry ids and filter from the params map.
 * It then adds fixed conditions to that filter with getAsstQfilter, using getEntityOBj for the
 * expense form ids, and queries matching cost-record entries and their business bill ids with
 * getAsstCalBillEntryIds. It also loads the main account's valuation policy through
 * getMainCostAccounCalPolicy. Most values are packed into a new map as JSON strings, and
 * dispatchJob hands that map to the scheduler.
 */
package kd.fi.cal.business.calculate.in;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;

/**
 * 费用分摊
 * 
 *
 */
public class FeeshareVerifyHelper {

	/**
	 * 提交费用分摊作业.
	 *
	 * @param params
	 *            the params
	 * @return null
	 */
	public  Map<String,Object> doFeeShare(Map<String,Object> params) {

		// The whole map handed to the job is built here; a missing main account stops the process
		// with an exception before any job is dispatched.
		Map<String, Object> jobParams = resolveParams(params);
			dispatchJob(jobParams);
		
			// Callers always get null; the outcome of the fee sharing is only known inside the
			// dispatched task.
			return null;
	}
		
	
	/**
	 * 提交作业
	 * @param jobParams
	 */
	private void dispatchJob(Map<String, Object> jobParams) {
		JobInfo job = new JobInfo();
		// The job name carries the organization number taken from the built job parameters, so
		// jobs for different organizations can be told apart.
		String OpName=String.format(ResManager.loadKDString("费用分摊,核算组织编码：%1$s", "FeeshareVerifyHelper_2", "fi-cal-business", new Object[0]),jobParams.get("calorgnum"));
		job.setName(OpName);
		//费用结转任务定义ID
		job.setTaskDefineId("2TEE+G+UFBFB");
		//设置任务类型
		String taskType = CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, null);
		// The job type comes from a database parameter, upper-cased so it matches the JobType
		// lookup.
		JobType jobType = JobType.getJobType(taskType.toUpperCase());
		job.setJobType(jobType);
		//执行参数
		job.setParams(jobParams);
		//app
		job.setAppId("cal");
		// The job runs in the language of the current user session.
		job.setRunByLang(Lang.get());
		//异步线程
		job.setTaskClassname("kd.fi.cal.formplugin.calculate.in.FeeShareVerifyTask");
		
	    JobClient.dispatch(job);
	            
	}
	
	/**
	 * Reads the keys mainbillids, mainbillentryids, matchcondition, calorg, calorgnum,
	 * sharestandard and asstqfilter from the caller's map and returns a fresh map for the job.
	 */
	private  Map<String, Object> resolveParams(Map<String, Object> params) {
		//成本中心核算单据主表、分录ID集合
		List<Long> mainBillIds = (List<Long> )params.get("mainbillids");
		List<Long> mainBillEntryIds = (List<Long>)params.get("mainbillentryids");
		
		// Main bill ids sit at index 0 and main entry ids at index 1; this order is what gets
		// serialized into mainSetArray.
		Object[] mainSetArray = new Object[]{mainBillIds,mainBillEntryIds};
		//根据筛选条件，查询出所有满足过滤条件的分录id  ，并汇总结转成本
		QFilter AsstQFilter = getAsstQfilter(params);
		Object[] asst = getAsstCalBillEntryIds(AsstQFilter);
		
		// Only the entry id list is wrapped, so this array has one element rather than the two
		// held by mainSetArray.
		Object[] asstCalBillEntryids = new Object[]{asst[0]};//辅助成本中心核算单据分录
		// The cast holds because getAsstCalBillEntryIds builds this element with toArray(new
		// Long[0]).
		Long[] assbizbillids = (Long[]) asst[1]; //辅助成本中心核算单据分录，对应的bizbillid组
		Object matchCondition =  params.get("matchcondition");  //匹配条件

		Long calorgid = (Long) params.get("calorg") ;
		String calorgnum =(String) params.get("calorgnum");
		Date shareDate  = TimeServiceHelper.now();    //结转日期
		Object shareStandard = params.get("sharestandard");   //结转依据，实际、标准
		// Must be loaded before the job map is filled, because the exchange rate table and
		// currency ids below are read from it.
		DynamicObject calpolicy = this.getMainCostAccounCalPolicy(calorgid);  //主账簿的计价方案
		if(calpolicy == null){
			String errorMsg = String.format(ResManager.loadKDString("核算组织“%1$s”未设置主账簿。", "FeeshareVerifyHelper_3", "fi-cal-business", new Object[0]), calorgnum);
			throw new KDBizException(errorMsg);
		}
		// 按当前时间生成分摊批号
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmsss");
		// The batch number is the current time formatted as digits and parsed into a long.
		long shareNum = Long.parseLong(simpleDateFormat.format(new Date()));
		//参数传递
		Map<String, Object> jobParams = new HashMap<String, Object>(16);
		jobParams.put("mainSetArray", SerializationUtils.toJsonString(mainSetArray));
		jobParams.put("asstSetArray", SerializationUtils.toJsonString(asstCalBillEntryids));
		jobParams.put("asstbizbillids", SerializationUtils.toJsonString(assbizbillids));
		jobParams.put("matchingcondition", matchCondition);
		jobParams.put("shareNum", SerializationUtils.toJsonString(shareNum));
		// The full combined filter, including the fixed conditions, is passed on in serialized
		// form so the task can rebuild it.
		jobParams.put("asstQfilter", AsstQFilter.toSerializedString());
		jobParams.put("CALORG", SerializationUtils.toJsonString(calorgid));
		jobParams.put("exratetable", SerializationUtils.toJsonString(calpolicy.getDynamicObject("exratetable").getLong("id")));
		jobParams.put("sharestandard",shareStandard);
		// Only the day part of the current time is passed as the share date.
		String shareDateStr =  new SimpleDateFormat("yyyy-MM-dd").format(shareDate);
		jobParams.put("sharedate",shareDateStr); 
		jobParams.put("sharecurrency", SerializationUtils.toJsonString(calpolicy.getDynamicObject("currency").getLong("id"))); 
		jobParams.put("calorgnum", calorgnum);
		return jobParams;

	}
	
	/**
	 * 返回主账簿的计价方案
	 * @param orgId
	 * @return
	 */
	private DynamicObject getMainCostAccounCalPolicy(Long orgId){
		// Looks up the cost account of this organization that is flagged as the main account,
		// reading through the cache.
		DynamicObject init = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
				new QFilter[]{new QFilter("calorg","=",orgId).and("ismainaccount", "=", "1")});

		// Returns null both when no main account exists and when it has no valuation policy;
		// resolveParams treats either case as an error.
		if(init!=null && init.get("calpolicy")!=null){
			return init.getDynamicObject("calpolicy");
		}

		return null;
	}
	/**
	 * 辅助成本中心核算单据分录id
	 * 
	 * @return
	 */
	private Object[] getAsstCalBillEntryIds(QFilter asstQFilter) {
		// 主账簿、可用、C 成本记录、 未对冲、 未结转标识
		QFilter filter = new QFilter("costaccount.ismainaccount", "=", "1");
		// Besides the main account flag, the account must be enabled, the record status must be C,
		// and the record must be neither charged off nor a charge-off record.
		filter.and("costaccount.enable", "=", "1");
		filter.and("billstatus", "=", "C");
		filter.and("ischargeoffed","!=","1");
		filter.and("ischargeoff","!=","1");
		
		filter.and(asstQFilter);
		// Each result row is one cost-record entry together with the business bill id of its
		// header.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass() + "costRecordDataSet", "cal_costrecord",
				"bizbillid,entry.calentryid", filter.toArray(), null);
		// The finally block closes the data set even when reading a row throws.
		try {
			List<Long> calentryids = new ArrayList<Long>(16);
			// A set is used because several entries of one bill repeat the same bizbillid, while
			// entry ids are kept one per row.
			Set<Long> bizbillids = new HashSet<Long>(16);
			for (Row row : dataSet) {
				calentryids.add(row.getLong("entry.calentryid"));
				bizbillids.add(row.getLong("bizbillid"));
			}
			// Index 0 holds the list of entry ids and index 1 holds the distinct bill ids as
			// Long[].
			return new Object[] { calentryids, bizbillids.toArray(new Long[0]) };
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

	}
	
	/**
	 * 辅助核算的单据
	 * @param params
	 * @return
	 */
	private QFilter getAsstQfilter(Map<String, Object> params) {

		List<QFilter> filters = new ArrayList<QFilter>(16);

		// The caller's filter is combined with fixed conditions: not created by split, calbilltype
		// IN, entry not present, and the same organization.
		filters.add((QFilter) params.get("asstqfilter"));
		filters.add(new QFilter("issplitcreate", "=","0"));  //非拆分
		filters.add(new QFilter("calbilltype","=","IN"));
		filters.add(new QFilter("entry.ispresent", "=",false));
		filters.add(new QFilter("calorg","=",params.get("calorg")));
		
		// entityName=in    单据是费用类同时billtype=expensebilltype
		List<Long> expenseBillTypes = CostRecordQFilterHelper.getMatchBilltype("expensebilltype");
		// Records must match the expense bill types both by billtype id and by business entity
		// number.
		filters.add(new QFilter("billtype", "in", expenseBillTypes));
		List<String> entityObjectList = getEntityOBj(expenseBillTypes);
		filters.add(new QFilter("bizentityobject.number", "in", entityObjectList));
		// The 1 = 1 base gives the and-chain a starting filter, so each collected filter can be
		// appended in a loop.
		QFilter cacheFilter = QFilter.of("1 = 1");

		for (QFilter filter : filters) {
			cacheFilter.and(filter);
		}

		return cacheFilter;

	}
	
	/**
	 * Turns expense bill type ids into their billformid strings; returns an empty list when no
	 * bill type matches.
	 */
	private List<String> getEntityOBj(List<Long> expenseBillTypes) {
		List<String> expenseBills = new ArrayList<String>();
		DynamicObjectCollection billTypes = QueryServiceHelper.query("bos_billtype", "id,number,billformid", 
				new QFilter("id", "in", expenseBillTypes).toArray());
		for (DynamicObject dynamicObject : billTypes) {
			expenseBills.add(dynamicObject.getString("billformid"));
		}
		return expenseBills;
	}
	
}
