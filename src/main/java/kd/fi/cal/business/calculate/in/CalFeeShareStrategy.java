/*
 * Allocates fee-share records onto cost calculation result rows and queues the resulting bills and
 * updates for saving. The constructor builds a data holder from the records. It takes a config
 * helper from that holder and builds a result holder from the helper. execute runs doExecute in a
 * new transaction: for each record not yet shared and each non-main entry row, it finds the main
 * and non-main cost result rows by calentryid and calls shareCostRecord on each. That method
 * converts the share amount into the cost record's local currency and routes it to standard-cost
 * difference bills, cost adjustment bills or write-back updates. At the end the result holder
 * writes everything to the database at once.
 */
package kd.fi.cal.business.calculate.in;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;

/**
 * @description: 核算成本分摊策略类
 */

public class CalFeeShareStrategy {
	
	/**
	 * Holds the input records and lookup maps; because the field has the same name as its type,
	 * the bare name FeeShareDataHolder used in expressions refers to this field.
	 */
	private FeeShareDataHolder FeeShareDataHolder; 
	private FeeShareConfigHelper feeShareConfigHelper;
	/**
	 * Accumulates every pending bill, amount update and detail record; nothing reaches the
	 * database until saveToDB is called at the end of doExecute.
	 */
	private FeeShareResultHolder feeShareResultHolder;
	private static Log log = LogFactory.getLog(CalFeeShareStrategy.class);
	/**
	 * Chooses between the actual and the estimated fee-share paths in shareCostRecord.
	 */
	private boolean isActualFeeShare;
	
	/**
	 * The three helpers must be built in this order, since the config helper comes from the data
	 * holder and the result holder needs the config helper; each stage logs its own error and
	 * rethrows, so the log shows which stage failed.
	 */
	public CalFeeShareStrategy(List<DynamicObject> feeShareRecords) {
        try {
        	this.FeeShareDataHolder = new FeeShareDataHolder(feeShareRecords);
        	log.info("FeeShareDataHolder--init--end");
        } catch (Exception e) {
        	log.error("FeeShareDataHolder--init", e);
        	throw e;
		} 
        
        try {
        	this.feeShareConfigHelper = FeeShareDataHolder.getFeeShareConfigHelper();
        	log.info("feeShareConfigHelper--init--end");
        } catch (Exception e) {
        	log.error("feeShareConfigHelper--init", e);
        	throw e;
		}  
        try {
        	this.feeShareResultHolder = new FeeShareResultHolder(this.feeShareConfigHelper);
        	log.info("feeShareResultHolder--init--end");
        } catch (Exception e) {
        	log.error("feeShareResultHolder--init", e);
        	throw e;
		} 
        // Read only after the config helper exists, and fixed for the life of this object.
        this.isActualFeeShare = this.feeShareConfigHelper.isActualFeeShare();

	}
	
    /**
     * Runs in a requires-new transaction, separate from any caller transaction; the handle is
     * closed whether doExecute returns or throws.
     */
    public void execute() {
    	// 开启新事务
        try (TXHandle h = TX.requiresNew()) {
            doExecute();
        } 
    }
	
