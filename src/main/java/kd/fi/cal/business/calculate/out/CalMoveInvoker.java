/*
 * Runs cost calculations while holding distributed locks taken through CalMoveDlock. The locks are
 * keyed by cost adjustment bills, initial calculation bills, or cost record ids. Each locking
 * method registers releaseLock in a finally block, so its locks are closed only when the
 * surrounding transaction ends, whether it commits or rolls back. Moving-average results from
 * doCal are error rows, and doCalThrowExp and showCalMoveErrorMsgs turn them into one
 * KDBizException. FIFO and standard cost calculators run after locking. In doCalMoveAndFifoByMatWf
 * they share one group cost map with the moving-average calculator.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.fi.cal.business.process.inner.CalMoveDlock;

/**
 * 调用核算的执行入口类
 *
 */
public class CalMoveInvoker{

	public CalMoveInvoker() {
		super();
	}
	
	/**
	 * 按成本调整单加锁后执行移动加权核算
	 * @param billIds
	 */
	public void doCalAdjBill(final Long[] billIds, String entityName,String opType){
			
		// Collected before the calculation so that the finally block can hand every acquired lock
		// to releaseLock, even if locking or the calculation fails.
		List<DLock> locks = new ArrayList<>(16);
		try{
			CalMoveDlock calMoveDlock = new CalMoveDlock();
			// Duplicate bill ids collapse in the set, so each bill is locked once.
			Set<Long> billIdSets = new HashSet<>(Arrays.asList(billIds));
			Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByCostAdjust(billIdSets);
			locks.addAll(keyLockMap.values());
			
			// The algorithm context is closed as soon as the moving-average calculation returns,
			// while the locks stay held until the transaction ends.
			try (AlgoContext context = Algo.newContext()) {
				this.doCalThrowExp(billIds, entityName,opType,null);
			}
			
		}finally{
			this.releaseLock(locks);
		}
	}
	/**先进先出： 按成本调整单加锁后执行FIFO核算
	 * @param billIds
	 * @param costAccountId
	 */
	public void doCalAdjBillFifo(Long[] billIds,String entityName,String opType,long costAccountId) {
		List<DLock> locks = new ArrayList<>(16);
		try{
			CalMoveDlock calMoveDlock = new CalMoveDlock();
			Set<Long> billIdSets = new HashSet<>(Arrays.asList(billIds));
			Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByCostAdjust(billIdSets);
			locks.addAll(keyLockMap.values());
			
			FIFOCalculate fifoCal = new FIFOCalculate(billIds, entityName, opType, costAccountId);		
			fifoCal.calculate();			
			}finally{
			this.releaseLock(locks);
			}
	}
	
	/**
	 * The locks are not closed here; the listener closes them in onEnded, so they cover the whole
	 * transaction rather than just this method. The rollback flag is ignored, so they are released
	 * on commit and on rollback alike.
	 */
	void releaseLock(final List<DLock> locks) {
		CommitListener commitListener = new CommitListener() {
			@Override
			public void onEnded(boolean rollbacked) {

				for (DLock lock : locks) {
					lock.close();
				}
			}
		};
		TX.addCommitListener(commitListener);
	}
	
	/**
	 * 按初始核算单加锁后执行移动加权核算
	 * @param billIds
	 */
	public void doCalInitBill(final Long[] billIds, String entityName,String opType,final long costAccId){
		//事务结束，释放全部的锁.
		List<DLock> locks = new ArrayList<>(16);
		try{
			CalMoveDlock calMoveDlock = new CalMoveDlock();
			Set<Long> billIdSets = new HashSet<>(Arrays.asList(billIds));
			Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByInitCalBill(billIdSets);
			locks.addAll(keyLockMap.values());
	
			try (AlgoContext context = Algo.newContext()) {
				this.doCalThrowExp(billIds, entityName,opType,costAccId);
			}
			
		}finally{
			releaseLock(locks);
			
		}
	}
	
	
	/**
	 * 按初始核算单加锁后执行FIFO核算
	 * @param billIds
	 */
	public void doCalInitBillFifo(final Long[] billIds, String entityName,String opType,long costAccountId){
		List<DLock> locks = new ArrayList<>(16);
		try{
			CalMoveDlock calMoveDlock = new CalMoveDlock();
			Set<Long> billIdSets = new HashSet<>(Arrays.asList(billIds));
			Map<String, DLock> keyLockMap = calMoveDlock.addLockBatchByInitCalBill(billIdSets);
			locks.addAll(keyLockMap.values());
			
			FIFOCalculate cal = new FIFOCalculate(billIds, entityName, opType, costAccountId);
			cal.calculate();
		}finally{
			releaseLock(locks);
		}
	}
	
