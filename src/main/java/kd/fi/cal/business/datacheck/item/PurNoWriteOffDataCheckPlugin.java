/*
 * Reports payables write-off records that cost accounting has not split automatically. The
 * bookdate range is cut into windows. For each window the code collects inbound stock bills and AP
 * finance bills, then finds write-off records on those bills that are not yet marked written off.
 * It drops records whose id already appears as a write-off id on a cost record entry, and turns
 * the rest into exceptions. The fields costAccountIdSet and orgIds are shared state:
 * collectExceptionObj must assign costAccountIdSet before initOrgId and getWriteOffCostRecord read
 * it. desc_entity_ids separately maps source entity ids to business log ids.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.hint.ShardingHintContext.ShardingHintCondition;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.sdk.fi.cal.extpoint.writeoff.ICalWriteOffFilter;

/**
 * @Description 对核销记录中未自动拆单的核算单据进行检查
 */
public class PurNoWriteOffDataCheckPlugin extends DataEntityDataCheck {

    /**
     * Used only by desc_entity_ids, which logs a failure and then rethrows it.
     */
    private static final Log logger = LogFactory.getLog(PurNoWriteOffDataCheckPlugin.class);

    /**
     * Cost account ids taken from the parameter. When they are absent and no start date is given,
     * getBeginDate fills this with every enabled account. It then limits both the org lookup in
     * initOrgId and the cost record query.
     */
    private Set<Long> costAccountIdSet;
    /**
     * Calc orgs requested in the parameter, stored by initOrgId and used there to narrow the
     * derived org set.
     */
    private Set<Long> orgIds;
    
    /**
     * Window length handed to DateUtils.getDateSpitDates, so each pass queries only a bounded
     * slice of bookdates.
     */
    private final static int splitBookdateDay = 10; // 按天拆分进行核对，拆分大小，可以根据库存单据数量进行调整

    @Override
    protected String getDataEntityType() {
        return "ap_verifyrecord";
    }

