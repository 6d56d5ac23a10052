package kd.fi.cal.business.calculate.out;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * Builds one uniform dataset of move-weighted-average rows from cost records, cost adjustments,
 * balance initialisation and initial accounting bills, and keeps maps of calculated prices.
 */
public class MoveAddAverageCalculate4Sync {

	/**
	 * 查询参与计算单据,返回统一的结果集
	 */
	private DataSet getBillDataSet(Long[] billIds, String entityName) {
		if ("cal_costrecord".equals(entityName)) {
			QFilter q = new QFilter("id", "in", billIds);
			// 分录为移动加权平均收发存
			q.and("entry.accounttype", "=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			// Cost records flagged as initial bills are left out.
			q.and("isinitbill", "=", false);
			// 拆卸产生的收发存不参与成本计算
			q.and("issplitcreate", "=", false);
			// 库存事务启用时参与单价计算
			q.and("invscheme.isforwardamount", "=", true);
			// 库存类型启用时参与单价计算
			q.and("entry.invtype.isforwardamount", "=", true);
			// 如果传了单据分录，就按照传进来的过滤
			if (billEntryIds != null) {
				q.and("entry.id", "in", billEntryIds);
			}
			// 分录与成本要素明细分两次查询
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, getCostRecordSelects(false), q.toArray(), null);
			// The same filter is applied to the cost-element detail entity. Its rows carry real
			// element ids, while the entry rows carry '-1'.
			DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", getCostRecordSelects(true), q.toArray(), null);
			// The union relies on both selects giving the same columns in the same order. Both
			// calls build the same list and differ only in the values of the closing columns.
			return dataSet.union(detailDataSet);
		} else if ("cal_costadjustbill".equals(entityName)||"cal_costadjust_subentity".equals(entityName)) {
			// 成本调整单
			QFilter q = new QFilter("id", "in", billIds);
			// Only move-average adjustment entries on bills that update cost are read.
			q.and("entryentity.accounttype", "=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			q.and("isupdatecost","=",true);
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, getCostAdjustSelects(false), q.toArray(), null);
			DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", getCostAdjustSelects(true), q.toArray(), null);
			return dataSet.union(detailDataSet);
		} else if ("cal_balance".equals(entityName)) {// 余额初始化单据
			QFilter q = new QFilter("id", "in", billIds);
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, getInitBalanceSelects(), q.toArray(), null);
			DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_detail",
					"id,balid,to_char(costelement) as costelement,to_char(costsubelement) as costsubelement,periodendqty as billqty,periodendactualcost as billcost",
					new QFilter("balid", "in", billIds).toArray(), null);
			// 按照余额表主表ID分组，取数量并汇总总成本
			DataSet groupDataSet = QueryServiceHelper
					.queryDataSet(this.getClass().getName(), "cal_balance_detail",
							"id,balid,periodendqty as billqty,periodendactualcost as billcost,costelement,costsubelement",
							new QFilter("balid", "in", billIds).toArray(), null)
					.groupBy(new String[] { "balid" }) // 根据余额单id分组
					.max("billqty") // 数量取最大值
					.sum("billcost") // 取要素的总和，作为总成本
					.finish()
					.select("balid,billqty,billcost,'-1' as costelement,'-1' as costsubelement");

			// Each balance row becomes one row per cost element from cal_balance_detail, plus one
			// summary row with element '-1'. Detail rows keep their own id as entryid, while the
			// summary row uses balid. dataSet feeds both joins, so each join reads its own copy.
			dataSet = dataSet.copy().join(detailDataSet, JoinType.LEFT) // 按照成本要素分解
					.on("billid", "balid").select(getInitBalanceAlias().split(","),
							new String[] { "id as entryid", "balid as eid", "costelement", "costsubelement",
									"billqty", "billcost" })
					.finish()
					.union(dataSet.copy().join(groupDataSet, JoinType.LEFT) // 汇总行
							.on("billid", "balid").select(getInitBalanceAlias().split(","),
									new String[] { "balid as entryid", "balid as eid", "costelement",
											"costsubelement", "billqty", "billcost" })
							.finish());