	private void doExecute() {
		List<DynamicObject> feeShareRecords = this.FeeShareDataHolder.getFeeShareRecords();
		Map<Long, DynamicObject> recordId2FeeShareRecMainEntryMap = this.FeeShareDataHolder.getRecordId2FeeShareRecMainEntryMap();
		Map<Long, DynamicObject> mainCostRecordEntryMap = this.FeeShareDataHolder.getMainCostRecordEntryMap();
		Map<Long, List<DynamicObject>> notMainCostRecordEntryMap = this.FeeShareDataHolder.getNotMainCostRecordEntryMap();
		Set<Long> feeSharedIds = this.FeeShareDataHolder.getFeeSharedIds();

		for (int i = 0; i < feeShareRecords.size(); i++) {
			DynamicObject feeShareRecord = feeShareRecords.get(i);
			
			Long feeShareRecordId = feeShareRecord.getLong("id");
			// Records already in the shared set are skipped so the same fee is not allocated
			// twice.
			if(feeSharedIds.contains(feeShareRecordId)){
				continue;
			}

			DynamicObject mainEntryRow = recordId2FeeShareRecMainEntryMap.get(feeShareRecordId);

			DynamicObjectCollection feeShareRecordEntry = feeShareRecord.getDynamicObjectCollection("entry");
			for (DynamicObject feeShareRecordEntryRow : feeShareRecordEntry) {
				// Rows flagged ismianbill are skipped; only the other rows receive a share.
				boolean isMainBill = feeShareRecordEntryRow.getBoolean("ismianbill");
				if (isMainBill) {
					continue;
				}
				Long calBillEntryId = feeShareRecordEntryRow.getLong("calentryid");

				// 主成本计算的成本结果记录
				DynamicObject mainCostRecordEntryRow = mainCostRecordEntryMap.get(calBillEntryId);
				try {
					shareCostRecord(mainEntryRow, mainCostRecordEntryRow, feeShareRecordEntryRow);
				} catch (Exception e) {
					log.error("shareCostRecord--main--error", e);
					throw e;
				}
				
				// 非主成本计算的成本结果记录
				List<DynamicObject> notMainCostRecordEntryRows = notMainCostRecordEntryMap.get(calBillEntryId);
				// Non-main cost records are optional, so a missing or empty list just moves on to
				// the next entry row.
				if(notMainCostRecordEntryRows == null || notMainCostRecordEntryRows.isEmpty()){
					continue;
				}
				for(DynamicObject notMainCostRecordEntryRow : notMainCostRecordEntryRows){
					try {
						shareCostRecord(mainEntryRow, notMainCostRecordEntryRow, feeShareRecordEntryRow);
					} catch (Exception e) {
						log.error("shareCostRecord--notmain--error", e);
						throw e;
					}
				}
			}
		}
		// Called once after all rows are processed, with the full record list including skipped
		// records.
		this.feeShareResultHolder.addFeeShareRecordBizShareAmount(feeShareRecords);
		log.info("feeShareResultHolder.saveToDB--start");
		try {
			this.feeShareResultHolder.saveToDB();
		} catch (Exception e) {
			log.error("shareCostRecord--saveToDB--error", e);
			throw e;
		}
		log.info("feeShareResultHolder.saveToDB--end");
	}
	