    @Override
    protected Set<String> getSelectedFields() {
        // Split on commas into a set, so more fields can be added to this one string; today the
        // set holds only bizbillid.
        String selectedFields = "bizbillid";
        return new HashSet<>(Arrays.asList(selectedFields.split(",")));
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(final DataCheckParam param) {
        // 核算会计ID集合
        costAccountIdSet = param.getCostAccount();

        // 开始日期
        Date beginDate = null;
        // 结束日期
        Date endDate = null;
        // An explicit start date wins. Otherwise the earliest current-period start among the cost
        // accounts is used, and a null result makes the whole check return null rather than an
        // empty list.
        if (param.getStartDate() != null) { // 起始业务日期
            beginDate = param.getStartDate();
        } else {
            beginDate = getBeginDate(param);
        }
        if (beginDate == null) {
            return null;
        }
        if (param.getEndDate() == null) { // 取系统时间的 00:00:00
            final Date now = TimeServiceHelper.now();
            endDate = DateUtils.getDayStartTime(now);
        } else {
            // The end date is applied with an inclusive "<=" on bookdate in getAuxBills.
            endDate = param.getEndDate();
        }
        
        // Orgs are resolved once and reused by every window, for both the bill query and the
        // write-off query.
        final Set<Long> newOrgIds = this.initOrgId(param);
        List<Object[]> startDateEndDateList = DateUtils.getDateSpitDates(beginDate, endDate, splitBookdateDay);
        List<ExceptionObj> exceptionObjs = new ArrayList<>(16);
		for (int i = 0; i < startDateEndDateList.size(); i++) {
			Object[] startDateEndDate = startDateEndDateList.get(i);
			Date curStartDate = (Date) startDateEndDate[0];
			Date curEndDate = (Date) startDateEndDate[1];

			// The merged bill dataset is read once into the map and closed straight away, before
			// the next window opens another.
			final DataSet auxDataSet = this.getAuxBills(curStartDate, curEndDate, param, newOrgIds);
			// 获取辅助核算单据集合
			final Map<String, Set<Long>> auxbillMap = this.getAuxBillMap(auxDataSet); // <单据类型，Ids>
			auxDataSet.close();
			// 没有辅助核算单据
			if (auxbillMap.isEmpty()) {
				continue;
			}
			// 辅助单据对应的未挂接的核销记录
			final DataSet writeOffInfosData = this.getWriteOffData(auxbillMap, newOrgIds);
			try {
			
			// 过滤掉有挂接核算结果的单据
			Set<Long> bizbillIds = new HashSet<>(16);
			// Iterated on a copy so the original dataset is still available for the left join
			// below.
			DataSet writeOffInfosCopy = writeOffInfosData.copy();
			for (Row row : writeOffInfosCopy) {
				// These main-side bill ids bound the cost record lookup to bills that actually
				// have open write-off records.
				bizbillIds.add(row.getLong("billid")); // 核销记录主方单据ID
			}
			writeOffInfosCopy.close();
			
			if (!bizbillIds.isEmpty()) {
				Set<Long> writeOffIds = new HashSet<>(16);
				// 核销记录中挂接核算结果的核销ID
				final DataSet writeOffCostRecord = getWriteOffCostRecord(bizbillIds);
				if (writeOffCostRecord != null) {
					// 关联核销ID，查出不存在的核销ID，即没有挂接核算结果
					JoinDataSet joinNoWriteOffData = writeOffInfosData.leftJoin(writeOffCostRecord);
					joinNoWriteOffData.on("id", "entry.writeoffid");
					
					DataSet noWriteOffData = joinNoWriteOffData.select(new String[] { "id" }, new String[] { "entry.writeoffid" })
							.finish().filter("entry.writeoffid is null"); // 核销记录ID，核算结果中挂接的核销ID
					writeOffIds.clear();
					for (Row row : noWriteOffData) {
						writeOffIds.add(row.getLong("id"));
					}
					noWriteOffData.close();
					writeOffCostRecord.close();
					
					// Every write-off in this window already has a cost result, so nothing is
					// reported; the finally still closes the dataset.
					if(writeOffIds == null || writeOffIds.isEmpty()) {// 没有可处理的记录
						continue;
					}
				}
				
				// 获取检查的核销记录单据
                DynamicObject[] writeOffInfos = this.getWriteOffInfos(writeOffIds);
                // 检查业务单据同步
                writeOffInfos = SynBizBillHelper.checkBillsSync(writeOffInfos);
                // Exceptions accumulate across all windows and are returned together.
                exceptionObjs.addAll(this.getExceptionObj(writeOffInfos));
			}
			} finally {
				writeOffInfosData.close();
			}
		}
        // 获取异常记录
        return exceptionObjs;
    }
    
    /**
     * 从启用的账簿开始，按当前期间开始日期判断.
     */
    private Date getBeginDate(final DataCheckParam param) {
        // With no accounts supplied, the shared set is filled from enabled system-control entries.
        // Later steps in the same run then use these accounts too.
        if (this.costAccountIdSet == null) {
            this.costAccountIdSet = new HashSet<>(16);

            final QFilter q = new QFilter("entry.isenabled", "=", "1");

            final DynamicObjectCollection sysctrlEntrys = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount",
                    q.toArray());
            for (final DynamicObject sysctrlEntry : sysctrlEntrys) {
                this.costAccountIdSet.add(sysctrlEntry.getLong("entry.costaccount"));
            }
        }
        // No enabled account means no start date can be derived.
        if (this.costAccountIdSet.isEmpty()) {
            return null;
        }
        Date beginDate = null;
		DynamicObjectCollection sysPeriods = PeriodHelper.getSysCtrlEntity(this.costAccountIdSet.toArray(new Long[0]),
				"entry.currentperiod.begindate");
		// Keeps the earliest non-null period start. If one account's period starts a month before
		// another's, the earlier date is used, so no account's open period is skipped.
		for (final DynamicObject sysPeriod : sysPeriods) {
            final Date nowBeginDate = sysPeriod.getDate("entry.currentperiod.begindate");
            if (nowBeginDate == null) {
                continue;
            }
            if (beginDate == null) {
                beginDate = nowBeginDate;
            } else {
				if (beginDate.after(nowBeginDate)) {// 如果多个账簿，取账簿最早的起始日期开始处理
                    beginDate = nowBeginDate;
                }
            }
        }
        return beginDate;
    }
    