			// Added only after the balance rows were queried, so the account-type condition limits
			// the calculation-range query and not the balance rows themselves. Moving it above
			// that query would also filter cal_balance on accounttype.
			q.and("accounttype", "=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());// 只处理移动加权平均收发存类型
			// 添加计算范围
			DataSet balDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_calrange",
					"id as balId,caldimension as caldimension,caldimension.caldimension as caldimensionstr,"
							+ "calrange as calrange,1 as entryseq,1 as signnum,'1' as zerocost,' ' as costpricesource,'' as invbillnum",
					q.toArray(), null);
			// 计算范围按余额表id关联
			return dataSet.join(balDataSet, JoinType.INNER).on("billid", "balId").select(getAliasSelects().split(","))
					.finish();
		} else if ("cal_initbill".equals(entityName)) {// 初始化核算单
			// 当金额不为0时或者数量不为0时都要查出来计算
			QFilter q = new QFilter("id", "in", billIds);
			q.and("entryentity.accounttype", "=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			// Bracketed as (baseqty != 0 or amount != 0) and then ANDed, so only entries where
			// both are zero are skipped.
			QFilter q1 = new QFilter("entryentity.baseqty", "!=", 0);
			q1.or("entryentity.amount", "!=", 0);
			q.and(q1);
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
					getInitBillSelects(false), q.toArray(), null);
			DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
					getInitBillSelects(true), q.toArray(), null);
			return dataSet.union(detailDataSet);
		} else {
			// Any other entity name gives an empty dataset with the cost-record columns, so
			// callers always see the same row layout.
			RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord", getCostRecordSelects(false));
			DataSet emptyDs = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
			return emptyDs;
		}
	}

	/**
	 * 获取成本记录查询字段
	 */
	private String getCostRecordSelects(boolean isDetail) {
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
		String entryName = "entry";
		// Every totalKey field must exist on cal_costrecord. Entry fields get the entry prefix and
		// header fields do not, but the alias is always the bare name, so the columns line up
		// across sources.
		String[] fields = totalKey.split(",");
		for (String field : fields) {
			String bizField = field;
			IDataEntityProperty p = entityType.findProperty(bizField);
			if (p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
			} else {
				selects.append(bizField).append(" as ").append(field).append(',');
			}
		}
		selects.append(
				"id as billid,bizbillid,billno as billno,billtype.number as billtypenumber,billtype.name as billtypename,bookdate as bizdate,");
		selects.append(
				"costaccount,costaccount.calorg as calorgid,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
		selects.append(
				"entry.caldimension as caldimension,entry.caldimension.caldimension as caldimensionstr,auditdate,entry.seq as entryseq,'0' as createtype,");
		selects.append(
				"entry.baseqty as billqty,entry.material as material,entry.material.name as materialname,entry.material.number as materialnum,localcurrency as currency,");
		// Calculation price precision is fixed at 10 for every source. The currency's own price
		// precision is kept apart as displaypricepc.
		selects.append(
				"10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,");
		selects.append(
				"entry.baseunit as baseunit,entry.baseunit.precision as qtyprecision,entry.calrange as calrange,entry.calentryid as calentryid,entry.queuetype as queuetype,bizentityobject.number as bizentityobject,");
		selects.append("period as period,entry.ispresent as ispresent");
		selects.append(
				",entry.fee as fee,entry.processcost as processcost,entry.manufacturecost as manufacturecost,entry.resource as resource,entry.materialcost as materialcost,");
		selects.append("entry.signnum as signnum,biztype,entry.costpricesource as costpricesource,'' as invbillnum"
				+ ",entry.calparamstr as calparamstr,costaccount.accountcosttype as accountcosttype");
		if (isDetail) {
			// 按成本要素明细查询
			selects.append(
					",to_char(entry.subentrycostelement.costelement) as costelement,to_char(entry.subentrycostelement.costsubelement) as costsubelement"
							+ ",entry.subentrycostelement.sub_actualcost as billcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost,entry.subentrycostelement.id as entryid,entry.id as eid,invscheme.zerocost as zerocost");
		} else {
			// An entry-level row is marked by '-1' element ids. Detail rows turn element ids into
			// text with to_char, so both halves of the union share a string type.
			selects.append(
					",'-1' as costelement,'-1' as costsubelement,entry.actualcost as billcost,entry.unitactualcost as unitactualcost,"
							+ "entry.id as entryid,entry.id as eid,invscheme.zerocost as zerocost");
		}
		return selects.toString();
	}

	private String getCostAdjustSelects(boolean isDetail) {
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
		String entryName = "entryentity";
		String[] fields = totalKey.split(",");
		for (String field : fields) {
			String bizField = field;
			IDataEntityProperty p = entityType.findProperty(bizField);
			if (p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
			} else {
				selects.append(bizField).append(" as ").append(field).append(',');
			}
		}
		String s = ResManager.loadKDString("成本调整单", "MoveAddAverageCalculate_1", "fi-cal-business");
		selects.append("id as billid, 0 as bizbillid,billno as billno,'cal_costadjustbill' as billtypenumber,'").append(s)
				.append(
						"' as billtypename,entryentity.invbizdate as bizdate,costaccount,costaccount.calorg as calorgid,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
		selects.append(
				"entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,auditdate,entryentity.seq as entryseq,createtype,");
		// Adjustment rows carry zero quantity and a zero unit cost; only the adjusted amount is
		// taken as cost.
		selects.append(
				"0 as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,currency as currency,");
		selects.append(
				"10 as priceprecision,currency.amtprecision as amtprecision,currency.priceprecision as displaypricepc,");
		selects.append(
				"entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,0 as calentryid,entryentity.queuetype as queuetype,'cal_costadjustbill' as bizentityobject,0 as unitactualcost,");
		selects.append("0 as period,'0' as ispresent");
		selects.append(
				",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost,entryentity.signnum as signnum,"
						+ "' ' as costpricesource,entryentity.invbillnum as invbillnum,' ' as calparamstr,costaccount.accountcosttype as accountcosttype");
		if (isDetail) {
			selects.append(
					",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement"
							+ ",entryentity.subentryentity.sub_adjustamt as billcost,entryentity.subentryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
		} else {
			selects.append(
					",'-1' as costelement,'-1' as costsubelement,entryentity.adjustamt as billcost,"
							+ "entryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
		}
		return selects.toString();
	}

	/**
	 * 余额初始化查询字段，计算范围另行关联
	 */
	private String getInitBalanceSelects() {
		StringBuilder selects = new StringBuilder();
		// Balance fields are selected straight from the cal_balance header, with no entry prefix.
		String[] fields = totalKey.split(",");
		for (String field : fields) {
			selects.append(field).append(" as ").append(field).append(',');
		}
		String s = ResManager.loadKDString("余额初始化", "MoveAddAverageCalculate_2", "fi-cal-business");
		selects.append("id as billid,' ' as billno,'cal_balance' as billtypenumber,'").append(s).append("' as billtypename,");
		selects.append("null as bizdate,costaccount,costaccount.calorg as calorgid,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,'0' as createtype,");
		selects.append(
				"null as auditdate,material as material,material.name as materialname,material.number as materialnum,calpolicy.currency as currency,");
		selects.append(
				"10 as priceprecision,calpolicy.currency.amtprecision as amtprecision,calpolicy.currency.priceprecision as displaypricepc,");
		selects.append(
				"baseunit as baseunit,baseunit.precision as qtyprecision,0 as calentryid,'cal_balance' as bizentityobject,0 as unitactualcost,");
		selects.append("0 as period,'0' as ispresent");
		selects.append(",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost");
		return selects.toString();
	}

	/**
	 * 初始化核算单查询字段，根据分录成本要素可能会有多条
	 */
	private String getInitBillSelects(boolean isDetail) {
		StringBuilder selects = new StringBuilder();
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
		String entryName = "entryentity";
		String[] fields = totalKey.split(",");
		for (String field : fields) {
			IDataEntityProperty p = entityType.findProperty(field);
			if (p.getParent() instanceof EntryType) {
				selects.append(entryName).append('.').append(field).append(" as ").append(field).append(',');
			} else {
				selects.append(field).append(" as ").append(field).append(',');
			}
		}
		String s = ResManager.loadKDString("初始核算单", "MoveAddAverageCalculate_5", "fi-cal-business");
		selects.append("id as billid, 0 as bizbillid,billno,'cal_initbill' as billtypenumber,'").append(s).append("' as billtypename,bookdate as bizdate,costaccount,");
		selects.append(
				"calorg as calorgid,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
		selects.append(
				"entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,auditdate,entryentity.seq as entryseq,'0' as createtype,");
		selects.append(
				"entryentity.baseqty as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,localcurrency as currency,");
		selects.append(
				"10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,");
		selects.append(
				"entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,0 as calentryid,'0' as queuetype,'cal_initbill' as bizentityobject,0 as unitactualcost,");
		selects.append("period,'0' as ispresent");
		selects.append(
				",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost,1 as signnum,' ' as costpricesource,'' as invbillnum,' ' as calparamstr,costaccount.accountcosttype as accountcosttype");
		if (isDetail) {
			// With standard cost enabled, cost is amount plus cost difference. For example, amount
			// 100 and costdiff -5 give billcost 95.
			if (enableStd) {
				selects.append(
						",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement"
								+ ",entryentity.subentryentity.sub_amount+entryentity.subentryentity.sub_costdiff as billcost,entryentity.subentryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
			} else {
				selects.append(
						",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement"
								+ ",entryentity.subentryentity.sub_amount as billcost,entryentity.subentryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
			}
		} else {
			if (enableStd) {
				selects.append(
						",'-1' as costelement,'-1' as costsubelement,entryentity.amount+entryentity.costdiff as billcost,entryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
			} else {
				selects.append(
						",'-1' as costelement,'-1' as costsubelement,entryentity.amount as billcost,entryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
			}
		}
		return selects.toString();
	}

	/**
	 * Columns taken from the balance side of the element joins. costpricesource is added here as a
	 * blank because the balance select lacks it.
	 */
	private String getInitBalanceAlias() {
		StringBuilder selects = new StringBuilder();
		selects.append(totalKey);
		selects.append(
				",billid,billno,billtypenumber,billtypename,bizdate,costaccount,calorgid,dividebasis,dividebasisstr,createtype,");
		selects.append(
				"auditdate,material,materialname,materialnum,currency,priceprecision,amtprecision,displaypricepc,");
		selects.append(
				"baseunit,qtyprecision,calentryid,bizentityobject,unitactualcost,period,ispresent");
		selects.append(",fee,processcost,manufacturecost,resource,materialcost,' ' as costpricesource");
		return selects.toString();
	}

	/**
	 * Final column list for the balance branch, which matches the column names of the other
	 * sources.
	 */
	private String getAliasSelects() {
		StringBuilder selects = new StringBuilder();
		selects.append(totalKey);
		selects.append(
				",billid,bizbillid,billno,billtypenumber,billtypename,bizdate,costaccount,calorgid,entryid,dividebasis,dividebasisstr,createtype,");
		selects.append("caldimension,caldimensionstr,auditdate,period,ispresent,entryseq,materialname,materialnum,");
		selects.append("fee,processcost,manufacturecost,resource,materialcost,signnum,");
		selects.append(
				"billqty,billcost,material,currency,priceprecision,amtprecision,displaypricepc,baseunit,qtyprecision,");
		selects.append("calrange,calentryid,bizentityobject,unitactualcost,costelement,costsubelement,eid,zerocost,costpricesource,invbillnum,calparamstr,accountcosttype");
		// Reads the entityName field, not the parameter of getBillDataSet. The biztype column is
		// added only when the field is cal_costrecord, since only that select produces it.
		if ("cal_costrecord".equals(entityName)) {
			selects.append(",biztype");
		}
		return selects.toString();
	}

	/**
	 * Returns the sequence to use for this report row and writes it back to nextSeq. The result is
	 * never below 1.
	 */
	private int getCurrSeq(DynamicObject rptInfoDyc) {
		long calRptId = rptInfoDyc.getLong("id");
		int nextSeq = rptInfoDyc.getInt("nextSeq");
		// A zero id, or an object not loaded from the database, skips the stored-sequence lookup.
		boolean isFromDataBase = (calRptId != 0 && rptInfoDyc.getDataEntityState().getFromDatabase());

		// When a stored report has no sequence yet, the next sequence is taken from
		// rptIdNextSeqDbMap. If the map has no entry, the object gets a fresh id and is marked as
		// not loaded from the database.
		if (isFromDataBase && nextSeq <= 1) {
			Integer nextSeqDb = rptIdNextSeqDbMap.get(calRptId);
			if (nextSeqDb != null) {
				nextSeq = nextSeqDb;
			} else {
				rptInfoDyc.set("id", DB.genLongId("t_cal_caloutrpt"));
				rptInfoDyc.getDataEntityState().setFromDatabase(false);
			}
		}
		if (nextSeq <= 1) {
			nextSeq = 1;
		}
		rptInfoDyc.set("nextSeq", nextSeq);
		return nextSeq;
	}

	/**
	 * 核算账簿id与名称
	 */
	private Map<Long, String> costAcctIdNameMap = new HashMap<>(16);

	/**
	 * Stores the given map itself, not a copy, so later changes by the caller are seen here. The
	 * same holds for the other map setters.
	 */
	public void setCostAcctIdNameMap(Map<Long, String> costAcctIdNameMap) {
		this.costAcctIdNameMap = costAcctIdNameMap;
	}

	public Map<Long, String> getCostAcctIdNameMap() {
		return costAcctIdNameMap;
	}

	/**
	 * 零价单据的成本单价
	 */
	private Map<Long, CostPriceResultInfo> billCostPriceMap4ZeroPrice = new HashMap<>();

	public void setBillCostPriceMap4ZeroPrice(Map<Long, CostPriceResultInfo> billCostPriceMap4ZeroPrice) {
		this.billCostPriceMap4ZeroPrice = billCostPriceMap4ZeroPrice;
	}

	public Map<Long, CostPriceResultInfo> getBillCostPriceMap4ZeroPrice() {
		return billCostPriceMap4ZeroPrice;
	}

	/**
	 * billCostPriceMap4NegativePrice 负价单据的成本单价
	 */
	private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativePrice = new HashMap<>();

	public Map<Long, CostPriceResultInfo> getBillCostPriceMap4NegativePrice() {
		return billCostPriceMap4NegativePrice;
	}

	public void setBillCostPriceMap4NegativePrice(Map<Long, CostPriceResultInfo> billCostPriceMap4NegativePrice) {
		this.billCostPriceMap4NegativePrice = billCostPriceMap4NegativePrice;
	}

	/**
	 * billCostPriceMap4NegativeQty 负数量单据的成本单价
	 */
	private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativeQty = new HashMap<>(16);

	public Map<Long, CostPriceResultInfo> getBillCostPriceMap4NegativeQty() {
		return billCostPriceMap4NegativeQty;
	}

	public void setBillCostPriceMap4NegativeQty(Map<Long, CostPriceResultInfo> billCostPriceMap4NegativeQty) {
		this.billCostPriceMap4NegativeQty = billCostPriceMap4NegativeQty;
	}

	/**
	 * enableStd 判断启用标准成本计算
	 */
	private boolean enableStd = false;

	private String entityName;
	private Long[] billIds;
	private Long[] billEntryIds;
	/**
	 * 汇总KEY，逗号分隔的字段
	 */
	private String totalKey;

	/**
	 * 计算报告id对应的数据库中的下一序号
	 */
	private Map<Long, Integer> rptIdNextSeqDbMap = new HashMap<>(16);

	/**
	 * 是否当前为预计算。默认为false
	 */
	private boolean preCal = false;

	private String bizBillEntity = null;

	public void setPreCal(boolean preCal) {
		this.preCal = preCal;
	}

	public void setBizBillEntity(String bizBillEntity) {
		this.bizBillEntity = bizBillEntity;
	}
}
