/*
 * Builds the query inputs and data sets that a group-account generation run reads: cost
 * adjustment, standard cost difference and cost record rows, account group records, material group
 * numbers, and the bill lists used for clearing. Every builder takes its account ids, book-date
 * range, bill numbers, bill entity set and owner ids from the shared GroupAcctGenContext, and most
 * return an ORM input or a merged Algo data set rather than loaded rows. When a bill entity is not
 * selected in the context, a builder returns an empty CollectionInput or queries only id -1, so
 * the columns stay the same. Large id sets are cut into batches of separate inputs, and date
 * ranges into slices queried together. In business-group mode, group rows come from
 * GroupAcctBizGroupRecordHelper, narrowed by the material ids that getMatIds computes once and
 * caches in this factory.
 */
package kd.fi.cal.business.groupacct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.GroupAcctDataHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.JsonEntryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

// 联动生成组织存货核算 的物料汇总等数据源文件
public class GroupAcctDataFactory {
	/**
	 * Read once when the factory is built; true switches the group record builders to
	 * GroupAcctBizGroupRecordHelper instead of querying cal_account_grouprecord directly.
	 */
	protected Boolean isBizGroup = AcctGroupModelHelper.isBizGroupModel();
	private final GroupAcctGenContext ctx;
	/**
	 * Cache for getMatIds: it stays null until a call finds both bill numbers and bill entities,
	 * and after that the same set is returned on every call.
	 */
	private Set<Long> matIds = null;
	public GroupAcctDataFactory(GroupAcctGenContext ctx) {
		this.ctx = ctx;
		
	}
	/**
	 * Returns an ORM input over cost adjustment sub-entries when that bill entity is selected,
	 * otherwise an empty input. The constant columns entity, errmsg, bizobject, bizbillnumber and
	 * needgen are added to every row, and setLogFieldType fixes their types in the row meta.
	 */
	public Input createAdjDsX() {
		 //增加了标识字段，方便后续计算
		StringBuilder  selectSbStr = new StringBuilder("id,entryentity.id as entryId,");
		selectSbStr.append("'cal_costadjustbill' as entity,'' as errmsg,'' as bizobject,'' as bizbillnumber,"); 
		selectSbStr.append("'1' as needgen,");
		String extFields = new GroupAcctBillExcludeHelper().getExcludeNeedFieldStr("cal_costadjustbill");
		selectSbStr.append(extFields);
		GroupAcctDataHelper.getAllSelectStrs(selectSbStr, "cal_costadjust_subentity");
		String selectAllFields = selectSbStr.toString();
		// The row meta is built before the entity check so the empty input on the other branch has
		// exactly the same columns as the ORM input.
		RowMeta rowMeta = ORM.create().createRowMeta("cal_costadjust_subentity", selectAllFields);
		setLogFieldType(rowMeta);
		Set<String> billEntities = ctx.getBillEntities();
		if(billEntities != null && billEntities.contains("cal_costadjustbill")) {
			QFilter adQfilter = GroupAcctDataHelper.getDataQFilter(true,ctx);
			OrmInput input = new OrmInput(this.getClass().getName(),"cal_costadjust_subentity", selectAllFields, adQfilter.toArray(),rowMeta);
			return input;
		}
		return new CollectionInput(rowMeta,new ArrayList<>(16));
	}
	