    /**
     * 根据参数，过滤单据，组装Ormput，取辅助核算单据ID与单据类型数据集.
     */
	private DataSet getAuxBills(Date beginDate, Date endDate, DataCheckParam param, Set<Long> newOrgIds) {
		// 过滤条件（日期\组织\物料）
		QFilter q = new QFilter("bookdate", ">=", beginDate);
		// Both bounds are inclusive, so adjacent windows that share a boundary day may both see
		// that day's bills.
		q.and("bookdate", "<=", endDate);

		// 库存入库单据
		QFilter writeOffQ = q.copy();
		// 应付单
		QFilter apQ = q;
		// Stock bills are filtered by the owner on their entry; AP bills are filtered by their
		// header org.
		if (newOrgIds != null && !newOrgIds.isEmpty()) {
			writeOffQ.and(new QFilter("billentry.owner", "in", newOrgIds));
			apQ.and(new QFilter("org", "in", newOrgIds));
		}
		final Set<Long> matIds = param.getMaterial();
		if (matIds != null && !matIds.isEmpty()) {
			writeOffQ.and(new QFilter("billentry.material", "in", matIds));
			apQ.and(new QFilter("detailentry.material", "in", matIds));
		}
		// 物流单不参与核销
        writeOffQ.and(new QFilter("billentry.logisticsbill", "=", false));
		
		List<OrmInput> auxBillIOs = new ArrayList<>(16);// 辅助核算单据
		// Each input tags its rows with a constant bizobject name, so the source type survives the
		// merge. All four inputs must select the same field list of id and bizobject.
		OrmInput purInBillIO = new OrmInput(this.getClass().getName(), "im_purinbill", "id,'im_purinbill' as bizobject", writeOffQ.toArray());
		OrmInput omInBillIO = new OrmInput(this.getClass().getName(), "im_mdc_ominbill", "id,'im_mdc_ominbill' as bizobject", writeOffQ.toArray());
		OrmInput osPurInBillIO = new OrmInput(this.getClass().getName(), "im_ospurinbill", "id,'im_ospurinbill' as bizobject", writeOffQ.toArray());
		OrmInput apBillIO = new OrmInput(this.getClass().getName(), "ap_finapbill", "id,'ap_finapbill' as bizobject", apQ.toArray());
		auxBillIOs.add(purInBillIO);
		auxBillIOs.add(omInBillIO);
		auxBillIOs.add(osPurInBillIO);
		auxBillIOs.add(apBillIO);
		
		// Merges the four queries into one dataset of id and bizobject rows.
		final Algo algo = Algo.create(this.getClass().getName());
		return algo.createDataSet(auxBillIOs.toArray(new OrmInput[auxBillIOs.size()]));
	}

    /**
     * 获取辅助核算单据集合，单据类型：单据id <String，Set<Long>> .
     */
	private Map<String, Set<Long>> getAuxBillMap(DataSet auxDataSet) {
		// Groups bill ids by source type; repeated ids from multi-entry bills collapse in the
		// sets.
		final Map<String, Set<Long>> auxBillIdMap = new HashMap<>(16);
		for (final Row row : auxDataSet) {
			final Long billId = row.getLong("id");
			final String bizObject = row.getString("bizobject");
			Set<Long> billIdSet = auxBillIdMap.get(bizObject);
			if (billIdSet == null) {
				billIdSet = new HashSet<>(16);
			}
			billIdSet.add(billId);
			auxBillIdMap.put(bizObject, billIdSet);
		}
		return auxBillIdMap;
	}

    /**
     * 根据条件查询相应的核销记录单据.
     */
    private DynamicObject[] getWriteOffInfos(final Set<Long> ids) {
        // Queried with the id list from the join, or with an empty set when no cost records were
        // queried.
        final QFilter filter = new QFilter("id", "in", ids);

        // org.number, billno, entry.e_billno and verifyseq feed the exception message built in
        // getExceptionObj.
        final String writeOffSelectors = "id,billno,org.number,entry.e_billno,verifyseq,billid,billentryid,billtype";
        final DynamicObjectCollection apInfos = QueryServiceHelper.query("ap_verifyrecord", writeOffSelectors,
                filter.toArray());

        return apInfos.toArray(new DynamicObject[0]);
    }