	/**
	 * 执行核算，有错误信息时抛出异常
	 * @param billIds
	 */
	public void doCalThrowExp(Long[] billIds, String entityName,String opType,Long costAccId){
		// A null result means no errors were returned.
		Collection<Object[]> errorBillInfo = this.doCal(billIds,entityName,opType,costAccId);
		if(errorBillInfo !=null){
			StringBuilder errorMsgSb = new StringBuilder();
			for(Object[] objs : errorBillInfo){
				// 取第二个错误信息字段
				String errorMsg = (String)objs[1];
				errorMsgSb.append(errorMsg).append("\r\n");
			}
			// An empty error collection gives an empty message, and then nothing is thrown.
			if(errorMsgSb.length()>0){
				throw new KDBizException(errorMsgSb.toString());
			}
		}
	}	
	
	private Collection<Object[]> doCal(Long[] billIds, String entityName,String opType,Long costAccId) {
		
		
		MoveAddAverageCalculate4Sync calMov = null;
		// Without a cost account id, the constructor taking an empty string is used; otherwise the
		// one taking the account id is used.
		if(costAccId==null)
			calMov = new MoveAddAverageCalculate4Sync(billIds, entityName, opType,"");  
		else
			calMov=new MoveAddAverageCalculate4Sync(billIds, entityName, opType,costAccId.longValue());
		// beforeCalculate prepares the data set that doCalculate consumes, so the two calls must
		// run in this order.
		DataSet dataSet = calMov.beforeCalculate();
		Collection<Object[]> errorBillInfo = calMov.doCalculate(dataSet);
		return errorBillInfo;

	}
	
	/**
	 * 先执行移动加权核算和标准成本核算，再按各核算账簿执行FIFO核算，以costAcctIds区分账簿
	 * 
	 * @param notCalculatedCostRecordEntry
	 * @param costRecordIdSet
	 * @param totalGroupCost
	 * @param costAcctIds
	 * @param totalSrcBillNos
	 */
	public void doCalMoveAndFifoByMatWf(Map<Long, DynamicObject> notCalculatedCostRecordEntry,Set<Long> costRecordIdSet,Map<String, BigDecimal> totalGroupCost,Set<Long> costAcctIds, Map<String, String> totalSrcBillNos){
		//事务结束，释放全部的锁
		Map<String, DLock> keyLockMap = new HashMap<>(16);
		// The method returns before taking any lock when there are no entries to calculate.
		if(notCalculatedCostRecordEntry.isEmpty()) // 若核算的增加单据为空，则直接返回，不用核算
			return;
		
		List<DLock> locks = new ArrayList<>(16);
		
		try{
			CalMoveDlock calMoveDlock = new CalMoveDlock();
			keyLockMap = calMoveDlock.addLockBatchByCostRecordId(costRecordIdSet);
			locks.addAll(keyLockMap.values());
			
			// The moving-average calculator receives both the cost record ids and the ids of the
			// entries not yet calculated.
			MoveAddAverageCalculate4Sync movedCalculator=new MoveAddAverageCalculate4Sync(costRecordIdSet.toArray(new Long[(int)costRecordIdSet.size()]), 
					notCalculatedCostRecordEntry.keySet().toArray(new Long[(int)notCalculatedCostRecordEntry.size()]), "cal_costrecord", "1");
			StandardCostCalculate standardCalculator = new StandardCostCalculate(costRecordIdSet,notCalculatedCostRecordEntry.keySet());
			// The same totalGroupCost map is given to the standard, moving-average and FIFO
			// calculators.
			standardCalculator.putGroupCost(totalGroupCost);
			movedCalculator.putGroupCost(totalGroupCost);
			movedCalculator.putSrcBillNoMap(totalSrcBillNos);
			DataSet dataSet = movedCalculator.beforeCalculate();

			Collection<Object[]> errorMsgs = movedCalculator.doCalculate(dataSet);
			
			// Moving-average errors throw here, so the standard and FIFO calculations never run
			// after a failed moving-average step.
			showCalMoveErrorMsgs(errorMsgs);
			
			standardCalculator.calculate();
			// FIFO is run once per cost account id, each time over the same records and entries.
			for (Long costAcctId : costAcctIds) {
 				FIFOCalculate fifoCal = new FIFOCalculate(costRecordIdSet.toArray(new Long[0]),"cal_costrecord","1",costAcctId.longValue());
 				fifoCal.setBillEntryIds(notCalculatedCostRecordEntry.keySet().toArray(new Long[(int)notCalculatedCostRecordEntry.size()]));
 				fifoCal.putGroupCost(totalGroupCost);
 				fifoCal.calculate();
 			}

		}finally{
			releaseLock(locks);
		}

	}
	
	private void showCalMoveErrorMsgs(Collection<Object[]> errorMsgs) {
		//核算失败 报错，并回滚
		if(errorMsgs !=null && !errorMsgs.isEmpty()){
			StringBuilder errMsg = new StringBuilder();
			for(Object[] errorMsgObjs : errorMsgs){
				String errorMsg = (String)errorMsgObjs[1];
				// Messages are joined with a newline, unlike doCalThrowExp, which uses CRLF.
				errMsg.append(errorMsg).append("\n");
			}
			throw new KDBizException(errMsg.toString());
			}		
		}
	
}
