/*
 * Checks the given business bills for cost-accounting documents that already have vouchers and
 * records a type "3" error against each affected bill. Cost records (cal_costrecord) found by
 * bizbillid count when isvoucher is set or when an ai_daptracker row names them as sourcebillid.
 * checkAdjBill then takes the cost record ids and finds cost adjustment bills, standard cost
 * difference bills and the difference group bills those reference. Any of these that has an
 * ai_daptracker row yields an error that costIdInvIdMap maps back to the business bill.
 */
package kd.fi.cal.business.process.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;

import org.apache.poi.util.StringUtil;

public class CheckVoucherProcess
        extends AbstractBizProcessor {
    private static final Log logger = LogFactory.getLog(CheckVoucherProcess.class);

    @Override
    public void doProcessor(Map collArguments, DynamicObject[] bizBills) {
    	logger.info("CheckVoucherProcess-进入处理器");
        // Uses primary keys because cost records point to their business bill through bizbillid.
        Set<Object> set = new HashSet<>(bizBills.length);
        for (DynamicObject info : bizBills) {
            set.add(info.getPkValue());
        }
        QFilter q = new QFilter("bizbillid", "in", set);
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_costrecord", "id,billno,bizbillid,isvoucher", (new QFilter[]{q}));
        // Maps each cost record id to its business bill id; checkAdjBill uses it to send each
        // document error back to a business bill.
        Map<Long, Long> costIdInvIdMap = new HashMap<Long,Long>(16);
        Map<Long,DynamicObject> costRecordMap = new HashMap<Long,DynamicObject>(16);
        Set<Long> costrecordIdSets = new HashSet<Long>(16);
        if (coll != null && coll.size() > 0) {

            // Business bill id to the numbers of its voucher-bearing cost records; a Set keeps a
            // record flagged both by isvoucher and by a tracker row from being listed twice.
            Map<Long, Set<String>> map = new HashMap<Long,Set<String>>(16);
            for (DynamicObject info : coll) {
                Long costrecordId = info.getLong("id");
                costRecordMap.put(costrecordId, info);
                costrecordIdSets.add(costrecordId);
                costIdInvIdMap.put(costrecordId,info.getLong("bizbillid"));
                boolean isVoucher = info.getBoolean("isvoucher");
                if(isVoucher){
                	Set<String> costRecNos = map.computeIfAbsent(info.getLong("bizbillid"), k -> new HashSet<String>(16));
                	costRecNos.add(info.getString("billno"));
                }
            }
            if(costrecordIdSets != null && costrecordIdSets.size() > 0) {
                QFilter filter = new QFilter("sourcebillid","in",costrecordIdSets);
                // A record with a tracker row is treated as vouchered even when isvoucher is
                // false.
                DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker", "sourcebillid", new QFilter[]{filter});
                if(daptrackers != null && daptrackers.size() > 0) {
                    for(DynamicObject daptracker : daptrackers) {
                        Long sourcebillid = daptracker.getLong("sourcebillid");
                        DynamicObject costRecord = costRecordMap.get(sourcebillid);
                        if(costRecord != null) {
                        	long bizBillId = costRecord.getLong("bizbillid");
                            String billNo = costRecord.getString("billno");
                            Set<String> billNos =  map.get(bizBillId);
                            if(billNos != null){
                            	 billNos.add(billNo);
                            }else {
                            	billNos = new HashSet<String>(16);
                            	billNos.add(billNo);
                            	 map.put(bizBillId, billNos);
                            }
                           
                        }
                    }
                }
            }
            
            for(Map.Entry<Long,Set<String>> entry : map.entrySet()){
            	 long bizBillId = entry.getKey();
            	 // Produces one error per business bill, for example "CR001,CR002" when two of its
            	 // cost records have vouchers; the order follows the HashSet.
            	 String billnos  = StringUtil.join((Object[])entry.getValue().toArray(), ",");
            	 String msg = String.format(ResManager.loadKDString("存在已生成凭证的核算成本记录：%1$s", "CheckVoucherProcess_0", "fi-cal-business", new Object[0]), new Object[] {billnos });
                  addErrorMsg(bizBillId,"3", msg);
            }
        }
        // Runs even when no cost records were found; the map is then empty and checkAdjBill does
        // nothing.
        checkAdjBill(costIdInvIdMap);

    }
    

    private void checkAdjBill(Map<Long, Long> costIdInvIdMap) {
        if(costIdInvIdMap != null && costIdInvIdMap.size() > 0) {
            logger.info("CheckVoucherProcess-costIdInvIdMap："+costIdInvIdMap.keySet());
            // Entry invbillid holds a cost record id, so the map keys (cost record ids) are used
            // as the filter.
            QFilter adjustFilter = new QFilter("entryentity.invbillid", "in", costIdInvIdMap.keySet());
            DynamicObjectCollection adjustColl = QueryServiceHelper.query("cal_costadjustbill"
                    , "id,billno,isvoucher,createtype,difftype,entryentity.invbillid as invbillid",
                    new QFilter[] { adjustFilter });

            DynamicObjectCollection stdDiffcoll = QueryServiceHelper.query("cal_stdcostdiffbill"
                    , "id,billno,isvoucher,createtype,entryentity.invbillid as invbillid,entryentity.groupdiffbillid as groupdiffbillid",
                    new QFilter[] { adjustFilter });
            Map<Long,Set<Long>> invBillAndGroupBillMap = new HashMap<Long, Set<Long>>(16);
            Set<Long> allGroupBillSet = new HashSet<Long>(16);
            // Each row is one entry of a standard cost difference bill, so one bill can appear
            // several times with different invbillid values.
            for (DynamicObject stdDiffBill : stdDiffcoll) {
            	Long groupDiffBillId = stdDiffBill.getLong("groupdiffbillid");
            	Long invbillid = stdDiffBill.getLong("invbillid");
            	// An id of 0 means the entry belongs to no group bill, so the row is skipped.
            	if(Long.compare(groupDiffBillId, 0) == 0) {
            		continue;
            	}
            	  Set<Long> groupBillSet = invBillAndGroupBillMap.get(invbillid);
            	  if(groupBillSet == null) {
            		  groupBillSet = new HashSet<Long>(16);
            	  }
            	  groupBillSet.add(groupDiffBillId);
            	  // Builds cost record id to group bill ids, for example cost record 100 with
            	  // entries in group bills 900 and 901 gives 100 -> {900, 901}.
            	  invBillAndGroupBillMap.put(invbillid, groupBillSet);
            	  allGroupBillSet.add(groupDiffBillId);
            }
            String diffGroupBillMsg = ResManager.loadKDString("存在已生成凭证的%1$s的标准成本差异合并单“%2$s”,不允许反审核。", "CheckVoucherProcess_1", "fi-cal-business", new Object[0]);
            String  stdDiffBillMsg = ResManager.loadKDString("存在已生成凭证的“%1$s”的标准成本差异单“%2$s”，不允许反审核。", "CheckVoucherProcess_2", "fi-cal-business", new Object[0]);
            String adjustBillMsg = ResManager.loadKDString("存在已生成凭证的“%1$s”的成本调整单“%2$s”,不允许反审核。", "SyncBizBill4UnAuditServiceProcess_10", "fi-cal-business", new Object[0]);
            if(!allGroupBillSet.isEmpty()) {
            	DynamicObjectCollection  groupBillColl = QueryServiceHelper.query("cal_costdiffgroupbill"
            			, "id,billno,isvoucher,createtype",
            			new QFilter[] { new QFilter("id", "in", allGroupBillSet) });
            	// The group bill rows carry no invbillid, so invBillAndGroupBillMap is passed to
            	// find the cost record from the group bill id.
            	addNoVoucherMsgByColls(groupBillColl,costIdInvIdMap,invBillAndGroupBillMap,diffGroupBillMsg);
            }
            
            // Passing null makes the helper read invbillid straight from each row.
            addNoVoucherMsgByColls(adjustColl,costIdInvIdMap,null,adjustBillMsg);

            addNoVoucherMsgByColls(stdDiffcoll,costIdInvIdMap,null,stdDiffBillMsg);

        }
    }

	/**
	 * Keys the rows by document id and queries ai_daptracker for those ids; each tracker row whose
	 * document is found yields a formatted message with the create-type description and bill
	 * number, which is recorded against the business bill.
	 */
	private void addNoVoucherMsgByColls(DynamicObjectCollection coll,Map<Long, Long> costIdInvIdMap,Map<Long,Set<Long>> invBillAndGroupBillMap, String errorMsg) {
		Map<Long,DynamicObject> costadjustbillMap = new HashMap<Long,DynamicObject>(16);
		Set<Long> costadjustbillidSets = new HashSet<Long>(16);
		for (DynamicObject info : coll) {
		    Long costadjustbillId = info.getLong("id");
		    // Rows from entry-level queries share a document id, so only the last row per document
		    // is kept and its invbillid is the one used.
		    costadjustbillMap.put(costadjustbillId, info);
		    costadjustbillidSets.add(costadjustbillId);
		    
		}
		if(costadjustbillidSets != null && costadjustbillidSets.size() > 0) {
		    QFilter costadjustfilter = new QFilter("sourcebillid","in",costadjustbillidSets);
		    DynamicObjectCollection costadjustdaptrackers = QueryServiceHelper.query("ai_daptracker", "sourcebillid", new QFilter[]{costadjustfilter});
		    if(costadjustdaptrackers != null && costadjustdaptrackers.size() > 0) {
		    	for(DynamicObject costadjustdaptracker : costadjustdaptrackers) {
		            Long sourcebillid = costadjustdaptracker.getLong("sourcebillid");
		            DynamicObject row = costadjustbillMap.get(sourcebillid);
		            if (row != null) {
		            	String createType = row.getString("createtype");
		            	String typeName = CostAdjustBilCreateTypeEnum.getEnumDesc(createType);
		                String msg = String.format(errorMsg, new Object[] {typeName,row.getString("billno")});
		                long invBillid = 0L;
		                if(invBillAndGroupBillMap!=null) {
		                	// Takes the first cost record, in HashMap order, whose group set
		                	// contains this group bill, for example group bill 900 resolves to
		                	// cost record 100 in the example above.
		                	for(Map.Entry<Long,Set<Long>> entry : invBillAndGroupBillMap.entrySet()) {
		                	    Set<Long> groupBillSet = entry.getValue();
		                	    if(entry.getValue().contains(sourcebillid)) {
		                	    	invBillid = entry.getKey();
		                	    	break ;
		                	    }
		                	}
		                }else {
		                	invBillid = row.getLong("invbillid");
		                }
		                // Converts the cost record id to its business bill id, for example cost
		                // record 100 to business bill 7, so the error lands on the bill being
		                // processed.
		                long invId = costIdInvIdMap.get(invBillid);
		                addErrorMsg(invId, "3", msg);
		            }
		        }
		    }
		}
	
	}

}