    /**
     * 获取辅助单据对应的未挂接的核销记录。
     */
    private DataSet getWriteOffData(Map<String, Set<Long>> auxBillIdMap, Set<Long> newOrgIds) {
		// The main side must be one of the three stock bill types, and the relation must be one of
		// the listed stock-to-invoice or outsourcing kinds.
		QFilter writeoffQ = new QFilter("billtype", "in",
				new String[] { "im_purinbill", "im_mdc_ominbill", "im_ospurinbill" });
		writeoffQ.and("verifyrelation", "in", new String[] { "appurin", //采购入库->采购发票
                                                               "appurreturn", //采购退货->采购发票
                                                               "purself", //自制入库->其他发票
                                                               "apomin", //委外入库->采购委外确认单
                                                               "apominreturn", //委外退货->采购委外确认单
                                                               "ominself", //委外生产入库->委外生产单
															   "purwrittenoff", //采购入库->采购发票（核算单据逆向其他入库单）
															   "purreturnwrittenoff" }); //采购退货->采购发票（核算单据逆向其他入库单）
        
        // With no orgs, the always-false condition makes the query return no rows, so nothing is
        // reported.
        if (newOrgIds != null && !newOrgIds.isEmpty()) {
            writeoffQ.and("org", "in", newOrgIds);
        } else {
            writeoffQ.and(QFilter.of("1<>1"));
        }

        // 过滤未挂接出来的
        writeoffQ.and("entry.e_iswrittenoff", "=", false);
		List<OrmInput> verifyRecordIOs = new ArrayList<>(16);
        for (Entry<String, Set<Long>> entry : auxBillIdMap.entrySet()) {
            // One query per source bill type, matching the entry's bill type and ids. The results
            // are merged into one dataset of write-off id and main bill id.
            QFilter q = writeoffQ.copy();// 核算来源为：核算单据，且未挂接出来的单据
            q.and("entry.e_billtype", "=", entry.getKey());//单据类型
            q.and("entry.e_billid", "in", entry.getValue());//单据ID

			OrmInput verifyRecordIO = new OrmInput(this.getClass().getName(), "ap_verifyrecord", "id,billid",
                    q.toArray());
			verifyRecordIOs.add(verifyRecordIO);
        }
		Algo algo = Algo.create(this.getClass().getName());
		return algo.createDataSet(verifyRecordIOs.toArray(new OrmInput[verifyRecordIOs.size()]));
    }

