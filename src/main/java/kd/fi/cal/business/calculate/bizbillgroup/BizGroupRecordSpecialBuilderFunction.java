/*
 * Turns grouped cost-calculation rows into extra group records by each row's business entity type.
 * Entities with a single-bill relation type (A, B or C) yield records tagged "C", whose group id
 * comes from the bill entry or the source entry depending on in/out direction. Charge-off rows
 * with relation type D or E yield records tagged "B", keyed by the source or main entry. While
 * doing this, the function collects the charge-off bill ids into a caller-supplied map. The
 * group-id set must be supplied through setGroupids before reduce runs. A first pass fills that
 * set, and a second pass only re-emits "C" records whose group id is already in it.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;

/**
 * @description 按单据关系类型生成特殊分组记录：单据关系生成C类记录，冲销关系生成B类记录
 */
public class BizGroupRecordSpecialBuilderFunction extends ReduceGroupFunctionWithCollector {
    private static final long serialVersionUID = 2525074402074456656L;
    private final static List<String> matChangeEntitys = Arrays.asList(new String[]{"im_assembbill", "im_disassemblebill", "im_adjustbill"});
    private RowMeta resultRowMeta;
    /**
     * Unboxed in reduce to choose between the filling pass and the filtering pass, so it must be
     * non-null when any single-relation row yields a non-zero group id.
     */
    private Boolean isTwice;
    /**
     * Supplied by the caller and filled in place, keyed by entity. The caller therefore sees the
     * source or main bill ids of every charge-off row after reduce.
     */
    private Map<String, Set<Long>> chargeOffEntityIdMap;
    /**
     * Shared with the caller through the accessors. Reduce dereferences it without a null check,
     * so it must be set before reduce meets a single-relation row.
     */
    private Set<Long> groupids;
    /**
     * Maps an entity to relation type A, B or C. Entities missing here, or mapped to an empty
     * string, skip the "C" record branch.
     */
    private Map<String,String>   singleEnttity2RelTypeMap=new HashMap<>(16);
    /**
     * Maps an entity to charge-off relation type D or E. Any other value leaves the group id at 0,
     * so no "B" record is produced.
     */
    private Map<String,String>   charegeoffEntity2RelTypeMap=new HashMap<>(16);
    /**
     * Copied into the second slot of every emitted record.
     */
    private Long chargeOffBillSettingId=0L;

    /**
     * sourceRowMeta is an inherited field set here alongside the result layout.
     */
    public BizGroupRecordSpecialBuilderFunction(RowMeta srcRowMeta,RowMeta resultRowMeta,Long chargeOffBillSettingId,Boolean isTwice,Map<String, Set<Long>> chargeOffEntityIdMap,Map<String,String>   singleEnttity2RelTypeMap, Map<String,String>   charegeoffEntity2RelTypeMap){
        sourceRowMeta=srcRowMeta;
        this.resultRowMeta=resultRowMeta;
        this.chargeOffBillSettingId=chargeOffBillSettingId;
        this.isTwice = isTwice;
        this.chargeOffEntityIdMap=chargeOffEntityIdMap;
        this.singleEnttity2RelTypeMap=singleEnttity2RelTypeMap;
        this.charegeoffEntity2RelTypeMap=charegeoffEntity2RelTypeMap;
    }

