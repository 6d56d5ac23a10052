/*
 * Gathers, for a batch of cost records, the ids of vouchers already made for them, either on the
 * record itself or on related downstream bills, and appends each as bill type, voucher id and
 * record id to the inherited builder. getCacheId reads the records and appends any voucher id a
 * record carries directly. Otherwise it sorts the record's business bill, entry or own id into
 * per-path sets, with maps leading back to the record ids. Private query helpers follow those ids
 * through verify records, payable and receivable bills, material collection and allocation bills
 * and finish cost transfer bills, passing each bill-to-record map to queryOtherBillVoucher.
 * getDataSetCacheId is returned only after every path has been queried.
 */
package kd.fi.cal.business.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.enums.DischargeTypeEnum;

public class CostRecordAccount4Frm extends AbstractAccount4Frm {
   public CostRecordAccount4Frm(Map<String, Object> paramMap) {
      super(paramMap);
   }

   @Override
   public Set<String> getCacheId() {
      // One row is read per record entry, because entry.bizbillentryid is selected. A record with
      // several entries is therefore seen several times, and the same directly held voucher id can
      // be appended more than once.
      String selectFields = "id,bizbillid,entry.bizbillentryid as bizbillentryid,bizentityobject,dischargetype,issplitcreate,writeoffstatus,isfivoucher,fivoucherid,istempvoucher,tempvoucherid,isdischargevoucher,dischargevoucherid,iscostcarryover,carryovervoucherid,isfeevoucher,feevoucherid";
      DataSet billDS = this.getDataSetByPartition(this.billIds, selectFields, this.billType);
      Set<Long> purWFBizBillIds = new HashSet<>(16);
      Set<Long> busBillSrcBizBillEntryIds = new HashSet<>(16);
      Set<Long> busChargedBillBizBillIds = new HashSet<>(16);
      Set<Long> saloutBillIds = new HashSet<>(16);
      Set<Long> mftInBillCRIds = new HashSet<>(16);
      Set<Long> mftProOrderIds = new HashSet<>(16);
      // Maps a business bill id to the cost record ids built from it. The AP bill, AR, material
      // allocation and charged business bill helpers all resolve downstream bills back to records
      // through maps of this shape.
      Map<Long, Set<Long>> bizbill2CalBillIdsMap = new HashMap<>(4);
      // Filled only for split-created, BILLCOMECLEAR records with write-off status A. Only the
      // charged business bill path reads it, so other records never reach that path.
      Map<Long, Set<Long>> bizbill2ChargeCalBillIdsMap = new HashMap<>(4);
      // Keyed by business bill entry id rather than bill id. The AP business bill lookup matches
      // on source entry id, so it needs the finer key.
      Map<Long, Set<Long>> bizbillEntry2CalBillIdsMap = new HashMap<>(4);

      for (Row row : billDS) {
         Long calbillId = row.getLong("id");
         Long bizbillid = row.getLong("bizbillid");
         Long bizbillentryid = row.getLong("bizbillentryid");
         String bizentityobject = row.getString("bizentityobject");
         String dischargetype = row.getString("dischargetype");
         boolean issplitcreate = row.getBoolean("issplitcreate");
         String writeoffstatus = row.getString("writeoffstatus");
         boolean isfivoucher = row.getBoolean("isfivoucher");
         Long fivoucherid = row.getLong("fivoucherid");
         boolean istempvoucher = row.getBoolean("istempvoucher");
         Long tempvoucherid = row.getLong("tempvoucherid");
         boolean isdischargevoucher = row.getBoolean("isdischargevoucher");
         Long dischargevoucherid = row.getLong("dischargevoucherid");
         boolean iscostcarryover = row.getBoolean("iscostcarryover");
         Long carryovervoucherid = row.getLong("carryovervoucherid");
         boolean isfeevoucher = row.getBoolean("isfeevoucher");
         Long feevoucherid = row.getLong("feevoucherid");
         // Four independent chains follow: final, temp, discharge and carry-over voucher. Each
         // appends the record's own voucher when its flag is set, and otherwise may queue the
         // record for a downstream search. For example, a record with no voucher flags,
         // BILLCOMECLEAR, split-created and status A is queued in the first chain for the AP bill
         // path and in the third for the charged business bill path.
         if (isfivoucher) {
            this.builder.append(new Object[]{this.billType, fivoucherid, calbillId});
         } else if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargetype) && issplitcreate && "A".equals(writeoffstatus)) {
            purWFBizBillIds.add(bizbillid);
            Set<Long> calBillIds = bizbill2CalBillIdsMap.computeIfAbsent(bizbillid, (k) -> {
               return new HashSet<>(4);
            });
            calBillIds.add(calbillId);
            Set<Long> chargecalBillIds = bizbill2ChargeCalBillIdsMap.computeIfAbsent(bizbillid, (k) -> {
               return new HashSet<>(4);
            });
            chargecalBillIds.add(calbillId);
         } else if (DischargeTypeEnum.UNCLEAR.getValue().equals(dischargetype)) {
            busBillSrcBizBillEntryIds.add(bizbillentryid);
            Set<Long> calBillIds = bizbill2CalBillIdsMap.computeIfAbsent(bizbillid, (k) -> {
               return new HashSet<>(4);
            });
            calBillIds.add(calbillId);
            Set<Long> entryCalBillIds = bizbillEntry2CalBillIdsMap.computeIfAbsent(bizbillentryid, (k) -> {
               return new HashSet<>(4);
            });
            entryCalBillIds.add(calbillId);
         }

