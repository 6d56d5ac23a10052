/*
 * Checks that, within each completed bill cost group, the cost carried by the issuing entries
 * (type 0) matches the cost carried by the receiving entries (type 1), and reports every group
 * where they differ. collectExceptionObj first fills enableCalByEleCAIds, then loads group records
 * from the business group builder or from cal_account_grouprecord, depending on the group model.
 * Next, getCostRecordDS gathers cost record, cost adjustment and standard cost difference rows for
 * the entries those groups reference. handleResult joins the two sides, and each mismatch becomes
 * an ExceptionObj carrying the group's entry IDs. The book date filters built in getCostRecordDS
 * stay on the instance so the getters can return them afterwards.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.DiffJsonEntryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 *  组内同步校验插件
 */
public class GroupBillCostDataCheck extends AbstractDataCheckPlugin {

	/**
	 * Columns read from cal_costrecord_subentity. Because sub-element fields from
	 * subentrycostelement are selected, a cost record entry can yield one row per cost
	 * sub-element. The aliases and their order must match ADJUSTSTDDIFF_COMMON_SELECT_FIELDS, or
	 * the union in getCostRecordDS would not line up.
	 */
	public static final String COSTRECORD_SELECT_FIELDS ="billno,costaccount,"
            +	"costaccount.number as costaccountnum,"
            +	"localcurrency.amtprecision as amtprecision,"
            +	"entry.id as entryid,"
            +	"entry.material.number as matnum,"
            +	"entry.materialcost as materialcost,"
            +	"entry.fee as fee,"
            +	"entry.processcost as processcost,"
            +	"entry.manufacturecost as manufacturecost,"
            +	"entry.resource as resource, "
            +	"entry.actualcost as actualcost,"
            +	"entry.subentrycostelement.costsubelement.name as costsubelementname,"
            +	"entry.subentrycostelement.costsubelement as costsubelement,"
            +	"entry.subentrycostelement.sub_actualcost as sub_actualcost,"
            +   "period";

	/**
	 * IDs of cost accounts whose calculation policy has calbycostelement set, rebuilt by
	 * initCostAccountIds on every collectExceptionObj(param) call. handleResult uses it to choose
	 * between sub-element comparison and cost-column comparison, so it must be filled before
	 * handleResult runs.
	 */
	private Set<Long> enableCalByEleCAIds;
	
	private static final int SPLIT_SIZE = 500000;

	/**
	 * Adjustment bill columns, aliased to the cost record names. adjustamt serves as both
	 * materialcost and actualcost, and the literal 0 columns stand in for the cost columns an
	 * adjustment bill does not carry, so the rows can be unioned with cost records.
	 */
	public static final String ADJUST_SELECT_FIELDS = "entryentity.invbillnum as billno,costaccount,costaccount.number as costaccountnum,"
	+"currency.amtprecision as amtprecision,entryentity.invbillentryid as entryid,"
	+"entryentity.material.number as matnum,entryentity.adjustamt as materialcost,"
	+ "0 as fee,0 as processcost,0 as manufacturecost,0 as resource, entryentity.adjustamt as actualcost,"
	+ "entryentity.subentryentity.costsubelement.name as costsubelementname,"
	+ "entryentity.subentryentity.costsubelement as costsubelement,"
	+ "entryentity.subentryentity.sub_adjustamt as sub_adjustamt,"
	+ "period";

	
	// 差异单在cal_stdcostdiffbill表，其字段名叫entryentity.subentryentity，和cal_costadjust_subentity不同
	public static final String STDDIFF_SELECT_FIELDS = "entryentity.invbillnum as billno,costaccount as costaccount,"
			+"costaccount.number as costaccountnum,"
			+"currency.amtprecision as amtprecision,entryentity.invbillentryid as entryid,"
			+"entryentity.material.number as matnum,entryentity.adjustamt as materialcost,"
			+ "0 as fee,0 as processcost,0 as manufacturecost,0 as resource, entryentity.adjustamt as actualcost,"
			+ "entryentity.subentryentity.costsubelement as costsubelement,"
			+ "entryentity.subentryentity.sub_adjustamt as sub_adjustamt,"
			+ "period as period";
	
	/**
	 * Common projection applied to adjustment and difference bill rows. It renames sub_adjustamt
	 * to sub_actualcost and keeps the column order of COSTRECORD_SELECT_FIELDS, which the DataSet
	 * union in getCostRecordDS relies on.
	 */
	public static final String ADJUSTSTDDIFF_COMMON_SELECT_FIELDS = "billno,costaccount,costaccountnum,"
			+"amtprecision,entryid,"
			+"matnum,materialcost,"
			+ "fee,processcost,manufacturecost,resource,actualcost,"
			+ "costsubelementname,"
			+ "costsubelement,"
			+ "sub_adjustamt as sub_actualcost,"
			+ "period";

	
	
    /**
     * Lower book date bound from the last getCostRecordDS call. It stays null when any group
     * record had no book date or none had one.
     */
    private QFilter minBookDateFilter = null;
    /**
     * Upper book date bound from the last getCostRecordDS call. It is set whenever at least one
     * group record had a book date.
     */
    private QFilter maxBookDateFilter = null;
    
	public GroupBillCostDataCheck() {
	}