	/**
	 * @param mainEntryRow:入库成本分摊记录分录行
	 * @param costRecordEntryRow:核算成本核算结果分录行
	 * @param feeShareRecordEntryRow ：分摊记录分录行
	 */
	private void shareCostRecord(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow, DynamicObject feeShareRecordEntryRow) {
		// A missing cost record stops the run with a business error instead of allocating to
		// nothing.
		if (costRecordEntryRow == null) {
			String msg = ResManager.loadKDString("分摊勾稽记录中涉及的核算成本记录已被删除，需要在分布式事务里面解锁数据，然后反分摊重新分摊。", "CalFeeShareStrategy_0",
					"fi-cal-business", new Object[0]);
			throw new KDBizException(msg);
		} 
		
		Map<Long, Integer> apBillEntryId2SeqMap = this.FeeShareDataHolder.getApBillEntryId2SeqMap();
		Map<Long, Long> costAccountExrateTableMap = this.FeeShareDataHolder.getCostAccountExrateTableMap();
		Map<Long, Date> apBillEntryId2ExratedateMap = this.FeeShareDataHolder.getApBillEntryId2ExratedateMap();
		Set<Long> adjustBusApBillIds = this.FeeShareDataHolder.getAdjustBusApBillIds();
		
		
		// The entry row's parent is the cost record header, which supplies the organization, local
		// currency and cost account.
		DynamicObject asstBillParent = (DynamicObject) costRecordEntryRow.getParent();
		
		Long calOrgId = asstBillParent.getDynamicObject("calorg").getLong("id");
        DynamicObject billCurrency = asstBillParent.getDynamicObject("localcurrency");
        boolean isExpenseItemFeeShare = this.feeShareConfigHelper.isExpenseItemFeeShare(mainEntryRow);
        
		long asstBillHeadId = asstBillParent.getLong("id");
		long asstBillEntryId = costRecordEntryRow.getLong("id");

		long apBillHeadId = mainEntryRow.getLong("billid");
		long apBillEntryId = mainEntryRow.getLong("billentryid");

		long shareId = ((DynamicObject) feeShareRecordEntryRow.getParent()).getLong("id");
		String accountType = costRecordEntryRow.getString("accounttype");
		boolean enablestandardcost = asstBillParent.getDynamicObject("costaccount").getBoolean("enablestandardcost");

		BigDecimal shareBaseAmount = feeShareRecordEntryRow.getBigDecimal("shareamount");
		

		// 分摊金额折算为核算成本记录的本位币金额
		long costAccount = asstBillParent.getDynamicObject("costaccount").getLong("id");
		// Converts shareamount from the share currency into the header's local currency, using the
		// cost account's exchange rate table and the AP bill entry's exchange date.
		BigDecimal shareBillAmount = this.feeShareConfigHelper.getToSourceAmtNew(feeShareRecordEntryRow.getDynamicObject("sharecurrency"), costAccountExrateTableMap.get(costAccount), shareBaseAmount, billCurrency, apBillEntryId2ExratedateMap.get(apBillEntryId));
		

		// Only estimated shares can be flagged as adjust-bus AP bills; on the actual path this is
		// always false.
		boolean isAdjustBusApBill = !this.isActualFeeShare && adjustBusApBillIds.contains(apBillHeadId);

		// Standard-cost rows always get a fee-difference bill; other rows get one only when their
		// cost account enables standard cost, and then go on to adjust or write back.
		if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
			// 标准成本核算
			this.feeShareResultHolder.addStdDiffBill(mainEntryRow, costRecordEntryRow, shareBillAmount, shareId, CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue(), apBillEntryId2SeqMap, isAdjustBusApBill);
			if(this.isActualFeeShare && isExpenseItemFeeShare){
				this.feeShareResultHolder.addTotalShareFeeRecord(shareId, asstBillEntryId, shareBillAmount);
			}
		} else {
			// 非标准成本核算
			if (enablestandardcost) {
				// 启用标准成本生成标准成本差异调整单
				this.feeShareResultHolder.addStdDiffBill(mainEntryRow, costRecordEntryRow, shareBillAmount, shareId, CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue(), apBillEntryId2SeqMap, isAdjustBusApBill);
			}

			// When no write-back applies, the share becomes a cost adjustment bill; otherwise the
			// amount is added onto the cost record itself.
			if(this.feeShareConfigHelper.isNoWriteBack(costRecordEntryRow,mainEntryRow,isExpenseItemFeeShare)){
				// 不回写：生成成本调整单
	            this.feeShareResultHolder.addCostAdjustBill(mainEntryRow, costRecordEntryRow, shareBillAmount, shareId, CostAdjustBillDiffTypeEnum.ACT_COST.getValue(), apBillEntryId2SeqMap, isAdjustBusApBill, feeShareRecordEntryRow);
	            if(this.isActualFeeShare && isExpenseItemFeeShare){
					this.feeShareResultHolder.addTotalShareFeeRecord(shareId, asstBillEntryId, shareBillAmount);
				}
			} else {
				// 回写：累加成本计算结果的金额，并记录分摊明细
				this.feeShareResultHolder.addCostRecordAmtUpdateParams(costRecordEntryRow,shareBillAmount, mainEntryRow);
	            if(this.isActualFeeShare){
		            // Actual detail records take the converted amount twice, while estimated ones
		            // keep the converted amount and the original base amount plus the entry
		            // sequence map.
		            this.feeShareResultHolder.addFeeShareDetaiRecord(mainEntryRow, costRecordEntryRow, shareBillAmount, shareBillAmount, shareId);
	            } else{
		            this.feeShareResultHolder.addEstFeeShareDetaiRecord(mainEntryRow, costRecordEntryRow, shareBillAmount, shareBaseAmount, shareId, apBillEntryId2SeqMap);
	            }
			}
		} 
		
		// Applies after any of the branches above whenever an actual share is on an expense item.
		if(this.isActualFeeShare && isExpenseItemFeeShare){
			this.feeShareResultHolder.addCostRecordTotalFeeIsAllocateUpdateParams(shareBillAmount, asstBillEntryId, asstBillHeadId);
		}
	}

}