         // Non-split BILLCOMECLEAR records without a temp voucher are queued by entry id, so their
         // vouchers are sought on AP business bills.
         if (istempvoucher) {
            this.builder.append(new Object[]{this.billType, tempvoucherid, calbillId});
         } else if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargetype) && !issplitcreate) {
            busBillSrcBizBillEntryIds.add(bizbillentryid);
            Set<Long> calBillIds = bizbill2CalBillIdsMap.computeIfAbsent(bizbillid, (k) -> {
               return new HashSet<>(4);
            });
            calBillIds.add(calbillId);
            Set<Long> entryCalBillIds = bizbillEntry2CalBillIdsMap.computeIfAbsent(bizbillentryid, (k) -> {
               return new HashSet<>(4);
            });
            entryCalBillIds.add(calbillId);
         }

         // Uses the same condition as the first chain's AP bill branch, but queues the bill for
         // the charged business bill path instead.
         if (isdischargevoucher) {
            this.builder.append(new Object[]{this.billType, dischargevoucherid, calbillId});
         } else if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargetype) && issplitcreate && "A".equals(writeoffstatus)) {
            busChargedBillBizBillIds.add(bizbillid);
            Set<Long> calBillIds = bizbill2CalBillIdsMap.computeIfAbsent(bizbillid, (k) -> {
               return new HashSet<>(4);
            });
            calBillIds.add(calbillId);
            Set<Long> chargecalBillIds = bizbill2ChargeCalBillIdsMap.computeIfAbsent(bizbillid, (k) -> {
               return new HashSet<>(4);
            });
            chargecalBillIds.add(calbillId);
         }

         // Sales-out records without a carry-over voucher are queued for the receivable path
         // through AR verify records.
         if (iscostcarryover) {
            this.builder.append(new Object[]{this.billType, carryovervoucherid, calbillId});
         } else if ("im_saloutbill".equals(bizentityobject)) {
            saloutBillIds.add(bizbillid);
            Set<Long> calBillIds = bizbill2CalBillIdsMap.computeIfAbsent(bizbillid, (k) -> {
               return new HashSet<>(4);
            });
            calBillIds.add(calbillId);
            Set<Long> entryCalBillIds = bizbillEntry2CalBillIdsMap.computeIfAbsent(bizbillentryid, (k) -> {
               return new HashSet<>(4);
            });
            entryCalBillIds.add(calbillId);
         }

         // Fee vouchers have no downstream fallback; only the id held on the record is used.
         if (isfeevoucher) {
            this.builder.append(new Object[]{this.billType, feevoucherid, calbillId});
         }

         // Production-order records queue their business bill id. Manufacturing in-bill records
         // instead queue the record's own id, because finish cost transfer bills point back to the
         // cost record as their source bill.
         if (!isfivoucher && "im_mdc_mftproorder".equals(bizentityobject)) {
            mftProOrderIds.add(bizbillid);
            Set<Long> calBillIds = bizbill2CalBillIdsMap.computeIfAbsent(bizbillid, (k) -> {
               return new HashSet<>(4);
            });
            calBillIds.add(calbillId);
            Set<Long> entryCalBillIds = bizbillEntry2CalBillIdsMap.computeIfAbsent(bizbillentryid, (k) -> {
               return new HashSet<>(4);
            });
            entryCalBillIds.add(calbillId);
         } else if (!isfivoucher && "im_mdc_mftmanuinbill".equals(bizentityobject)) {
            mftInBillCRIds.add(calbillId);
         }
      }

      // Each helper does nothing when its input set is empty. The helpers do not depend on one
      // another, but all must finish before the cache id is read.
      this.appendOpKeyLog("bizbill2CalBillIdsMap", bizbill2CalBillIdsMap);
      this.queryAPBillVoucher(purWFBizBillIds, bizbill2CalBillIdsMap);
      this.appendOpKeyLog("busBillSrcBizBillEntryIds", busBillSrcBizBillEntryIds);
      this.queryApBusBillVoucher(busBillSrcBizBillEntryIds, bizbillEntry2CalBillIdsMap);
      this.appendOpKeyLog("busChargedBillBizBillIds", busChargedBillBizBillIds);
      this.queryApChargeBusBillVoucher(busChargedBillBizBillIds, bizbill2ChargeCalBillIdsMap);
      this.appendOpKeyLog("saloutBillIds", saloutBillIds);
      this.queryArBillVoucher(saloutBillIds, bizbill2CalBillIdsMap);
      this.queryMatAllocVoucher(mftProOrderIds, bizbill2CalBillIdsMap);
      this.queryFinCostTranVoucher(mftInBillCRIds, bizbill2CalBillIdsMap);
      return this.getDataSetCacheId();
   }

   /**
    * Finds finish cost transfer bills in the current org whose source bill is one of the queued
    * records. Each transfer id maps to the record it came from, and that map is used for the
    * voucher lookup.
    */
   private void queryFinCostTranVoucher(Set<Long> mftInBillCRIds, Map<Long, Set<Long>> bizbill2CalBillIdsMap) {
      if (!mftInBillCRIds.isEmpty()) {
         this.appendOpKeyLog("mftInBillCRIds", mftInBillCRIds);
         QFilter orgFilter = new QFilter("org", "=", this.orgId);
         List<Input> inputs = new ArrayList<>(4);
         // Ids are split into chunks of split_size, and each chunk becomes its own IN query. Algo
         // merges the inputs into one DataSet. With 2500 ids and a split_size of 1000, three
         // inputs of 1000, 1000 and 500 ids are built.
         Lists.partition(Arrays.asList(mftInBillCRIds.toArray(new Long[0])), this.split_size).forEach((list) -> {
            QFilter filter = new QFilter("sourcebill", "in", list);
            filter.and(orgFilter);
            Input input = new OrmInput(this.getClass().getName(), "aca_finishcosttranfer", "id,sourcebill", filter.toArray());
            inputs.add(input);
         });
         DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
         Map<Long, Set<Long>> finCostTran2calBillIdsMap = new HashMap<>(4);

         for (Row row : billDS) {
            Long bizbill = row.getLong("sourcebill");
            Long apBillId = row.getLong("id");
            // The source bill is itself the cost record id, so no lookup map is needed here.
            Set<Long> calBillIds = Collections.singleton(bizbill);
            Set<Long> curCalBillIds = finCostTran2calBillIdsMap.computeIfAbsent(apBillId, (k) -> {
               return new HashSet<>(4);
            });
            curCalBillIds.addAll(calBillIds);
         }

         this.queryOtherBillVoucher(Collections.singletonMap("aca_finishcosttranfer", finCostTran2calBillIdsMap.keySet()), finCostTran2calBillIdsMap);
      }
   }

   /**
    * Follows two hops. Production orders lead to material use collection entries, and those lead
    * to material allocation bills, whose ids are mapped back to the cost records of the
    * originating order.
    */
   private void queryMatAllocVoucher(Set<Long> mftProOrderIds, Map<Long, Set<Long>> bizbill2CalBillIdsMap) {
      if (!mftProOrderIds.isEmpty()) {
         this.appendOpKeyLog("mftProOrderIds", mftProOrderIds);
         QFilter orgFilter = new QFilter("org", "=", this.orgId);
         List<Input> inputs = new ArrayList<>(4);
         Lists.partition(Arrays.asList(mftProOrderIds.toArray(new Long[0])), this.split_size).forEach((list) -> {
            QFilter filter = new QFilter("sourcebillid", "in", list);
            filter.and(orgFilter);
            Input input = new OrmInput(this.getClass().getName(), "sca_matusecollect", "id,sourcebillid,entryentity.id", filter.toArray());
            inputs.add(input);
         });
         DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
         Map<Long, Set<Long>> matUseCollect2calBillIdsMap = new HashMap<>(4);

         for (Row row : billDS) {
            Long bizbill = row.getLong("sourcebillid");
            // The collection's entry id, not its header id, becomes the key, because allocation
            // bills reference collections through matcollect and are matched against these entry
            // ids.
            Long apBillId = row.getLong("entryentity.id");
            Set<Long> calBillIds = bizbill2CalBillIdsMap.get(bizbill);
            Set<Long> curCalBillIds = matUseCollect2calBillIdsMap.computeIfAbsent(apBillId, (k) -> {
               return new HashSet<>(4);
            });
            curCalBillIds.addAll(calBillIds);
         }

         List<Input> inputs2 = new ArrayList<>(4);
         Lists.partition(Arrays.asList(matUseCollect2calBillIdsMap.keySet().toArray(new Long[0])), this.split_size).forEach((list) -> {
            QFilter filter = new QFilter("matcollect", "in", list);
            filter.and(orgFilter);
            Input input = new OrmInput(this.getClass().getName(), "sca_matalloc", "id,matcollect", filter.toArray());
            inputs2.add(input);
         });
         DataSet matAllocDS = Algo.create(this.getClass().getName()).createDataSet(inputs2.toArray(new OrmInput[0]));
         Map<Long, Set<Long>> matAlloc2calBillIdsMap = new HashMap<>(4);

         for (Row row : matAllocDS) {
            Long bizbill = row.getLong("matcollect");
            Long apBillId = row.getLong("id");
            Set<Long> calBillIds = matUseCollect2calBillIdsMap.get(bizbill);
            Set<Long> curCalBillIds = matAlloc2calBillIdsMap.computeIfAbsent(apBillId, (k) -> {
               return new HashSet<>(4);
            });
            curCalBillIds.addAll(calBillIds);
         }

         // The same allocation map is looked up under two entity names. A voucher recorded against
         // either entity is found.
         this.queryOtherBillVoucher(Collections.singletonMap("sca_matalloc", matAlloc2calBillIdsMap.keySet()), matAlloc2calBillIdsMap);
         this.queryOtherBillVoucher(Collections.singletonMap("aca_matalloc", matAlloc2calBillIdsMap.keySet()), matAlloc2calBillIdsMap);
      }
   }

   /**
    * Maps sales-out bills to revenue confirmation bills through AR verify records. The voucher
    * lookup is skipped when no confirmation bill is found.
    */
   private void queryArBillVoucher(Set<Long> saloutBillIds, Map<Long, Set<Long>> bizbill2CalBillIdsMap) {
      if (!saloutBillIds.isEmpty()) {
         Map<Long, Set<Long>> revcfmBill2calBillIdsMap = this.queryApArBill2CalBillidsMap(saloutBillIds, bizbill2CalBillIdsMap, "ar_verifyrecord");
         if (!revcfmBill2calBillIdsMap.isEmpty()) {
            this.queryOtherBillVoucher(Collections.singletonMap("ar_revcfmbill", revcfmBill2calBillIdsMap.keySet()), revcfmBill2calBillIdsMap);
         }
      }
   }

   /**
    * Resolves charged business bills to AP finance bills through AP verify records.
    * queryApChareBusBill then converts that map to one keyed by AP business bill before the
    * voucher lookup.
    */
   private void queryApChargeBusBillVoucher(Set<Long> busChargedBillBizBillIds, Map<Long, Set<Long>> bizbill2CalBillIdsMap) {
      if (!busChargedBillBizBillIds.isEmpty()) {
         Map<Long, Set<Long>> apBill2calBillIdsMap = this.queryApArBill2CalBillidsMap(busChargedBillBizBillIds, bizbill2CalBillIdsMap, "ap_verifyrecord");
         if (!apBill2calBillIdsMap.isEmpty()) {
            Map<Long, Set<Long>> apBusBill2calBillIdsMap = this.queryApChareBusBill(apBill2calBillIdsMap);
            this.queryOtherBillVoucher(Collections.singletonMap("ap_busbill", apBusBill2calBillIdsMap.keySet()), apBusBill2calBillIdsMap);
         }
      }
   }

   /**
    * Finds AP business bills in the org whose entries name a queued business bill entry as their
    * source. Adjustment and revaluation bills are excluded.
    */
   private void queryApBusBillVoucher(Set<Long> busBillSrcBizBillEntryIds, Map<Long, Set<Long>> bizbillEntry2CalBillIdsMap) {
      if (!busBillSrcBizBillEntryIds.isEmpty()) {
         QFilter orgFilter = new QFilter("org", "=", this.orgId);
         orgFilter.and("isadjust", "=", false);
         orgFilter.and("isrevaluation", "=", false);
         List<Input> inputs = new ArrayList<>(4);
         Lists.partition(Arrays.asList(busBillSrcBizBillEntryIds.toArray(new Long[0])), this.split_size).forEach((list) -> {
            Set<Long> sourceBillIdStrs = new HashSet<>(4);

            for (Long aLong : list) {
               sourceBillIdStrs.add(aLong);
            }

            QFilter filter2 = new QFilter("entry.e_srcentryid", "in", sourceBillIdStrs);
            filter2.and(orgFilter);
            Input input = new OrmInput(this.getClass().getName(), "ap_busbill", "id,entry.e_srcentryid as sourcebillentryid", filter2.toArray());
            inputs.add(input);
         });
         DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
         Map<Long, Set<Long>> apBill2calBillIdsMap = new HashMap<>(4);

         for (Row row : billDS) {
            // The source entry id is read as a string and parsed. A null or non-numeric value
            // makes Long.valueOf throw NumberFormatException.
            Long billentryid = Long.valueOf(row.getString("sourcebillentryid"));
            Long apBillId = row.getLong("id");
            Set<Long> calBillIds = bizbillEntry2CalBillIdsMap.get(billentryid);
            // The business bill key is created before the match check. A bill whose source entry
            // maps to no record still appears, with an empty record set.
            Set<Long> curCalBillIds = apBill2calBillIdsMap.computeIfAbsent(apBillId, (k) -> {
               return new HashSet<>(4);
            });
            if (calBillIds != null && !calBillIds.isEmpty()) {
               curCalBillIds.addAll(calBillIds);
            }
         }

         this.queryOtherBillVoucher(Collections.singletonMap("ap_busbill", apBill2calBillIdsMap.keySet()), apBill2calBillIdsMap);
      }
   }

   /**
    * Split-created BILLCOMECLEAR records with status A lead to AP finance bills through AP verify
    * records. The resulting map is passed on without an emptiness check.
    */
   private void queryAPBillVoucher(Set<Long> purWFBizBillIds, Map<Long, Set<Long>> bizbill2CalBillIdsMap) {
      if (!purWFBizBillIds.isEmpty()) {
         Map<Long, Set<Long>> apBill2calBillIdsMap = this.queryApArBill2CalBillidsMap(purWFBizBillIds, bizbill2CalBillIdsMap, "ap_verifyrecord");
         this.queryOtherBillVoucher(Collections.singletonMap("ap_finapbill", apBill2calBillIdsMap.keySet()), apBill2calBillIdsMap);
      }
   }

   /**
    * veryEntity selects both the verify relations to match and the bill entity reached.
    * ap_verifyrecord yields ap_finapbill, and any other value yields ar_revcfmbill. Each verify
    * entry's e_billid is mapped to the records of the business bill named by billid. Entries
    * marked written off also pull in bills whose sourcebillid is that e_billid.
    */
   private Map<Long, Set<Long>> queryApArBill2CalBillidsMap(Set<Long> bizBillIds, Map<Long, Set<Long>> bizbill2CalBillIdsMap, String veryEntity) {
      this.appendOpKeyLog("veryEntity", veryEntity);
      this.appendOpKeyLog("bizBillIds", bizBillIds);
      QFilter orgFilter = new QFilter("org", "=", this.orgId);
      String billentity;
      if ("ap_verifyrecord".equals(veryEntity)) {
         orgFilter.and("verifyrelation", "in", new String[]{"appurin", "appurreturn", "apomin", "apominreturn"});
         billentity = "ap_finapbill";
      } else {
         orgFilter.and("verifyrelation", "in", new String[]{"arsalout", "arsalreturn"});
         billentity = "ar_revcfmbill";
      }

      List<Input> inputs = new ArrayList<>(4);
      Lists.partition(Arrays.asList(bizBillIds.toArray(new Long[0])), this.split_size).forEach((list) -> {
         QFilter filter1 = new QFilter("billid", "in", list);
         filter1.and(orgFilter);
         Input input = new OrmInput(this.getClass().getName(), veryEntity, "billid,entry.e_billid,entry.e_hadwrittenoff", filter1.toArray());
         inputs.add(input);
      });
      DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
      Set<Long> hadwriteoffBillIds = new HashSet<>(4);
      Map<Long, Set<Long>> arapBill2calBillIdsMap = new HashMap<>(4);

      for (Row row : billDS) {
         Long bizbill = row.getLong("billid");
         Long apBillId = row.getLong("entry.e_billid");
         boolean hadwrittenoff = row.getBoolean("entry.e_hadwrittenoff");
         Set<Long> calBillIds = bizbill2CalBillIdsMap.get(bizbill);
         Set<Long> curCalBillIds = arapBill2calBillIdsMap.computeIfAbsent(apBillId, (k) -> {
            return new HashSet<>(4);
         });
         // A bill reached from several business bills collects the record ids of all of them.
         curCalBillIds.addAll(calBillIds);
         if (hadwrittenoff) {
            hadwriteoffBillIds.add(row.getLong("entry.e_billid"));
         }
      }

      if (!hadwriteoffBillIds.isEmpty()) {
         List<Input> arapInputs = new ArrayList<>(4);
         String finalBillentity = billentity;
         Lists.partition(Arrays.asList(hadwriteoffBillIds.toArray(new Long[0])), this.split_size).forEach((list) -> {
            // Unlike the verify record query, this follow-on query carries no org filter.
            QFilter filter1 = new QFilter("sourcebillid", "in", list);
            Input input = new OrmInput(this.getClass().getName(), finalBillentity, "id,sourcebillid", filter1.toArray());
            arapInputs.add(input);
         });
         DataSet apbillDS = Algo.create(this.getClass().getName()).createDataSet(arapInputs.toArray(new OrmInput[0]));

         for (Row row : apbillDS) {
            Long id = row.getLong("id");
            Long sourcebillid = row.getLong("sourcebillid");
            Set<Long> calBillIds = arapBill2calBillIdsMap.get(sourcebillid);
            // The follow-on bill is given the same set object as its source bill, not a copy. Any
            // later addition to one set shows in both, and an existing entry for the same id is
            // replaced.
            arapBill2calBillIdsMap.put(id, calBillIds);
         }
      }

      this.appendOpKeyLog("arapBill2calBillIdsMap", arapBill2calBillIdsMap);
      return arapBill2calBillIdsMap;
   }
}