	/**
	 * Unlike the other bill builders, this one always runs a query, through JsonEntryServiceHelper
	 * with entryentity.subentryentity as the nested entry path, and returns a distributed DataSetX
	 * bound to the given job session.
	 */
	public DataSetX createDiffDsX(JobSession session) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill");
		Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
		StringBuilder  selectSbStr = new StringBuilder();
		selectSbStr.append("'cal_stdcostdiffbill' as entity,'' as errmsg,'' as bizobject,'' as bizbillnumber,id as id,");
		selectSbStr.append("'1' as needgen,custsupplier,");
		String extFields = new GroupAcctBillExcludeHelper().getExcludeNeedFieldStr("cal_stdcostdiffbill");
		selectSbStr.append(extFields);
		// Sub-entry columns are listed by hand with explicit aliases. The loop below adds only
		// header and entry fields, which is why it skips sub-entry properties.
		selectSbStr.append("entryentity.id as entryentity.id,"
				   +"entryentity.subentryentity.costelement as costelement,"
				   +"entryentity.subentryentity.costsubelement as costsubelement,"
				   +"entryentity.subentryentity.ddiff_g as ddiff_g,"
				   +"entryentity.subentryentity.ddiff_h as ddiff_h,"
				   +"entryentity.subentryentity.ddiff_k as ddiff_k,"
				   +"entryentity.subentryentity.ddiff_p as ddiff_p,"
				   +"entryentity.subentryentity.ddiff_q as ddiff_q,"
				   +"entryentity.subentryentity.ddiff_r as ddiff_r,"
				   +"entryentity.subentryentity.ddiff_m as ddiff_m,"
				   +"entryentity.subentryentity.ddiff_s as ddiff_s,"
				   +"entryentity.subentryentity.ddiff_t as ddiff_t,"
				   +"entryentity.subentryentity.ddiff_w as ddiff_w,"
				   +"entryentity.subentryentity.ddiff_x as ddiff_x,"
				   +"entryentity.subentryentity.ddiff_y as ddiff_y,"
				   +"entryentity.subentryentity.ddiff_c as ddiff_c,");
		selectSbStr.append("entryentity.subentryentity.sub_adjustamt as sub_adjustamt,");
		for (Map.Entry<String, IDataEntityProperty> fieldInfo : allFields.entrySet()) {
			String fieldKey = fieldInfo.getKey();
			IDataEntityProperty prop = fieldInfo.getValue();
			//跳过无别名字段、子分录字段及json字段
			boolean isSubEntity = prop.getParent() != null && "subentryentity".equals(prop.getParent().getName());
			boolean isJsonField = "subentryentity_json".equals(prop.getName());
			boolean isSkip = StringUtils.isEmpty(prop.getAlias()) || isSubEntity || isJsonField;
			if(isSkip){
				continue;
			}
			// Each kept field is selected by its full path and aliased to its key, and every
			// append ends with a comma.
			String fieldPath = CommonUtils.getFieldPath(entityType.getName(),fieldKey);
			selectSbStr.append(fieldPath).append(" as ").append(fieldKey).append(",");
		}
		// Drops the comma left by the last append; the string always ends in a comma here because
		// sub_adjustamt is appended with one.
		selectSbStr.deleteCharAt(selectSbStr.length()-1);
		QFilter adQfilter = GroupAcctDataHelper.getDataQFilter(true,ctx);
		Set<String> billEntities = ctx.getBillEntities();
		// When difference bills are not selected, the query still runs but is limited to id -1, so
		// the DataSetX keeps its columns.
		if(billEntities == null || !billEntities.contains("cal_stdcostdiffbill"))
			adQfilter.and("id", "=", Long.valueOf(-1L));
		DataSetX srcDataSetX = JsonEntryServiceHelper.queryDataSetX(this.getClass().getName(), session, "cal_stdcostdiffbill",
				selectSbStr.toString(), "entryentity.subentryentity", adQfilter.toArray(), null);
		RowMeta rowMeta = srcDataSetX.getRowMeta();
		setLogFieldType(rowMeta);
		return srcDataSetX;
	}

	/**
	 * Follows the same pattern as createAdjDsX for cost record sub-entries. Here the data filter
	 * is built with false, and the row also carries the business object, bill number, calculation
	 * dimension, seq, and the balance supplier and customer as internal company columns.
	 */
	public Input createCostRecDsX() {
		// 增加了标识字段，方便后续计算
		StringBuilder  selectSbStr = new StringBuilder("id,");
		selectSbStr.append("'cal_costrecord' as entity,'' as errmsg,bizentityobject as bizobject,billnumber as bizbillnumber,entry.caldimension.caldimension as caldimensionstr,");
		selectSbStr.append("'1' as needgen,entry.balancesupplier as supinternal_company,entry.balancecustomer as cusinternal_company,entry.seq as seq,");
		String extFields = new GroupAcctBillExcludeHelper().getExcludeNeedFieldStr("cal_costrecord");
		selectSbStr.append(extFields);
		GroupAcctDataHelper.getAllSelectStrs(selectSbStr, "cal_costrecord_subentity");
		String selectAllFields = selectSbStr.toString();
		RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord_subentity", selectAllFields);
		setLogFieldType(rowMeta);
		Set<String> billEntities = ctx.getBillEntities();
		if(billEntities != null && billEntities.contains("cal_costrecord")) {
			QFilter adQfilter = GroupAcctDataHelper.getDataQFilter(false,ctx);
			OrmInput input = new OrmInput(this.getClass().getName(),"cal_costrecord_subentity", selectAllFields, adQfilter.toArray(),rowMeta);
			return input;
		}
		return new CollectionInput(rowMeta,new ArrayList<>(16));
	}
	
	
	/**
	 * Wraps the main-account group data set as an Input for Algo jobs.
	 */
	public Input createMainAcctGroupDsX() {
		DataSet groupDs = getCurMainAcctGroupDs();
		return new DataSetInput(groupDs);
	}
	// 获取当前主账簿的 业务单据的 成本记录id 
	public DataSet getCurMainAcctGroupDs() {
		// Yields costrecordentryid and bizbillid per group record entry;
		// createBizBookDateDsCreateStdBill left-joins on costrecordentryid to drop cost record
		// entries already present here.
		String selectFields = "entryentity.costrecordentryid as costrecordentryid,entryentity.bizbillid as bizbillid";
		// When cost records are not selected, only id -1 is queried, so the result keeps the two
		// columns.
		if(!ctx.getBillEntities().contains("cal_costrecord")) {
			DataSet acctGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord", selectFields,
					new QFilter("id", "=", Long.valueOf(-1L)).toArray(), null);
			return acctGroupDs;
		}
		DataSet groupDs = null;
		// Business-group mode passes groupAcct false, while createGroupAcctDsNoAfter passes true.
		// matIds can be null when the context has no bill numbers or no bill entities.
		if(isBizGroup) {
			//业务分组模式：按物料过滤
			Set<Long> matIds = getMatIds();
			DataSet groupDataSet = getGroupAcctBizGroupDSNoAfter(false,matIds);
			groupDataSet = groupDataSet.select("costrecordentryid as costrecordentryid,bizbillid");
			groupDs = groupDataSet;
		}else {
			// Otherwise, entries are filtered by main account ids and by book date inside the
			// run's range. A bill number condition is added only when bill numbers are given, so
			// an empty list means no bill number filter.
			QFilter acctGroupF = new QFilter("entryentity.costaccount", "in", ctx.getMainAcctIds());
			acctGroupF.and("entryentity.bookdate", ">=", ctx.getStarDate());
			acctGroupF.and("entryentity.bookdate", "<=", ctx.getEndDate() );
			if(ctx.getBillNos().size() > 0) {
				acctGroupF.and("entryentity.billno","in",ctx.getBillNos());
			}
			DataSet acctGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord", selectFields,
					acctGroupF.toArray(), null);
			groupDs = acctGroupDs;
		}
		return groupDs;
	}
	// 获取当前组织账簿的 物料汇总 存货明细的 成本记录id 
	public DataSet createGroupAcctDsNoAfter(boolean needAllBill) {
		// Returns costrecordentryid, bizbillid and bookdate for the group account. With
		// needAllBill, the entry filter only picks the matching group records, and then every
		// entry of those records is loaded, not just the entries that matched.
		DataSet groupDs = null;
		if(isBizGroup) {
			//业务分组模式
			Set<Long> matIds = getMatIds();
			DataSet groupDataSet = getGroupAcctBizGroupDSNoAfter(true,matIds);
			groupDataSet = groupDataSet.select("costrecordentryid as costrecordentryid,bizbillid,bookdate");
			groupDs = groupDataSet;
		}else {
			QFilter acctGroupF = new QFilter("entryentity.costaccount", "=", ctx.getGroupAcctId());
			acctGroupF.and("entryentity.bookdate", ">=", ctx.getStarDate());
			acctGroupF.and("entryentity.bookdate", "<=", ctx.getEndDate() );
			if(ctx.getBillNos().size() > 0) {
				acctGroupF.and("entryentity.billno","in",ctx.getBillNos());
			}
			String selectFields = "entryentity.costrecordentryid as costrecordentryid,entryentity.bizbillid as bizbillid,entryentity.bookdate as bookdate";
			// With needAllBill only header ids are read here, and the entry columns are fetched
			// below by id.
			String groupIdOrInfoSels = needAllBill?"id" : selectFields;
			DataSet acctGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord", groupIdOrInfoSels,
					acctGroupF.toArray(), null);
			groupDs = acctGroupDs;
			if(needAllBill) {
				Set<Long> groupIds = new HashSet<>(16);
				Set<Long> seenGroupIds = new HashSet<>(16);
				RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord", selectFields);
				List<Input> inputs = new ArrayList<>(16);
				for (Row row : acctGroupDs) {
					// The query returns one row per matching entry, so header ids repeat. Ids
					// already taken into any batch are skipped.
					Long groupId = row.getLong("id");
					if(!seenGroupIds.add(groupId))
						continue;
					groupIds.add(groupId);
					// Each OrmInput gets at most 5000 ids in its in filter. For example, 12000
					// distinct ids give inputs of 5000, 5000 and 2000, and the last one is added
					// after the loop.
					if(groupIds.size() >= 5000) {
						QFilter groupIdF = new QFilter("id", "in", groupIds);
						OrmInput input = new OrmInput(this.getClass().getName(), "cal_account_grouprecord", selectFields, groupIdF.toArray(), rowMeta);
						inputs.add(input);
						groupIds = new HashSet<>(16);
					}
				}
				if(groupIds.size() > 0) {
					QFilter groupIdF = new QFilter("id", "in", groupIds);
					OrmInput input = new OrmInput(this.getClass().getName(), "cal_account_grouprecord", selectFields, groupIdF.toArray(), rowMeta);
					inputs.add(input);
				}
				// With no matching records, one empty input is added, so the array passed to
				// createDataSet is never empty and still carries the row meta.
				if(inputs.isEmpty())
					inputs.add(new CollectionInput(rowMeta,new ArrayList<>(16)));
				// 按id分批查询分录后合并
				groupDs = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
			}
		}
		return groupDs;
	}
	
	/**
	 * Delegates to GroupAcctBizGroupRecordHelper with a fixed column list. Callers here pass true
	 * from the group-account builder and false from the main-account builder, and narrow the
	 * result with select.
	 */
	public DataSet getGroupAcctBizGroupDSNoAfter(boolean groupAcct,Set<Long> matIds) {
		String selectFields = "groupid,costfields,costcolumn,iscompleted,type,costrecordentryid,weight,occupiedqty,groupno,periodenddate,costaccount,bookdate,period,bizbillid,isbeforeperiod";
		GroupAcctBizGroupRecordHelper bizGroupRecordHelper = 
				new GroupAcctBizGroupRecordHelper(ctx, selectFields, false,groupAcct, matIds);
		DataSet groupBillRecordDS = bizGroupRecordHelper.getGroupBillRecordDS();
		return groupBillRecordDS;
	}
	
	/**
	 * Uses the ctx and factory passed in rather than this instance's fields. The group sub-task
	 * path reads all entries of the matching group records. The other path reads the group
	 * account's cost record entries that have no main-account group record.
	 */
	public DataSet createBizBookDateDsCreateStdBill(GroupAcctGenContext ctx,GroupAcctDataFactory factory) {
		DataSet bizIdBookDateDs = null;
		if(ctx.isGroupSubTask()) {
			bizIdBookDateDs = factory.createGroupAcctDsNoAfter(true);
		}else {
			QFilter acctIdF = new QFilter("costaccount", "=", ctx.getGroupAcctId());
		      acctIdF.and("bookdate", ">=", ctx.getStarDate());
		      acctIdF.and("bookdate", "<=", ctx.getEndDate());
		      // Only cost records with billstatus C that have an entry of the standard cost
		      // account type are read, limited by bill numbers and business objects when these are
		      // given.
		      acctIdF.and("billstatus", "=", "C");
		      acctIdF.and("entry.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
		      addBillNoAndIdFilter(acctIdF);
		      if(ctx.getBizObjEntities().size() > 0) {
		    	  acctIdF.and("bizentityobject", "in", ctx.getBizObjEntities());
		      }
		      DataSet groupDs = factory.getCurMainAcctGroupDs();
		      bizIdBookDateDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "entry.id as entryid,bizbillid,bookdate",
		    		  acctIdF.toArray(), null);
		      //过滤分录
		      bizIdBookDateDs = bizIdBookDateDs.leftJoin(groupDs).on("entryid", "costrecordentryid")
					  .select(bizIdBookDateDs.getRowMeta().getFieldNames(), new String[] { "costrecordentryid" }).finish()
					  .filter("costrecordentryid is null");	
		}
		return bizIdBookDateDs;
	}

	
	//按日期分段查询
	public DataSet getGroupAcctCostRecDs() {
		// Filters on the group account, the run's date range, billstatus C, optional bill numbers
		// and business objects, and the owner being one of the related owners.
		// queryConcurrentByDate then runs it per date slice.
		QFilter acctIdF = new QFilter("costaccount", "=", ctx.getGroupAcctId());
		acctIdF.and("bookdate", ">=", ctx.getStarDate());
		acctIdF.and("bookdate", "<=", ctx.getEndDate());
		acctIdF.and("billstatus", "=", "C");
		if(ctx.getBillNos().size() > 0) {
			acctIdF.and("billno", "in", ctx.getBillNos());
		}
		if(ctx.getBizObjEntities().size() > 0) {
			acctIdF.and("bizentityobject", "in", ctx.getBizObjEntities());
		}
		acctIdF.and("entry.owner", "in", ctx.getAllRelOwnerIds());
		DataSet costRecDs = queryConcurrentByDate("cal_costrecord", "id,bookdate,entry.calentryid as calentryid", acctIdF, "bookdate",
				ctx.getStarDate(), ctx.getEndDate());
		return costRecDs;
	}

	/**
	 * Works in two passes: first it collects the ids of group records that have an entry of a main
	 * account in the date range, then it builds inputs that load every aliased field of those
	 * records.
	 */
	public Input[] createMainGroupDs4CreateGroupRec() {
		String selects = "id";
		// 按主账簿和记账日期范围查询
		QFilter mainAcctF = new QFilter("entryentity.costaccount", "in", ctx.getMainAcctIds());
		mainAcctF.and("entryentity.bookdate", ">=", ctx.getStarDate());
		mainAcctF.and("entryentity.bookdate", "<=", ctx.getEndDate());
		if(ctx.getBillNos().size() > 0) {
			mainAcctF.and("entryentity.billno", "in", ctx.getBillNos());
		}
		DataSet mainAcctGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord", selects,
				mainAcctF.toArray(), null);
		StringBuilder  acctGroupSelSb = new StringBuilder("id,");
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_account_grouprecord");
		Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
		for (Map.Entry<String, IDataEntityProperty> fieldInfo : allFields.entrySet()) {
			String fieldKey = fieldInfo.getKey();
			IDataEntityProperty prop = fieldInfo.getValue();
			// Keeps only fields with an alias. If none has one, removing the last character leaves
			// just id.
			if(StringUtils.isEmpty(prop.getAlias())){      //不是本地化的字段
				continue;
			}
			String fieldPath = CommonUtils.getFieldPath(entityType.getName(),fieldKey);
			acctGroupSelSb.append(fieldPath).append(" as ").append(fieldKey).append(",");
		}
		acctGroupSelSb.deleteCharAt(acctGroupSelSb.length()-1);
		String selectAllFields = acctGroupSelSb.toString(); 
		Set<Long> groupIds = new HashSet<>(16);
		Set<Long> seenGroupIds = new HashSet<>(16);
		RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord", selectAllFields);
		List<Input> inputs = new ArrayList<>(16);
		for (Row row : mainAcctGroupDs) {
			Long groupId = row.getLong("id");
			// The entry-level query repeats header ids, so seenGroupIds keeps each id in one batch
			// only. Batches are cut at 5000 ids as in createGroupAcctDsNoAfter.
			if(!seenGroupIds.add(groupId))
				continue;
			groupIds.add(groupId);
			if(groupIds.size() >= 5000) {
				QFilter groupIdF = new QFilter("id", "in", groupIds);
				OrmInput input = new OrmInput(this.getClass().getName(), "cal_account_grouprecord", selectAllFields, groupIdF.toArray(), rowMeta);
				inputs.add(input);
				groupIds = new HashSet<>(16);
			}
		}
		if(groupIds.size() > 0) {
			QFilter groupIdF = new QFilter("id", "in", groupIds);
			OrmInput input = new OrmInput(this.getClass().getName(), "cal_account_grouprecord", selectAllFields, groupIdF.toArray(), rowMeta);
			inputs.add(input);
		}
		if(inputs.isEmpty())
			inputs.add(new CollectionInput(rowMeta,new ArrayList<>(16)));
		return inputs.toArray(new Input[0]);
	}

	/**
	 * Reads calentryid and bookdate from groupRecDs and builds cost record inputs for the group
	 * account with billstatus C. Each batch filters by its own calentryid set and by the earliest
	 * and latest book date seen in that batch.
	 */
	public Input[] createGroupAcctRecDs4CreateGroupRec(DataSet groupRecDs) {
		int size = 100000;
		Set<Long> calEntryIds = new HashSet<>(16);
		Date minBookDate = null;
		Date maxBookDate = null;
		List<Input> inputs = new ArrayList<>(16);
		String seles = "costaccount.booktype booktype_rec,entry.id costrecordentryid_rec, costaccount costaccount_rec,period period_rec,entry.calentryid calentryid_rec";

		RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord", seles);
		QFilter commonF = new QFilter("costaccount", "=", ctx.getGroupAcctId());
		commonF.and("billstatus", "=", "C");
		for (Row row : groupRecDs) {
			Long calEntryId = row.getLong("calentryid");
			calEntryIds.add(calEntryId);
			Date curBillBookDate = row.getDate("bookdate");
			// bookdate must be non-null on every row. For example, rows dated the 3rd, 1st and 7th
			// of a month give a batch range from the 1st to the 7th.
			if(minBookDate == null || curBillBookDate.before(minBookDate))
				minBookDate = curBillBookDate;
			if(maxBookDate == null || curBillBookDate.after(maxBookDate))
				maxBookDate = curBillBookDate;
			// A batch is flushed once it exceeds 100000 ids, so a full batch holds 100001. The
			// bounds and set are then reset, so the next batch gets its own date range.
			if(calEntryIds.size() > size) {
				QFilter copyF = commonF.copy();
				copyF.and("bookdate", ">=", minBookDate);
				copyF.and("bookdate", "<=", maxBookDate);
				copyF.and("entry.calentryid", "in", calEntryIds);
				OrmInput input = new OrmInput(this.getClass().getName(), "cal_costrecord", seles, copyF.toArray(), rowMeta);
				inputs.add(input);
				minBookDate = null;
				maxBookDate = null;
				calEntryIds = new HashSet<>(16);
			}
		}
		// The last partial batch goes out with its own date bounds; an empty groupRecDs yields
		// only the empty fallback input.
		if(calEntryIds.size() > 0) {
			QFilter copyF = commonF.copy();
			copyF.and("bookdate", ">=", minBookDate);
			copyF.and("bookdate", "<=", maxBookDate);
			copyF.and("entry.calentryid", "in", calEntryIds);
			OrmInput input = new OrmInput(this.getClass().getName(),"cal_costrecord", seles, copyF.toArray(),rowMeta);
			inputs.add(input);
		}
		if(inputs.isEmpty())
			inputs.add(new CollectionInput(rowMeta,new ArrayList<>(16)));
		return inputs.toArray(new Input[0]);
	}
	
	/**
	 * Lists bill number, book date and business bill id of the group account's cost records in the
	 * date range that have issplitcreate false, with the optional bill number, business object and
	 * related owner filters, queried per date slice.
	 */
	public DataSet createGroupAcctCostRec4Clear() {
			QFilter acctIdF = new QFilter("costaccount", "in", ctx.getGroupAcctId());
			acctIdF.and("bookdate", ">=", ctx.getStarDate());
			acctIdF.and("bookdate", "<=", ctx.getEndDate());
			acctIdF.and("issplitcreate", "=", Boolean.FALSE);
			addBillNoAndIdFilter(acctIdF);
			if(ctx.getBizObjEntities().size() > 0) {
				acctIdF.and("bizentityobject", "in", ctx.getBizObjEntities());
			}
			acctIdF.and("entry.owner", "in", ctx.getAllRelOwnerIds());
			DataSet costRecDs = queryConcurrentByDate("cal_costrecord", "billno,bookdate,bizbillid", acctIdF, "bookdate", 
					ctx.getStarDate(), ctx.getEndDate());
			return costRecDs;
	}
	
	/**
	 * Same clearing query for cost adjustment bills of the group account; the owner is checked on
	 * entryentity, and no business object filter applies.
	 */
	public DataSet createGroupAcctAdjBill4Clear() {
		QFilter acctIdF = new QFilter("costaccount", "in", ctx.getGroupAcctId());
		acctIdF.and("bookdate", ">=", ctx.getStarDate());
		acctIdF.and("bookdate", "<=", ctx.getEndDate());
		addBillNoAndIdFilter(acctIdF);
		acctIdF.and("entryentity.owner", "in", ctx.getAllRelOwnerIds());
		DataSet adjDs = queryConcurrentByDate("cal_costadjustbill", "billno,bookdate", acctIdF, "bookdate", 
				ctx.getStarDate(), ctx.getEndDate());
		return adjDs;
	}
	
	/**
	 * Clearing query for standard cost difference bills, but over the main account ids rather than
	 * the group account.
	 */
	public DataSet createMainDiffBill4Clear() {
		QFilter acctIdF = new QFilter("costaccount", "in", ctx.getMainAcctIds());
		acctIdF.and("bookdate", ">=", ctx.getStarDate());
		acctIdF.and("bookdate", "<=", ctx.getEndDate());
		addBillNoAndIdFilter(acctIdF);
		acctIdF.and("entryentity.owner", "in", ctx.getAllRelOwnerIds());
		DataSet diffDs = queryConcurrentByDate("cal_stdcostdiffbill", "billno,bookdate", acctIdF, "bookdate",
				ctx.getStarDate(),ctx.getEndDate());
		return diffDs;
	}
	
	/**
	 * 根据日期拆分区间并发查询
	 * 注意：bookDateField 需传完整的字段名称，不能传别名
	 * @param entity
	 * @param selFields
	 * @param filter
	 * @param bookDateField
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public DataSet queryConcurrentByDate(String entity, String selFields, QFilter filter, String bookDateField,
			Date startDate, Date endDate) {
		List<Input> billOIs = new ArrayList<>(16);
		// The slice length is a tenth of the day count, at least 1. For example, 35 days gives 3
		// and 5 days gives 0, which is raised to 1.
		int diffDays = DateUtils.getDiffDays(startDate, endDate);
		//拆分时间
		int perDays = diffDays / 10;
		perDays = perDays < 1 ? 1 : perDays;
		RowMeta  rowMeta = ORM.create().createRowMeta(entity,selFields);
		List<Object[]> dateSpitDates = DateUtils.getDateSpitDates(startDate, endDate, perDays);
		for (Object[] dateSpitDate : dateSpitDates) {
			Date curStartDate = (Date)dateSpitDate[0];
			Date curEndDate = (Date)dateSpitDate[1];
			// Bounds are added to a copy, so each slice carries the shared conditions plus only
			// its own date range.
			QFilter filterCopy = filter.copy();
			filterCopy.and(bookDateField, ">=", curStartDate);
			filterCopy.and(bookDateField, "<=", curEndDate);
			OrmInput input = new OrmInput(this.getClass().getName(), entity, selFields, filterCopy.toArray(), rowMeta);
			billOIs.add(input);
		}
		if(billOIs.isEmpty())
			billOIs.add(new CollectionInput(rowMeta,new ArrayList<>(16)));
		// Algo combines the per-slice inputs into one data set with the given columns.
		DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(billOIs.toArray(new Input[0]));
		return dataSet;
	}
	
	/**
	 * Adds only a billno in condition, and only when the context has bill numbers; an empty list
	 * leaves the filter unchanged.
	 */
	private void addBillNoAndIdFilter(QFilter acctIdF) {
		if(ctx.getBillNos().size() > 0) {
			acctIdF.and("billno", "in", ctx.getBillNos());
		}
	}
	/**
	 * Maps each material to its group long number from material group details under the standard
	 * numbered JBFLBZ. When AccountingSysHelper reports that the group account has no material
	 * dimension or material, the material = -1 condition is added.
	 */
	public Input createMatGroupNoDsX() {
		QFilter matCatgorFilter = new QFilter("standard.number", "=", "JBFLBZ");
    	boolean hasMatDimOrMat = AccountingSysHelper.isHasMatDimOrMat(Collections.singleton(ctx.getGroupAcctId()));
    	if(!hasMatDimOrMat) {
    		  matCatgorFilter.and("material", "=", Long.valueOf(-1L));
    	}
		OrmInput matOI= new OrmInput(this.getClass().getName(), "bd_materialgroupdetail", "material,group.longnumber as materialGroupNo", new QFilter[] { matCatgorFilter });
		return matOI;
	}
	/**
	 * Sets the constant marker columns to string and needgen to boolean. The row meta must contain
	 * all five fields, and each selection built in this class includes them.
	 */
	private void setLogFieldType(RowMeta rowMeta) {
		rowMeta.getField("entity").setDataType(DataType.StringType);
		rowMeta.getField("errmsg").setDataType(DataType.StringType);
		rowMeta.getField("bizobject").setDataType(DataType.StringType);
		rowMeta.getField("bizbillnumber").setDataType(DataType.StringType);
		rowMeta.getField("needgen").setDataType(DataType.BooleanType);
	}
	
	/**
     * 获取指定单据涉及的物料id
     * @return
     */
    public Set<Long> getMatIds() {
    	// A cached set is returned as is. When bill numbers or bill entities are empty, null is
    	// returned and nothing is cached, so the check runs again on the next call.
    	if(matIds != null)
    		return matIds;
    	if(ctx.getBillNos().isEmpty() || ctx.getBillEntities().isEmpty())
    		return null;
    	matIds = new HashSet<>(16);
    	QFilter billNoF = new QFilter("billno","in",ctx.getBillNos());
    	billNoF.and("bookdate",">=", ctx.getStarDate());
    	billNoF.and("bookdate","<=", ctx.getEndDate());
		if(ctx.getBizObjEntities().size() > 0) {
			billNoF.and("bizentityobject", "in", ctx.getBizObjEntities());
		}
        QFilter[] filters = billNoF.toArray();
    	// One input per selected bill entity. All share the same bill number, date and business
    	// object filter and the cost record row meta, which has a single material column.
    	List<Input> billOI = new ArrayList<>(3);
        String sels = "entry.material as material";
        RowMeta costRecordMeta = ORM.create().createRowMeta("cal_costrecord", sels);
    	if(ctx.getBillEntities().contains("cal_costrecord")) {
			billOI.add(new OrmInput(this.getClass().getName(), "cal_costrecord", sels, filters, costRecordMeta));
    	}
    	if(ctx.getBillEntities().contains("cal_costadjustbill")) {
    		sels = "entryentity.material as material";
			billOI.add(new OrmInput(this.getClass().getName(), "cal_costadjustbill", sels, filters, costRecordMeta));
    	}
    	if(ctx.getBillEntities().contains("cal_stdcostdiffbill")) {
    		sels = "entryentity.material as material";
			billOI.add(new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", sels, filters, costRecordMeta));
    	}
    	DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(billOI.toArray(new Input[0]));
    	// Duplicate materials collapse in the set, and the set is cached even when no rows are
    	// found.
    	for (Row row : dataSet) {
			matIds.add(row.getLong("material"));
		}
        return matIds;
    }
}