    /**
     * 获取核销记录已经挂接核算结果的单据.
     */
    private DataSet getWriteOffCostRecord(final Set<Long> bizbillIds) {
        // 按单据分批查询
        Set<Long> billIds = new HashSet<>(16);
        // Ids are queried in batches of 50000. For example, 120000 ids give two full batches
        // inside the loop and a 20000-id remainder after it, and the three result sets are
        // unioned. The result is null only when no batch ran.
        DataSet totalDataSet = null;
        final Set<DataSet> costRecordsDataSets = new HashSet<>(16);
        QFilter extFilter = null;
        // The extension point may supply extra filters; only the first returned one is applied to
        // each batch.
        PluginProxy<ICalWriteOffFilter> pluginProxy = PluginProxy.create(null, ICalWriteOffFilter.class, "FI_CAL_WRITEOFF_QFILTER", null);
        List<QFilter> extFilters = pluginProxy.callReplace(filter -> { 
            QFilter q = filter.getExtQfilter(); 
            return q;
        });
        if (extFilters != null && !extFilters.isEmpty()) {
            extFilter = extFilters.get(0);
        }
        for (final Long id : bizbillIds) {
            billIds.add(id);
            // The set is cleared after each query, so batches never overlap.
            if (billIds.size() < 50000) {
                continue;
            }
			final QFilter costRecordQ = new QFilter("bizbillid", "in", billIds);
            if (this.costAccountIdSet != null && !this.costAccountIdSet.isEmpty()) {
                costRecordQ.and("costaccount", "in", this.costAccountIdSet);
            }
            // Entries on cost accounts whose cost type is 'B' are never counted as cost results.
            costRecordQ.and("costaccount.accountcosttype", "!=", 'B');
            if (null != extFilter){
                costRecordQ.and(extFilter);
            }
			// The sharding hint limits the query to the fbizbillid range of this batch. It is set
			// before the query and released when the try block closes.
			try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
					new ShardingHintCondition[] { new ShardingHintCondition("fbizbillid", FilterType.in_range, billIds) })) {
                ctx.set();
				final DataSet writeOffCostRecords = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "cal_costrecord_subentity", "entry.writeoffid", costRecordQ.toArray(), null);
                if (totalDataSet == null) {
                    totalDataSet = writeOffCostRecords;
                } else {
                    costRecordsDataSets.add(writeOffCostRecords);
                }
                billIds.clear();
            }
        }
        // Queries the leftover ids below the batch size, with the same conditions as the loop.
        if (billIds.size() > 0) {
			final QFilter costRecordQ = new QFilter("bizbillid", "in", billIds);
            if (this.costAccountIdSet != null && !this.costAccountIdSet.isEmpty()) {
                costRecordQ.and("costaccount", "in", this.costAccountIdSet);
            }
            if (null != extFilter){
                costRecordQ.and(extFilter);
            }
            costRecordQ.and("costaccount.accountcosttype", "!=", 'B');
			try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
					new ShardingHintCondition[] { new ShardingHintCondition("fbizbillid", FilterType.in_range, billIds) })) {
                ctx.set();
				final DataSet writeOffCostRecords = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "cal_costrecord_subentity", "entry.writeoffid", costRecordQ.toArray(), null);
                if (totalDataSet == null) {
                    totalDataSet = writeOffCostRecords;
                } else {
                    costRecordsDataSets.add(writeOffCostRecords);
                }
                billIds.clear();
            }
        }
        // A single batch is returned as is; more batches are unioned onto the first.
        if (totalDataSet != null && !costRecordsDataSets.isEmpty()) {
            totalDataSet = totalDataSet.union(costRecordsDataSets.toArray(new DataSet[0]));
        }
        return totalDataSet;
    }

    /**
     * 返回异常对象.
     */
    private List<ExceptionObj> getExceptionObj(final DynamicObject[] writeOffInfos) {
        // The key joins org number, main bill number, entry bill number and sequence with commas.
        // Records sharing a key collapse into one exception keeping the last id, and a null value
        // is appended as the text null.
        final List<ExceptionObj> exceptionObjs = new LinkedList<>();
        final Map<String, Long> infosNumberMap = new HashMap<>(writeOffInfos.length);
        for (final DynamicObject info : writeOffInfos) {
            final StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(info.getString("org.number"));
            sBuilder.append(',');
            sBuilder.append(info.getString("billno"));
            sBuilder.append(',');
            sBuilder.append(info.getString("entry.e_billno"));
            sBuilder.append(',');
            sBuilder.append(info.getString("verifyseq"));
            infosNumberMap.put(sBuilder.toString(), info.getLong("id"));
        }
        for (final Entry<String, Long> infoNumber : infosNumberMap.entrySet()) {
            final String[] infoNumberArray = infoNumber.getKey().split(",");
            // The key's four comma-separated parts fill the four placeholders of the localized
            // message in order.
            final String errorMsg = String.format(
					ResManager.loadKDString("核算组织“%1$s”，核销记录主方单据“%2$s”，辅方单据“%3$s”，核销序号“%4$s”，核算未自动拆单，请重新执行。",
                            "PurNoWriteOffDataCheckPlugin_5", "fi-cal-business", new Object[0]),
                    infoNumberArray[0], infoNumberArray[1], infoNumberArray[2], infoNumberArray[3]);

            // Each exception points at the write-off record id, so it links back to
            // ap_verifyrecord.
            final ExceptionObj exceptionObj = new ExceptionObj(infoNumber.getValue(), this.getDataEntityType());
            exceptionObj.setDescription(errorMsg);
            exceptionObjs.add(exceptionObj);
        }
        return exceptionObjs;
    }

    /**
     * 根据过滤条件，初始化组织.
     */
    private Set<Long> initOrgId(DataCheckParam param) {
        // Calc orgs come from enabled cost accounts, restricted to the chosen accounts and
        // excluding group accounts.
        this.orgIds = param.getCalorg();
        final Set<Long> newOrgIds = new HashSet<>(16);
        // 核算组织
        final QFilter accountQ = new QFilter("enable", "=", "1"); // 核算会计核算组织
        if (this.costAccountIdSet != null && !this.costAccountIdSet.isEmpty()) {
            accountQ.and("id", "in", this.costAccountIdSet);
        }
        // 排除集团核算会计
        new CalGroupAccountHelper().addNotGroupAcctFilterSelf(accountQ);
        // 根据核算会计取核算组织
		DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "calorg",
				accountQ.toArray());

        for (final DynamicObject costAccount : costAccounts) {
            newOrgIds.add(costAccount.getLong("calorg"));
        }
        // An empty result flows on to getWriteOffData, whose always-false filter then matches
        // nothing.
        if (newOrgIds.isEmpty()) {
            return newOrgIds;
        }
        if (this.orgIds != null && !this.orgIds.isEmpty()) {
            // The requested orgs narrow the derived set by intersection. For example, derived orgs
            // {1, 2} and requested {2, 3} leave {2}.
            newOrgIds.retainAll(this.orgIds);
        }

        // 账务组织：根据核算组织取账务组织（含核算组织）
		String selectFileds = "number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number,bizorgentry.bizorg as ownerid";
		DynamicObjectCollection accountSysColls = AccountingSysHelper
				.getAccountingSysColls(new ArrayList<Long>(newOrgIds), selectFileds);
        if (!accountSysColls.isEmpty()) {
			for (DynamicObject accountSysColl : accountSysColls) {
                // Business orgs from the accounting systems of those calc orgs are added. They are
                // matched against stock bill entry owners in getAuxBills.
                newOrgIds.add(accountSysColl.getLong("ownerid"));
            }
        }
        return newOrgIds;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(final DataSet dataSet, final DataCheckParam param) {
        // Returns null; this check produces its results through the parameter-only overload.
        return null;
    }

	/**
	 * 根据来源单据ids取业务日志表ids
	 */
    @Override
    protected Map<String, Set<Long>> desc_entity_ids(Map<String, Set<Long>> src_entity_ids, List<Long> costaccountIds,
            Date bookdate_start, Date bookdate_end) {
        // Every matched source is mapped into one cal_businesslog id set. Source names that are
        // empty, or that match neither branch, contribute nothing, and a null input yields an
        // empty map.
        Map<String, Set<Long>> target = new HashMap<>();
        if (src_entity_ids == null) {
            return target;
        }
        for (Entry<String, Set<Long>> entry : src_entity_ids.entrySet()) {
            String src_entity = entry.getKey();
            if (StringUtils.isEmpty(src_entity)) {
                continue;
            }
            Set<Long> ids = src_entity_ids.get(src_entity);
            try {
                // Cost record ids take two hops. The records in the given accounts and bookdate
                // range give bizbillid values, and those bill ids select the business log rows.
                if ("cal_costrecord_subentity".equals(src_entity)) {
                    // 取核算结果记录，再取单据
                    Set<Long> bizbillids = new HashSet<Long>();
                    QFilter q = new QFilter("costaccount", "in", costaccountIds);
                    q.and("id", "in", ids);
                    if (bookdate_start != null) {
                        q.and("bookdate", ">=", bookdate_start);
                    }
                    if (bookdate_end != null) {
                        q.and("bookdate", "<=", bookdate_end);
                    }
                    // 查询数据结果
                    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), src_entity,
                            "id,bizbillid", new QFilter[] { q }, null);
                    for (Row row : dataSet) {
                        bizbillids.add(row.getLong("bizbillid"));
                    }

                    // The second hop filters only by bill id and bookdate, not by cost account.
                    q = new QFilter("bizbillid", "in", bizbillids);
                    if (bookdate_start != null) {
                        q.and("bookdate", ">=", bookdate_start);
                    }
                    if (bookdate_end != null) {
                        q.and("bookdate", "<=", bookdate_end);
                    }
                    // 按日志查数据结果
                    DataSet businessLogDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "cal_businesslog", "id", new QFilter[] { q }, null);
                    if (!target.containsKey("cal_businesslog")) {
                        target.put("cal_businesslog", new HashSet<Long>());
                    }
                    Set<Long> cal_businesslog = target.get("cal_businesslog");
                    for (Row row : businessLogDataSet) {
                        cal_businesslog.add(row.getLong("id"));
                    }
                } else if ("cal_costestimatebill".equals(src_entity) || src_entity.startsWith("ap_")
                        || src_entity.startsWith("ar_") || src_entity.startsWith("im_")) {
                    // Estimate bills and ap_, ar_ and im_ entities are looked up directly,
                    // treating their ids as bizbillid values.
                    QFilter q = new QFilter("bizbillid", "in", ids);
                    if (bookdate_start != null) {
                        q.and("bookdate", ">=", bookdate_start);
                    }
                    if (bookdate_end != null) {
                        q.and("bookdate", "<=", bookdate_end);
                    }
                    // 按日志查数据结果
                    DataSet businessLogDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "cal_businesslog", "id", new QFilter[] { q }, null);
                    if (!target.containsKey("cal_businesslog")) {
                        target.put("cal_businesslog", new HashSet<Long>());
                    }
                    Set<Long> cal_businesslog = target.get("cal_businesslog");
                    for (Row row : businessLogDataSet) {
                        cal_businesslog.add(row.getLong("id"));
                    }
                }
            } catch (Exception e) {
                // Logged and rethrown, so the caller still sees the failure.
                logger.info("datacheck plugin error : ", e);
                throw e;
            }
        }
        return target;
    }
}