	/**
	 * Runs the check for one parameter set. The group record DataSet is copied before being passed
	 * to getCostRecordDS, so that method can iterate the copy while handleResult still joins the
	 * original.
	 */
	@Override
	public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
		// Must run before handleResult, which reads enableCalByEleCAIds.
		initCostAccountIds(param);
		DataSet acGroupRecDS = null;
		if (AcctGroupModelHelper.isBizGroupModel()) {
			acGroupRecDS = getAccGroupRecDSByBiz(param);
		} else {
			acGroupRecDS = getAccGroupRecDS(param);
		}
		// getCostRecordDS iterates its argument to collect entry IDs and book dates. Passing the
		// original would leave nothing for the join in handleResult.
		DataSet costRecordDS = getCostRecordDS(acGroupRecDS.copy(), param);
		List<ExceptionObj> result = handleResult(acGroupRecDS, costRecordDS);
		return result;
	}

	/**
	 * 根据业务组来构建业务成本组记录.
	 * <br>未指定成本账簿时，载入所选核算组织下已启用的成本账簿；再按成本账簿+物料获取对应的业务成本组记录。
	 * <br>只取已完成的记录，并排除核销分组设置下的记录。
	 */
	private DataSet getAccGroupRecDSByBiz(DataCheckParam param) {
	    Set<Long> costAccounts = param.getCostAccount();
	    Set<Long> calorgs = param.getCalorg();
	    Set<Long> materials = param.getMaterial();
	    if (costAccounts == null || costAccounts.isEmpty()) {
	        costAccounts = new HashSet<>(4);
	        if (calorgs != null && !calorgs.isEmpty()) {
	            QFilter filter = new QFilter("calorg","in",calorgs);
	            filter.and("enable","=","1");
	            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_bd_costaccount","id",filter.toArray(),null)) {
	                for (Row row : ds) {
	                    costAccounts.add(row.getLong("id"));
	                }
	            }
	        }
	    }
	    // Stays null when no material was chosen. Every cost account is then mapped to null
	    // instead of to a material set.
	    Set<Object> materialObjs = null;
	    if (materials != null && !materials.isEmpty()) {
            materialObjs = new HashSet<>(16);
	        for (Long material : materials) {
                materialObjs.add(material);
            }
        }

	    Map<Long, Set<Object>> costAccount2MaterialidMap = new HashMap<>(4);
	    for (Long costAccount : costAccounts) {
	        costAccount2MaterialidMap.put(costAccount, materialObjs);
        }
	    // needAfterGroup is passed as false to the builder. The result holds the group records for
	    // every cost account key in the map.
	    DataSet acGroupRecDS = new BizGroupRecordBuilder(Collections.singletonMap("needAfterGroup", false)).getAllGroupRecordDataSetByCostAccount(costAccount2MaterialidMap);
	    // 核销分组设置下的记录不参与校验
	    Set<String> wfGroupSettingids = new HashSet<>(4);
	    // All write-off group settings are loaded without a filter, so their groups are excluded
	    // regardless of cost account.
	    try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_writeoffgroupsetting","id",null,null)) {
	        for (Row row : ds) {
                wfGroupSettingids.add(row.getString("id"));
            }
        }

	    // When there are no write-off settings, "0" keeps the not-in clause well-formed. The
	    // renames to id and receid give this branch the same column names as getAccGroupRecDS,
	    // which handleResult and getCostRecordDS expect.
	    acGroupRecDS = acGroupRecDS.where("iscompleted = true and groupsetting not in (" + (wfGroupSettingids.isEmpty() ? "0" : String.join(",",wfGroupSettingids)) + ")")
	        .select("groupid as id," +
	                "costcolumn," +
	                "costfields," +
	                "type," +
	                "costrecordentryid as receid," +
	                "bookdate");
	    return acGroupRecDS;
    }

	/**
	 * Builds the group record DataSet from cal_account_grouprecord. IDs matching getACFilter are
	 * queried first, then re-read in batches with their entries flattened, so each row is one
	 * group entry with its type, cost record entry ID (receid) and book date.
	 */
	private DataSet getAccGroupRecDS(DataCheckParam param) {
		DataSet acIdDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord", "id",
				getACFilter(param), null);

		List<OrmInput> inputs = new ArrayList<>(16);
		// Batch size for each id-in filter. A batch is flushed only when the next ID arrives and
		// the set already holds this many. For example, 1,000,000 IDs give one flushed input of
		// 500,000 and a final input of 500,000.
		int splitSize = 500000;

		// 分批构造 in 条件，避免单次 in 的数据过多
		Set<Long> tempIdSet = new HashSet<>(splitSize);
		for (Row row : acIdDS) {
		    String selectFields = "id,costcolumn,costfields,"
		            + "entryentity.type as type,"
		            + "entryentity.costrecordentryid as receid,"
		            + "entryentity.bookdate as bookdate";
		    
				if (tempIdSet.size() >= splitSize) {
				    // Each flushed batch becomes its own OrmInput, and a fresh set starts for the
				    // next IDs.
				    RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord", selectFields);
					QFilter acFilter = new QFilter("id", "in", tempIdSet);
					OrmInput input = new OrmInput(this.getClass().getName(), "cal_account_grouprecord", selectFields,
							acFilter.toArray(),rowMeta);
					inputs.add(input);
					tempIdSet = new HashSet<>(splitSize);
				}
				tempIdSet.add(row.getLong("id"));
		}
	    RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord", "id,costcolumn,costfields,"
                + "entryentity.type as type,"
                + "entryentity.costrecordentryid as receid,"
                + "entryentity.bookdate as bookdate");
		// The remaining IDs always form one last input, even when there are none. Algo then reads
		// all inputs as a single DataSet.
		QFilter acFilter = new QFilter("id", "in", tempIdSet);
		OrmInput input = new OrmInput(this.getClass().getName(), "cal_account_grouprecord",
                "id,costcolumn,costfields,"
		        + "entryentity.type as type,"
		        + "entryentity.costrecordentryid as receid,"
		        + "entryentity.bookdate as bookdate"
		        , acFilter.toArray(),rowMeta);
		inputs.add(input);
		Algo algo = Algo.create(this.getClass().getName());
		return algo.createDataSet(inputs.toArray(new OrmInput[inputs.size()]));

	}

	/**
	 * Finds the cost accounts that calculate by cost element, narrowed by the selected cost
	 * accounts and calculation orgs when given. With neither given, every such cost account is
	 * collected.
	 */
	private void initCostAccountIds(DataCheckParam param) {
		this.enableCalByEleCAIds = new HashSet<>();
		QFilter filter = new QFilter("calpolicy.calbycostelement", "=", true);
		Set<Long> costAccountIds = param.getCostAccount();
		Set<Long> calorgIds = param.getCalorg();
		if (costAccountIds != null && !costAccountIds.isEmpty()) {
			filter.and("id", "in", costAccountIds);
		}
		if (calorgIds != null && !calorgIds.isEmpty()) {
			filter.and("calorg", "in", calorgIds);
		}
		// Reads only IDs, and try-with-resources closes the DataSet after the loop.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id",
				filter.toArray(), null)) {
			for (Row row : ds) {
				enableCalByEleCAIds.add(row.getLong("id"));
			}
		}
	}

	/**
	 * 逐个参数收集异常信息，并按异常描述去重后返回
	 */
	@Override
	public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
		List<ExceptionObj> finalExceptionList = new ArrayList<>(16);
		for (DataCheckParam param : paramList) {
			List<ExceptionObj> exceptionObjList = new ArrayList<>(16);
			List<ExceptionObj> exceptionObj = this.collectExceptionObj(param);
			if (exceptionObj != null && !exceptionObj.isEmpty()) {
				exceptionObjList.addAll(exceptionObj);
			}
			// The description set is rebuilt for each parameter. Duplicates are dropped only
			// within one parameter's results: an identical description from two parameters is kept
			// twice, and the first occurrence wins.
			Set<String> descSet = new HashSet<>(16);
			for (ExceptionObj obj : exceptionObjList) {
				String desc = obj.getDescription();
				if (descSet.contains(desc)) {
					continue;
				}
				descSet.add(desc);
				finalExceptionList.add(obj);
			}
		}
		return finalExceptionList;
	}

	// 对比源单与目标单的成本，生成异常信息
	private List<ExceptionObj> handleResult(DataSet acGroupRecDS, DataSet costRecordDS) {
		// Removes identical rows that would otherwise be counted twice in the sums below.
		costRecordDS = costRecordDS.distinct();// 去重
		// Inner join, so group entries without a matching cost row, and cost rows outside any
		// group, are dropped.
		DataSet innerDS = acGroupRecDS.join(costRecordDS, JoinType.INNER).on("receid", "entryid").select(
				new String[] { "id", "type", "costcolumn", "costfields" },new String[] { "entryid", "billno", "costaccount", "costaccountnum", 
				"amtprecision","matnum", "costsubelement", "costsubelementname","materialcost", "fee", "processcost",
				"manufacturecost", "resource", "actualcost", "sub_actualcost", "period" }).finish();
		
		// 发出单
		DataSet srcDS = innerDS.copy().where("type = '0'")
				.groupBy(new String[] { "id", "costsubelement" ,"costsubelementname", "costcolumn", "costfields"}).
				maxP("entryid", "billno").maxP("entryid", "amtprecision").maxP("entryid", "matnum").maxP("entryid", "costaccount").maxP("entryid", "costaccountnum")
				.sum("materialcost").
				
				sum("fee").
				sum("processcost").
				sum("manufacturecost").
				sum("resource").sum("actualcost").
				sum("sub_actualcost").
				groupConcat("entryid","srcentryids", ","). // 将源单分录ID拼接起来，方便后面使用
				finish().select("id as srcid,costsubelement,costsubelementname,costcolumn,costfields,costaccount,costaccountnum,"
                        +"billno as srcbillno,amtprecision,matnum as srcmatnum,"
                        +"materialcost as srcmaterialcost,fee as srcfee,"
                        +"processcost as srcprocesscost,manufacturecost as srcmanufacturecost,resource as srcresource,actualcost as srcactualcost,"
                        +"sub_actualcost as srcsub_actualcost,srcentryids");
						
		// 入库单
		DataSet destDS = innerDS.where("type = '1'")
				.groupBy(new String[] { "id", "costsubelement","costsubelementname", "costcolumn", "costfields"})
				.maxP("entryid", "billno")
				.maxP("entryid", "matnum")
				.sum("materialcost").sum("fee").sum("processcost").sum("manufacturecost")
				.sum("resource").sum("actualcost").sum("sub_actualcost").max("period","destperiod")
				.maxP("period", "costaccount", "destcostaccount")//取最大期间对应的成本账簿
				.groupConcat("entryid","destentryids", "," ) // 将目标单分录ID拼接起来
				.finish()
				.select("id as destid,costsubelement,costsubelementname,billno as destbillno,matnum as destmatnum,"
                        +"materialcost as destmaterialcost,fee as destfee,processcost as destprocesscost,"
                        +"manufacturecost as destmanufacturecost,resource as destresource,actualcost as destactualcost,"
                        +"sub_actualcost as destsub_actualcost,destperiod,destcostaccount,destentryids");
		
		// Pairs source and target totals by group ID and sub-element. The where clause keeps a row
		// when any column differs and the two values are not exact opposites. For example, source
		// 100 and target -100 sum to 0 and pass, while 100 against 90 is kept.
		DataSet resDS = srcDS.join(destDS, JoinType.INNER).on("srcid", "destid").on("costsubelement", "costsubelement")
				.on("costsubelementname", "costsubelementname")
				.select(new String[] { "srcid","costaccount","costaccountnum","costsubelement","costsubelementname",
                        "costcolumn", "costfields","srcbillno", "amtprecision", "srcmatnum", "srcmaterialcost", 
                        "srcfee", "srcprocesscost","srcmanufacturecost","srcresource","srcactualcost","srcsub_actualcost","srcentryids" },
						new String[] { "destbillno", "destmatnum", "destmaterialcost",  "destfee",
								"destprocesscost","destmanufacturecost","destresource","destactualcost","destsub_actualcost","destperiod","destcostaccount","destentryids" })
				.finish().where("(srcmaterialcost<>destmaterialcost and srcmaterialcost+destmaterialcost<>0) " +
						"or (srcfee<>destfee and srcfee+destfee<>0) " +
						"or (srcprocesscost<>destprocesscost and srcprocesscost+destprocesscost<>0) " +
						"or (srcmanufacturecost<>destmanufacturecost and srcmanufacturecost+destmanufacturecost<>0) " +
						"or (srcresource<>destresource and srcresource+destresource<>0) " +
						"or (srcactualcost<>destactualcost and srcactualcost+destactualcost<>0)"+
						"or (srcsub_actualcost<>destsub_actualcost and srcsub_actualcost+destsub_actualcost<>0)");

		List<ExceptionObj> result = new ArrayList<>(16);
		// %7$s is the cost account number, which is passed last to String.format below.
		String msg = ResManager.loadKDString("成本账簿“%7$s”，源单“%1$s”源物料“%2$s”源单成本“%3$s”与目标单“%4$s”目标物料“%5$s”目标成本“%6$s”不一致，请检查出库核算报告。", "GroupBillCostDataCheck_2", "fi-cal-business",
						new Object[0]);
		
		// %9$s is the cost account number. Each sub-element message lists the names of all
		// mismatched sub-elements and their summed costs for one group.
		String msg2 = ResManager.loadKDString("成本账簿“%9$s”，源单“%1$s”源物料“%2$s”源单“%3$s”子要素成本“%4$s”与目标单“%5$s”目标物料“%6$s”目标单“%7$s”子要素成本“%8$s”不一致，请检查出库核算报告。", "GroupBillCostDataCheck_3", "fi-cal-business",
		        new Object[0]);
		
		
		// The maps below are keyed by group ID (srcid) and collect sub-element mismatches across
		// rows. Text fields hold the last row's value, costs are added up, and sub-element names
		// are gathered as sets.
		Map<Object,String> srcCostaccountMap = new HashMap<>(16);
		Map<Object,String> srcBillnoMap = new HashMap<>(16);
		Map<Object,String> srcMaterialMap = new HashMap<>(16);
		Map<Object,Set<String>> srcElementMap = new HashMap<>(16);
		Map<Object,BigDecimal> srcCostMap = new HashMap<>(16);
		
		Map<Object,String> destBillnoMap = new HashMap<>(16);
		Map<Object,String> destMaterialMap = new HashMap<>(16);
		Map<Object,Set<String>> destElementMap = new HashMap<>(16);
		Map<Object,BigDecimal> destCostMap = new HashMap<>(16);
		Map<Object,Integer> amtprecisionMap = new HashMap<>(16);
		
		//缓存目标成本账簿对应的当前期间，避免重复查询
		Map<Long,Long> costAcctIdCurPeriodIdMap = new HashMap<>(16);
		// hasGroupIds is shared by both loops, so only the first exception raised for a group gets
		// its entry IDs attached. The cost-column loop runs first and claims groups before the
		// sub-element loop.
		Map<Object, Map<String,String>> groupIdTypeEntIdStrMap = new HashMap<>(16);
        Set<Object> hasGroupIds = new HashSet<>(16);
        Map<Object, String> groupIdGroupFieldsMap = new HashMap<>(16);
        for (Row row : resDS) {
            //目标期间晚于目标成本账簿当前期间的不做校验
            Long destCostAccountId = row.getLong("destcostaccount");
            Long destPeriodId = row.getLong("destperiod");
            long curPeriodId = getCurPeriodIdByCache(costAcctIdCurPeriodIdMap, destCostAccountId);
            // A current period of 0 means none was found, and the row is then checked anyway.
            if (curPeriodId != 0 && destPeriodId > curPeriodId) {
                continue;
            }
            Long costAccountId = row.getLong("costaccount");
            String costaccountnum = row.getString("costaccountnum");
            // String.replace matches the literal text " +", not a pattern. Only that exact
            // two-character sequence is removed before the split below.
            String costFields = row.getString("costfields").replace(" +", "");
            String costcolumns = row.getString("costcolumn");
            // 按成本子要素核算的成本账簿，按子要素进行校验
            if (enableCalByEleCAIds.contains(costAccountId)) {
                // Only sub-elements whose ID appears in the group's comma-separated cost fields
                // are compared. Rows for other sub-elements are skipped by the continue below.
                List<String> costSubElements = Arrays.asList(costFields.split(","));
                Long costsubelement = row.getLong("costsubelement");
                String costsubelementname = row.getString("costsubelementname");
                BigDecimal srcsub_actualcost = row.getBigDecimal("srcsub_actualcost");
                BigDecimal destsub_actualcost = row.getBigDecimal("destsub_actualcost");
                // Same rule as the DataSet filter: the values must differ and must not be exact
                // opposites.
                if (srcsub_actualcost.compareTo(destsub_actualcost) != 0 &&
                        srcsub_actualcost.add(destsub_actualcost).compareTo(BigDecimal.ZERO) != 0
                    && costSubElements.contains(costsubelement.toString())) {
                    Object id = row.get("srcid");
                    srcBillnoMap.put(id, row.getString("srcbillno"));
                    srcMaterialMap.put(id, row.getString("srcmatnum"));
                    Set<String> srcSet = srcElementMap.computeIfAbsent(id, k -> new HashSet<>(16));
                    srcSet.add(costsubelementname);
                    BigDecimal srcSumCost = srcCostMap.get(id);
                    if (srcSumCost == null) {
                        srcSumCost = BigDecimal.ZERO;
                    }
                    srcSumCost = srcSumCost.add(srcsub_actualcost);
                    srcCostMap.put(id, srcSumCost);
                    
                    destBillnoMap.put(id, row.getString("destbillno"));
                    destMaterialMap.put(id, row.getString("destmatnum"));
                    Set<String> destSet = destElementMap.computeIfAbsent(id, k -> new HashSet<>(16));
                    destSet.add(costsubelementname);
                    BigDecimal destSumCost = destCostMap.get(id);
                    if (destSumCost == null) {
                        destSumCost = BigDecimal.ZERO;
                    }
                    destSumCost = destSumCost.add(destsub_actualcost);
                    destCostMap.put(id, destSumCost);
                    
                    // Group-level data is overwritten on each mismatched row of the same group.
                    // Later rows win, but they share the group ID and cost fields.
                    int amtprecision = row.getInteger("amtprecision");
                    amtprecisionMap.put(id, amtprecision);
                    srcCostaccountMap.put(id, costaccountnum);
                    Map<String, String> typeEntIdStrMap = groupIdTypeEntIdStrMap.computeIfAbsent(id, k -> new HashMap<>(16));
                    typeEntIdStrMap.put("0", row.getString("srcentryids"));
                    typeEntIdStrMap.put("1", row.getString("destentryids"));
                    groupIdGroupFieldsMap.put(id, costFields);
                }
                // Cost-element accounts never reach the cost-column comparison, even when no
                // sub-element mismatched.
                continue;
            }
            
            
            // 按成本列汇总源单与目标单不一致的金额，相等就跳过
            BigDecimal srcSumCost = BigDecimal.ZERO;
            BigDecimal destSumCost = BigDecimal.ZERO;
            // Each name in costcolumn must match an alias suffix, such as materialcost for
            // srcmaterialcost and destmaterialcost. Only differing, non-opposite columns are
            // summed. For costcolumn "materialcost,fee" with source 100/20 and target 90/30, both
            // columns differ, the totals are 120 and 120, and the group is skipped.
            for (String costcolumn : costcolumns.split(",")) {
                costcolumn = costcolumn.trim();
                if (StringUtils.isEmpty(costcolumn)) {
                    continue;
                }
                BigDecimal srcCost = row.getBigDecimal("src" + costcolumn);
                BigDecimal destCost = row.getBigDecimal("dest" + costcolumn);
                if (srcCost.compareTo(destCost) != 0 &&
                        srcCost.add(destCost).compareTo(BigDecimal.ZERO) != 0) {
                    srcSumCost = srcSumCost.add(srcCost);
                    destSumCost = destSumCost.add(destCost);
                }
            }
            if (srcSumCost.compareTo(destSumCost) == 0) {
                continue;
            }
            // Both totals are rounded HALF_UP to the currency's amount precision only for display.
            // The comparison above uses the unrounded sums.
            int amtprecision = row.getInteger("amtprecision");
            ExceptionObj exceptionObj = new ExceptionObj(0L,"cal_costrecord_subentity");
            String errmsg = String.format(msg, row.getString("srcbillno"),
                    row.getString("srcmatnum"),
                    srcSumCost.setScale(amtprecision, RoundingMode.HALF_UP).toPlainString(),
                    row.getString("destbillno"),
                    row.getString("destmatnum"),
                    destSumCost.setScale(amtprecision, RoundingMode.HALF_UP).toPlainString(),costaccountnum);
            exceptionObj.setDescription(errmsg);
            Object groupId = row.get("srcid");
            String srcEntIdStr = row.getString("srcentryids");
            String tgtEntIdStr = row.getString("destentryids");
            // For the cost-column path, the group's costcolumn string is stored as its group
            // fields.
            collectGroupInfo(hasGroupIds, groupId, srcEntIdStr, tgtEntIdStr, exceptionObj, costcolumns);
            result.add(exceptionObj);
        }
        // Emits one exception per group with sub-element mismatches. The summed costs and joined
        // names come from the maps filled in the loop above, and the cost fields are stored as the
        // group fields.
        for (Map.Entry<Object, String> entry : srcBillnoMap.entrySet()) {
            Object id = entry.getKey();
            String srcbillno = entry.getValue();
            int amtprecision = amtprecisionMap.get(id);
            ExceptionObj exceptionObj = new ExceptionObj(0L,"cal_costrecord_subentity");
            String errmsg = String.format(msg2, srcbillno,
                    srcMaterialMap.get(id),
                    String.join(",", srcElementMap.get(id)),
                    srcCostMap.get(id).setScale(amtprecision, RoundingMode.HALF_UP).toPlainString(),
                    destBillnoMap.get(id),
                    destMaterialMap.get(id),
                    String.join(",", destElementMap.get(id)),
                    destCostMap.get(id).setScale(amtprecision, RoundingMode.HALF_UP).toPlainString(),
                    srcCostaccountMap.get(id));
            exceptionObj.setDescription(errmsg);
            Map<String, String> typeEntIdStr = groupIdTypeEntIdStrMap.get(id);
            String srcEntIdStr = typeEntIdStr.get("0");
            String tgtEntIdStr = typeEntIdStr.get("1");
            String groupEleStr = groupIdGroupFieldsMap.get(id);
            collectGroupInfo(hasGroupIds, id, srcEntIdStr, tgtEntIdStr, exceptionObj, groupEleStr);
            
            result.add(exceptionObj);
        }
        return result;
	}

    /**
     * Attaches the group's source and target entry IDs to the exception, under key "0" for the
     * source and "1" for the target, and records the group's cost columns. A group already in
     * hasGroupIds is left untouched, so later exceptions for it carry no group info.
     */
    private void collectGroupInfo(Set<Object> hasGroupIds, Object groupId, String srcEntIdStr, String tgtEntIdStr,
                                  ExceptionObj exceptionObj, String costColumns) {
        if (hasGroupIds.contains(groupId)) {
            return;
        }
        hasGroupIds.add(groupId);
        Map<Object, Map<String, Set<Long>>> groupIdTypeEntIdsMap = new HashMap<>(16);
        Map<String, Set<Long>> typeEntIdsMap = groupIdTypeEntIdsMap.computeIfAbsent(groupId, k -> new HashMap<>(16));
        Set<Long> srcEntIds = typeEntIdsMap.computeIfAbsent("0", k -> new HashSet<>(16));
        // The entry ID strings come from groupConcat with a comma separator. Each piece is parsed
        // as a long.
        for (String entId : srcEntIdStr.split(",")) {
            srcEntIds.add(Long.valueOf(entId));
        }
        Set<Long> tgtEntIds = typeEntIdsMap.computeIfAbsent("1", k -> new HashSet<>(16));
        for (String entId : tgtEntIdStr.split(",")) {
            tgtEntIds.add(Long.valueOf(entId));
        }

        // The map has the form {groupId: {"0": sourceIds, "1": targetIds}}.
        exceptionObj.getKeyCustomInfoMap().put("groupentids", groupIdTypeEntIdsMap);

        Map<Object, String> groupIdGroupFieldsMap = new HashMap<>(16);
        groupIdGroupFieldsMap.put(groupId, costColumns);
        exceptionObj.getKeyCustomInfoMap().put("groupidgroupfields", groupIdGroupFieldsMap);
    }

    /**
     * 获取目标成本账簿对应的当前期间，取不到时为0
     */
    private long getCurPeriodIdByCache(Map<Long, Long> costAcctIdCurPeriodIdMap, Long destCostAccountId) {
        long curPeriodId = 0;
        if (destCostAccountId != null) {
            //先从缓存中取
            Long cacheCurPeriodId = costAcctIdCurPeriodIdMap.get(destCostAccountId);
            if (cacheCurPeriodId == null) {
                //放入缓存
                DynamicObject curPeriodDyc = PeriodHelper.getCurrentPeriod(destCostAccountId);
                if (curPeriodDyc != null) {
                    curPeriodId = curPeriodDyc.getLong("id");
                }
                costAcctIdCurPeriodIdMap.put(destCostAccountId,curPeriodId);
            } else {
                curPeriodId = cacheCurPeriodId;
            }
        }
        return curPeriodId;
    }

    /**
     * Collects the entry IDs and book date range of the group records. It reads every cost record,
     * cost adjustment bill and standard cost difference bill row that references those entries
     * with bill status 'C', narrowed by getRecFilter, and unions them into one DataSet with the
     * cost record column layout.
     */
    private DataSet getCostRecordDS(DataSet copy,DataCheckParam param) {
    	//参与校验的成本记录单据有限定条件过滤
		QFilter recFilter = getRecFilter(param, "cal_costrecord_subentity");
		List<Input> inputs = new ArrayList<>(16);
		List<Input> adjustInputs = new ArrayList<>(16);
		//获取所有关联的entryids for join
		Set<Long> recEntryIds = new HashSet<>(16);
		//计算业务成本组表中bookdate的最大最小值，然后借用目标数据的bookdate范围进行过滤
        Date minBookDate = null;
        Date maxBookDate = null;
        // Once any group record lacks a book date, no lower book date bound is set.
        boolean hasNullBookdate = false;//如果没有空的，那么设置为最小值
        
        //成本差异单
        List<DataSet> costdiffbillDataSets = new ArrayList<>(16);
		for (Row row : copy) {
		    Date bookDate = row.getDate("bookdate");
		    if (bookDate != null) {
		        if (minBookDate == null || bookDate.before(minBookDate)) {
		            minBookDate = bookDate;
                }
		        if (maxBookDate == null || bookDate.after(maxBookDate)) {
		            maxBookDate = bookDate;
                }
            } else {
		        hasNullBookdate = true;
            }
			recEntryIds.add(row.getLong("receid"));// 获取分录ID
			// Every 100,000 collected entry IDs flush one query per bill kind and start a new ID
			// set. The book date bounds are not known yet, so these batches carry no book date
			// filter.
			int splitSize = 100000;
			// 分批构造 in 条件，避免单次 in 的数据过多
			if (recEntryIds.size() >= splitSize) {
				QFilter filter = new QFilter("entry.id", "in", recEntryIds);
				filter.and("billstatus", "=", 'C');
				filter.and(recFilter);
				Input input = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity",
						COSTRECORD_SELECT_FIELDS,
						filter.toArray());
				inputs.add(input);
				
				QFilter adjustFilter = new QFilter("entryentity.invbillentryid", "in", recEntryIds);
				// Only adjustment bills created through the CAL_OUT_GROUP create type are read.
				adjustFilter.and("createtype", "=", CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getValue());
				adjustFilter.and("billstatus", "=", 'C');
				adjustFilter.and(getRecFilter(param, "cal_costadjust_subentity"));
				Input adjustInput = new OrmInput(this.getClass().getName(), "cal_costadjust_subentity",
						ADJUST_SELECT_FIELDS,
						adjustFilter.toArray());
				adjustInputs.add(adjustInput);

				//查询成本差异单
				QFilter stddiffFilter = new QFilter("entryentity.invbillentryid", "in", recEntryIds);
				// Only difference bills with this create type are read.
				stddiffFilter.and("createtype", "=", "WW-A5");
				stddiffFilter.and("billstatus", "=", 'C');
				stddiffFilter.and(getRecFilter(param, "cal_stdcostdiffbill"));
				// Difference bill sub-entries are read through DiffJsonEntryServiceHelper. They
				// lack a sub-element name, so one is taken from cad_subelement by a left join, and
				// it stays null when no row matches.
				DataSet costdiffbillDataSet = DiffJsonEntryServiceHelper.queryJsonSubEntryDataSet(this.getClass().getName(),
						"cal_stdcostdiffbill",
						STDDIFF_SELECT_FIELDS,
						"entryentity.subentryentity", stddiffFilter.toArray(),null);
				
				DataSet cadsubelementdataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_subelement", "id,number,name", null, null);
				costdiffbillDataSet = costdiffbillDataSet.leftJoin(cadsubelementdataset).on("costsubelement", "id").select(costdiffbillDataSet.getRowMeta().getFieldNames(), new String[]{"name as costsubelementname"}).finish();
				// Reshapes to the common layout so the union with cost record rows lines up.
				costdiffbillDataSet = costdiffbillDataSet.select(ADJUSTSTDDIFF_COMMON_SELECT_FIELDS);
				costdiffbillDataSets.add(costdiffbillDataSet);
				recEntryIds = new HashSet<>(splitSize);
			}
		}
		// 没有空的记账日期时，才按最小记账日期过滤
        minBookDateFilter = null;
        maxBookDateFilter = null;
        if (!hasNullBookdate) {
            if (minBookDate != null) {
                minBookDateFilter = new QFilter("bookdate", ">=", minBookDate);
            }
        }
        if (maxBookDate != null) {
            maxBookDateFilter = new QFilter("bookdate", "<=", maxBookDate);
        }
        
		// The final batch gets the IDs left over after the last flush, or every ID when fewer than
		// 100,000 were collected.
		QFilter filter = new QFilter("entry.id", "in", recEntryIds);
		filter.and("billstatus", "=", 'C');
		filter.and(recFilter);
		Input input = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity",
                COSTRECORD_SELECT_FIELDS,
				filter.toArray());
		inputs.add(input);
		
		QFilter adjustFilter = new QFilter("entryentity.invbillentryid", "in", recEntryIds);
		adjustFilter.and("createtype", "=", CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getValue());
		adjustFilter.and("billstatus", "=", 'C');
		adjustFilter.and(getRecFilter(param, "cal_costadjust_subentity"));
		// Only the last adjustment batch receives the lower book date bound.
		adjustFilter.and(minBookDateFilter);

		Input adjustInput = new OrmInput(this.getClass().getName(), "cal_costadjust_subentity",
                ADJUST_SELECT_FIELDS,
				adjustFilter.toArray());
		adjustInputs.add(adjustInput);
		
		//查询成本差异单
		QFilter stddiffFilter = new QFilter("entryentity.invbillentryid", "in", recEntryIds);
		stddiffFilter.and("createtype", "=", "WW-A5");
		stddiffFilter.and("billstatus", "=", 'C');
		stddiffFilter.and(getRecFilter(param, "cal_stdcostdiffbill"));
		stddiffFilter.and(minBookDateFilter);
		DataSet costdiffbillDataSet = DiffJsonEntryServiceHelper.queryJsonSubEntryDataSet(this.getClass().getName(),
				"cal_stdcostdiffbill",
				STDDIFF_SELECT_FIELDS,
				"entryentity.subentryentity", stddiffFilter.toArray(),null);
		
		DataSet cadsubelementdataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_subelement", "id,number,name", null, null);
		costdiffbillDataSet = costdiffbillDataSet.leftJoin(cadsubelementdataset).on("costsubelement", "id").select(costdiffbillDataSet.getRowMeta().getFieldNames(), new String[]{"name as costsubelementname"}).finish();
		
		costdiffbillDataSet = costdiffbillDataSet.select(ADJUSTSTDDIFF_COMMON_SELECT_FIELDS);
		costdiffbillDataSets.add(costdiffbillDataSet);

		
		// The bounds are added to recFilter only after the cost record inputs above were built.
		recFilter.and(minBookDateFilter);
		recFilter.and(maxBookDateFilter);
        DataSet ds = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[inputs.size()]));
		// The final adjustment input is always added above, so this branch always runs.
		if (!adjustInputs.isEmpty()) {
			DataSet costadjustDataSet = Algo.create(this.getClass().getName()).createDataSet(adjustInputs.toArray(new OrmInput[adjustInputs.size()]));
			costadjustDataSet = costadjustDataSet.select(ADJUSTSTDDIFF_COMMON_SELECT_FIELDS);
			ds = ds.union(costadjustDataSet);
		}
		if (!costdiffbillDataSets.isEmpty()) {
			DataSet[] costdiffbillDatas = new DataSet[costdiffbillDataSets.size()];
			for (int i=0;i<costdiffbillDataSets.size();i++) {
				costdiffbillDatas[i] = costdiffbillDataSets.get(i);
			}
			ds = ds.union(costdiffbillDatas);
		}
		return ds;
	}

	/**
	 * Builds the shared filter for one bill entity. Starting from "1=1" lets each selected
	 * dimension be added with and() whether or not an earlier one was set. Cost account and
	 * calculation org are header fields for every entity. For adjustment and difference bills the
	 * other dimensions are read from entryentity. For cost records, storage org is read from the
	 * header and the rest from entry.
	 */
	private QFilter getRecFilter(DataCheckParam param,String entity) {
		QFilter recFilter = QFilter.of("1=1");
		Set<Long> costAccountIds = param.getCostAccount();
		Set<Long> calorgIds = param.getCalorg();
		Set<Long> storageorgunitIds = param.getStorageOrgUnit();
		Set<Long> invStatusIds = param.getInvstatus();//只读选择状态后的
		Set<Long> invTypeIds = param.getInvtype();//只读选择类型后的
		Set<Long> locationIds = param.getLocation();
		Set<Long> warehouseIds = param.getWarehouse();
		Set<Long> materailIds = param.getMaterial();
		Set<Long> mversionIds = param.getMversion();
		Set<Long> projectIds = param.getProject();
		if (costAccountIds != null && !costAccountIds.isEmpty()) {
			recFilter.and("costaccount", "in", costAccountIds);
		}
		if (calorgIds != null && !calorgIds.isEmpty()) {
			recFilter.and("calorg", "in", calorgIds);
		}
		if (storageorgunitIds != null && !storageorgunitIds.isEmpty()) {
			if ("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.storageorgunit", "in", storageorgunitIds);
			} else {
				recFilter.and("storageorgunit", "in", storageorgunitIds);
			}
		}
		if (invStatusIds != null && !invStatusIds.isEmpty()) {
			if ("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.invstatus", "in", invStatusIds);
			} else {
				recFilter.and("entry.invstatus", "in", invStatusIds);
			}
		}
		if (invTypeIds != null && !invTypeIds.isEmpty()) {
			if ("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.invtype", "in", invTypeIds);
			} else {
				recFilter.and("entry.invtype", "in", invTypeIds);
			}
		}
		if (locationIds != null && !locationIds.isEmpty()) {
			if ("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.location", "in", locationIds);
			} else {
				recFilter.and("entry.location", "in", locationIds);
			}
		}
		if (warehouseIds != null && !warehouseIds.isEmpty()) {
			if ("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.warehouse", "in", warehouseIds);
			} else {
				recFilter.and("entry.warehouse", "in", warehouseIds);
			}
		}
		if (materailIds != null && !materailIds.isEmpty()) {
			if ("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.material", "in", materailIds);
			} else {
				recFilter.and("entry.material", "in", materailIds);
			}
			
		}
		if (mversionIds != null && !mversionIds.isEmpty()) {
			if ("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.mversion", "in", mversionIds);
			} else {
				recFilter.and("entry.mversion", "in", mversionIds);
			}
		}
		if (projectIds != null && !projectIds.isEmpty()) {
			if ("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity)) {
				recFilter.and("entryentity.project", "in", projectIds);
			} else {
				recFilter.and("entry.project", "in", projectIds);
			}
		}
        return recFilter;
	}

	/**
	 * Selects completed bill group records. Cost accounts and materials are matched on their
	 * entries. When both start and end dates are given, periods are limited to those the dates
	 * overlap. Otherwise they are limited to the current periods of enabled cost accounts under
	 * the chosen orgs or cost accounts.
	 */
	private QFilter[] getACFilter(DataCheckParam param) {
		QFilter filter = new QFilter("groupsettingtype", "=", "cal_billgroupsetting");// 单据分组
		filter.and("iscompleted", "=", true);
		Set<Long> costAccounts = param.getCostAccount();
		Date startDate = param.getStartDate();
		Date endDate = param.getEndDate();
		Set<Long> calOrgs = param.getCalorg();
		// Filters cal_sysctrlentity to find current periods. It stays null when neither orgs nor
		// cost accounts were chosen, and then no period limit applies.
		QFilter periodFilter = null;
		if (calOrgs != null && !calOrgs.isEmpty()) {
			periodFilter = new QFilter("org", "in", calOrgs);
		}
		if (costAccounts != null && !costAccounts.isEmpty()) {
			filter.and("entryentity.costaccount", "in", costAccounts);
			if (periodFilter == null) {
				periodFilter = new QFilter("entry.costaccount", "in", costAccounts);
			} else {
				periodFilter.and("entry.costaccount", "in", costAccounts);
			}
		}
		if (startDate != null && endDate != null) {
			Set<Long> periods = new HashSet<>(16);
			// A period is kept when it overlaps the requested range. For a range of 15 March to 10
			// April, both a March period and an April period match.
			QFilter dateFilter = new QFilter("begindate", "<=", endDate);
			dateFilter.and("enddate", ">=", startDate);
			try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id",
					dateFilter.toArray(), null)) {
				for (Row row : ds) {
					periods.add(row.getLong("id"));
				}
			}
			filter.and("entryentity.period", "in", periods);
		} else if (periodFilter != null) {
			periodFilter.and("entry.isenabled", "=", true);//已启用的成本账簿
			DynamicObjectCollection infos = QueryServiceHelper.query("cal_sysctrlentity", "entry.currentperiod",
					periodFilter.toArray());// 获取当前期间
			Set<Long> periods = new HashSet<>(16);
			for (DynamicObject info : infos) {
				periods.add(info.getLong("entry.currentperiod"));
			}
			// When no current period is found, the group records are not limited by period at all.
			if (!periods.isEmpty()) {
				filter.and("entryentity.period", "in", periods);
			}
		}
		Set<Long> materialIds = param.getMaterial();
		if (materialIds != null && !materialIds.isEmpty()) {
			filter.and("entryentity.material", "in", materialIds);
		}
		return filter.toArray();
	}
	/**
	 * Holds the bound from the most recent getCostRecordDS call; it is null when that call set
	 * none or before any call.
	 */
	public QFilter getMinBookDateFilter() {
	    return this.minBookDateFilter;
	}

	/**
	 * Returns the upper book date bound from the most recent getCostRecordDS call. It is null
	 * before any call and when no group record had a book date.
	 */
	public QFilter getMaxBookDateFilter() {
	    return this.maxBookDateFilter;
	}
}