    @Override
    public void reduce(Iterator<Row> it, Collector collector) {
        while (it.hasNext()) {
            Row row = it.next();
            String entity=row.getString("bizentityobject");
            boolean ischargeoff=row.getBoolean("ischargeoff");

            Long bizbillentryid = row.getLong("bizbillentryid");
            Long srcbillid = row.getLong("entry.srcbillid");
            Long srcbillentryid = row.getLong("entry.srcbillentryid");

            Long mainbillid = row.getLong("entry.mainbillid");
            Long mainbillentryid = row.getLong("entry.mainbillentryid");

                String calbilltype = row.getString("calbilltype");
                String singelRelType=singleEnttity2RelTypeMap.get(entity);
                // One row may yield both a "C" record here and a "B" record below, because the two
                // branches are independent.
                if(StringUtils.isNotEmpty(singelRelType)) {
                    // The direction flag is "1" for IN and "0" for OUT. Any other calbilltype
                    // keeps the blank.
                    String type=" ";
                    Long groupId=0L;
                    if("IN".equals(calbilltype)){
                        type="1";
                    }
                    else if("OUT".equals(calbilltype)){
                        type="0";
                    }

                    // Example: with type B and calbilltype IN, a source entry 500 gives group id
                    // 500 and flag "1". With type B and OUT, the row's own bizbillentryid is used
                    // with flag "0". Type C reverses this choice.
                    if("A".equals(singelRelType)){
                        groupId=bizbillentryid;
                    }
                    else if("B".equals(singelRelType)){
                        if("IN".equals(calbilltype)){
                            groupId=srcbillentryid;
                        }
                        else if("OUT".equals(calbilltype)){
                            groupId=bizbillentryid;
                        }
                    }
                    else if("C".equals(singelRelType)){
                        if("IN".equals(calbilltype)){
                            groupId=bizbillentryid;
                        }
                        else if("OUT".equals(calbilltype)){
                            groupId=srcbillentryid;
                        }
                    }
                    // A group id of 0 means no rule matched, for example an unknown calbilltype
                    // under B or C, so the row emits no "C" record.
                    if (groupId!=0L){
                        if (isTwice) {
                            // On the second pass, only groups registered during the first pass are
                            // emitted again.
                            if (groupids.contains(groupId)) {
                                collector.collect(new Object[]{groupId, chargeOffBillSettingId, true,
                                        type,row.getLong("bizbillid"), "C", groupId, row.getString("billno"),
                                        row.getLong("owner"), row.getString("bizentityobject"),row.getString("billstatus"),
                                        row.getBoolean("invscheme.isinupdate"), row.getBoolean("invscheme.isoutupdate"),
                                        row.getString("calbilltype"), row.getLong("bizbillentryid"), row.getDate("bookdate"),
                                        row.getLong("period"), row.getDate("periodenddate"), row.getLong("booktype"),
                                        row.getBoolean("isingroup"), row.getLong("calbillid"), row.getLong("calentryid"),
                                        row.getLong("costrecordentryid"), row.getLong("costaccount"), row.getLong("material"),
                                        row.getBigDecimal("baseqty"), row.getBigDecimal("weight"),
                                        row.getString("accounttype"), row.getString("isrework"), row.getString("calparamstr"),
                                        row.getString("mulaccounttype")});

                            }
                        } else {
                            // Registering the id before emitting lets a later pass recognise this
                            // group.
                            groupids.add(groupId);
                            // Each collected array holds 31 values in the column order of
                            // resultRowMeta. The group id fills both the first and the seventh
                            // slots.
                            collector.collect(new Object[]{groupId, chargeOffBillSettingId, true,
                                    type,row.getLong("bizbillid"), "C", groupId, row.getString("billno"),
                                    row.getLong("owner"), row.getString("bizentityobject"),row.getString("billstatus"),
                                    row.getBoolean("invscheme.isinupdate"), row.getBoolean("invscheme.isoutupdate"),
                                    row.getString("calbilltype"), row.getLong("bizbillentryid"), row.getDate("bookdate"),
                                    row.getLong("period"), row.getDate("periodenddate"), row.getLong("booktype"),
                                    row.getBoolean("isingroup"), row.getLong("calbillid"), row.getLong("calentryid"),
                                    row.getLong("costrecordentryid"), row.getLong("costaccount"), row.getLong("material"),
                                    row.getBigDecimal("baseqty"), row.getBigDecimal("weight"),
                                    row.getString("accounttype"), row.getString("isrework"), row.getString("calparamstr"),
                                    row.getString("mulaccounttype")});

                        }
                    }
                }
            String charegeoffRelType=charegeoffEntity2RelTypeMap.get(entity);
            // Charge-off records need both the charge-off flag and a mapped relation type.
            // Charge-off rows of unmapped entities are ignored here.
            if (ischargeoff && StringUtils.isNotEmpty(charegeoffRelType)) {
                Long groupId=0L;
                if ("D".equals(charegeoffRelType)) {
                    // The per-entity set is created on first use with computeIfAbsent, so repeated
                    // entities share one set.
                    Set<Long> ids = chargeOffEntityIdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                    ids.add(srcbillid);
                    groupId=srcbillentryid;
                }
                else if ("E".equals(charegeoffRelType)) {
                    Set<Long> ids = chargeOffEntityIdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                    // Type E groups by the main bill entry instead of the source entry, and
                    // records the main bill id.
                    ids.add(mainbillid);
                    groupId=mainbillentryid;
                }
                if (groupId!=0L){
                    // "B" records always carry direction "1" and a blank in place of calparamstr,
                    // unlike the "C" records above.
                    collector.collect(new Object[]{groupId, chargeOffBillSettingId, true,
                            "1",row.getLong("bizbillid"), "B", groupId, row.getString("billno"),
                            row.getLong("owner"), row.getString("bizentityobject"),row.getString("billstatus"),
                            row.getBoolean("invscheme.isinupdate"), row.getBoolean("invscheme.isoutupdate"),
                            row.getString("calbilltype"), row.getLong("bizbillentryid"), row.getDate("bookdate"),
                            row.getLong("period"), row.getDate("periodenddate"), row.getLong("booktype"),
                            row.getBoolean("isingroup"), row.getLong("calbillid"), row.getLong("calentryid"),
                            row.getLong("costrecordentryid"), row.getLong("costaccount"), row.getLong("material"),
                            row.getBigDecimal("baseqty"), row.getBigDecimal("weight"),
                            row.getString("accounttype"), row.getString("isrework"), " ", row.getString("mulaccounttype")});
                }
            }

        }
    }

    /**
     * Describes the 31-column layout that every collected array must match in order and type.
     */
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    /**
     * Returns the same set instance that reduce fills, so the caller can pass it to a later
     * instance run with isTwice set.
     */
    public Set<Long> getGroupids() {
        return groupids;
    }

    public void setGroupids(Set<Long> groupids) {
        this.groupids = groupids;
    }
}
