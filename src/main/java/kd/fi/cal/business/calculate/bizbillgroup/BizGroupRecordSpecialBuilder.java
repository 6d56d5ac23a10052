/*
 * Builds one DataSet of group records for the two special biz-group setting types: "C" for
 * single-bill grouping and "B" for charge-off grouping. The data comes from cal_costrecord rows.
 * The constructor loads the enabled settings once. getSpecialGroupRecord then queries cost
 * records, derives a group id for each row from its entity's relation type and its IN/OUT
 * direction, and emits rows laid out by the shared rowMeta. A database parameter decides whether
 * rows are assembled here, through buildGroupRecordDS and getRowObjectArr, or by reduce functions.
 * Charge-off rows collect the source or main bill ids they offset, and those ids drive a follow-up
 * query for the offset bills.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class BizGroupRecordSpecialBuilder {
	/**
	 * Only these two group types are loaded: "C" fills the single-bill map and id, and "B" fills
	 * the charge-off map and id.
	 */
	private static final String[] SPECIAL_GROUPTYPE = new String[] {"C","B"};
	/**
	 * Column layout of every output row. Both arrays in getRowObjectArr follow exactly this order
	 * of 31 values, so adding or moving a field means changing both arrays in step. The reduce
	 * functions also receive this layout as their output meta.
	 */
	private static final RowMeta rowMeta = new RowMeta(
			new Field[] { new Field("id", DataType.LongType), new Field("groupsetting", DataType.LongType),new Field("iscompleted", DataType.BooleanType), new Field("type", DataType.StringType), 
					new Field("bizbillid", DataType.LongType), new Field("bgsetting.grouptype", DataType.StringType), new Field("groupvalue", DataType.StringType), new Field("billno", DataType.StringType),
					new Field("owner", DataType.LongType), new Field("bizentityobject", DataType.StringType),
					new Field("billstatus", DataType.StringType), new Field("invscheme.isinupdate", DataType.BooleanType), new Field("invscheme.isoutupdate", DataType.BooleanType),
					new Field("calbilltype", DataType.StringType), new Field("bizbillentryid", DataType.LongType), new Field("bookdate", DataType.DateType), new Field("period", DataType.LongType),
					new Field("periodenddate", DataType.DateType), new Field("booktype", DataType.LongType), new Field("isingroup", DataType.BooleanType),
					new Field("calbillid", DataType.LongType), new Field("calentryid", DataType.LongType), new Field("costrecordentryid", DataType.LongType), new Field("costaccount", DataType.LongType),
					new Field("material", DataType.LongType), new Field("baseqty", DataType.BigDecimalType), new Field("weight", DataType.BigDecimalType),
					new Field("accounttype", DataType.StringType), new Field("isrework", DataType.BooleanType) ,new Field("calparamstr", DataType.StringType),new Field("mulaccounttype", DataType.StringType)}); 
	/**
	 * Material-change entities. Their bizbillids drive the second query pass in
	 * getSpecialGroupRecord.
	 */
	private static final List<String> matChangeEntitys = Arrays.asList(
			new String[]{"im_assembbill","im_disassemblebill","im_adjustbill",
					});
	
	
	/**
	 * The aliased entry columns (owner, bizbillentryid, material and others) are read by their
	 * short names. entry.srcbillid, entry.srcbillentryid, entry.mainbillid and
	 * entry.mainbillentryid keep their dotted names. mulaccounttype is a constant blank column,
	 * which is why getCostRecord retypes it as a string in hand-built metadata.
	 */
	public static final String COSTRECORD_SELECTFIELDS = "id,billno,bizentityobject,ischargeoff,calbilltype,bizbillid,"
			+ "entry.srcbillid,entry.srcbillentryid,entry.mainbillid,entry.mainbillentryid,entry.owner as owner,"
			+ "billstatus,invscheme.isinupdate,invscheme.isoutupdate,entry.bizbillentryid as bizbillentryid,"
			+ "bookdate,period,period.enddate as periodenddate,costaccount.booktype as booktype,costaccount.booktype.isingroup as isingroup,"
			+ "calbillid,entry.calentryid as calentryid, entry.id as costrecordentryid,costaccount,entry.material as material,"
			+ "entry.baseqty as baseqty,entry.weight as weight,entry.accounttype as accounttype,entry.isrework as isrework,entry.calparamstr as calparamstr,' ' as mulaccounttype";
	/**
	 * Form id to relation type for the single-bill setting; buildGroupRecordDS acts on "A", "B"
	 * and "C". An entity missing here gets no "C" group row.
	 */
	private Map<String, String> singleEnttity2RelTypeMap = new HashMap<>(16);
	/**
	 * Form id to relation type for the charge-off setting; "D" and "E" are acted on.
	 */
	private Map<String, String> charegeoffEntity2RelTypeMap = new HashMap<>(16);
	/**
	 * Form ids from both settings. Every cost-record query is restricted to these entities.
	 */
	private Set<String> allformids = new HashSet<>(4);
	/**
	 * Stays 0 when no enabled setting of that type exists. If several enabled settings share a
	 * type, the last one iterated wins.
	 */
	private Long singleBillSettingId = 0L;
	private Long chargeOffBillSettingId = 0L;
	
	public BizGroupRecordSpecialBuilder() {
		initBGSettings();		
	}
	
	/**
	 * Loads enabled settings whose grouptype is "C" or "B" from the cache. It records each
	 * setting's id and maps every groupbillentry form id to its relation type.
	 */
	private void initBGSettings() {
		QFilter filter = new QFilter("grouptype", "in", SPECIAL_GROUPTYPE);
		filter.and("enable", "=", "1");
		Map<Object, DynamicObject> settingMap = BusinessDataServiceHelper.loadFromCache("im_bizgroupsetting",
				"id,grouptype,formid,reltype", filter.toArray());
		// With no enabled setting, the maps and allformids stay empty and both setting ids stay 0.
		if (settingMap == null || settingMap.isEmpty()) {
			return;
		}
		for (DynamicObject setting : settingMap.values()) {
			String grouptype = setting.getString("grouptype");
			if ("C".equals(grouptype)) {
				this.singleBillSettingId = setting.getLong("id");
			} else if ("B".equals(grouptype)) {
				this.chargeOffBillSettingId = setting.getLong("id");

			}
			DynamicObjectCollection entry = setting.getDynamicObjectCollection("groupbillentry");
			for (DynamicObject entryRow : entry) {
				String formid = entryRow.getString("formid.id");
				allformids.add(formid);
				String reltype = entryRow.getString("reltype");
				if ("C".equals(grouptype)) {
					singleEnttity2RelTypeMap.put(formid, reltype);
				} else if ("B".equals(grouptype)) {
					charegeoffEntity2RelTypeMap.put(formid, reltype);
				} 
			}
		}
	}

	


	/**
	 * Returns the union of single-bill and charge-off group rows for cost records matching
	 * spBgFilters. When needQuerTwice is true, the first result is split, material-change bills
	 * are queried a second time, and the collected charge-off rows are scanned for their offset
	 * bills.
	 */
	public DataSet getSpecialGroupRecord(Set<QFilter> spBgFilters, boolean needQuerTwice)
    {

        // The flag picks between reduce functions and local row assembly for every stage below.
        Boolean isflow = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BIZGROUPRECORD_GEN_BY_FLOW);
        Map<String, Set<Long>> chargeOffEntityIdMap = new HashMap<>(16);
        DataSet ds = getCostRecord(spBgFilters);
        DataSet matChageDataSet = null;
        DataSet chargeOffDataSet = null;
        if(needQuerTwice){
        	// The result is split into three datasets in filter order: index 0 under "1=1", index
        	// 1 for material-change entities and index 2 for flagged charge-off rows.
        	// matChageDataSet and chargeOffDataSet are non-null only on this path.
        	DataSet[] dss = ds.splitByFilter(new String[]{"1=1",  new QFilter("bizentityobject", "in", matChangeEntitys).toString(),new QFilter("ischargeoff","=",Boolean.TRUE).toString()},false);
        	ds = dss[0];
        	matChageDataSet = dss[1];
        	chargeOffDataSet = dss[2];
        }
        
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        // An empty distinct dataset with the output layout, used as the base for the unions in the
        // flow path.
        DataSet dataSet = builder.build().distinct();
        Set<Long> matChangeBizBillIds = new HashSet<>(16);
        // Group ids added by the first pass. The second pass keeps only single-bill rows whose
        // group id is already in this set.
        Set<Long> groupids = new HashSet<>(16);

        if(isflow){
        	BizGroupRecordSpecialBuilderFunction firstSpecialBuilderFunction =
        			new BizGroupRecordSpecialBuilderFunction(ds.getRowMeta(), rowMeta,chargeOffBillSettingId,false,chargeOffEntityIdMap, singleEnttity2RelTypeMap, charegeoffEntity2RelTypeMap);

        	firstSpecialBuilderFunction.setGroupids(groupids);
        	// The reduce function shares groupids and chargeOffEntityIdMap with the later stages.
        	DataSet firstSpecialData = ds.reduceGroup(firstSpecialBuilderFunction);
        	dataSet = dataSet.union(firstSpecialData);
        	
        }else {
        	// Appends group rows to builder and fills chargeOffEntityIdMap, matChangeBizBillIds
        	// and groupids.
        	buildGroupRecordDS(chargeOffEntityIdMap, ds, builder, matChangeBizBillIds,groupids,false);
        }
        

        if(needQuerTwice){
        	for (Row row : matChageDataSet) {
        		matChangeBizBillIds.add(row.getLong("bizbillid"));
        	}
        	
			if (!matChangeBizBillIds.isEmpty()) {
				Set<QFilter> twiceFilters = new HashSet<>(16);
				// Splits the ids into filters of at most 10000 each. For example, 25000 ids give
				// filters of 10000, 10000 and 5000, which getCostRecord merges as three inputs.
				Lists.partition(new ArrayList<>(matChangeBizBillIds), 10000)
				.forEach(list -> twiceFilters.add(new QFilter("bizbillid", "in", list)));

				// Reloads every configured cost record whose bizbillid is one of these bills,
				// regardless of that record's own entity.
				ds = getCostRecord(twiceFilters);
				if(isflow) {
					BizGroupRecordSpecialBuilderFunction scendSpecialBuilderFunction =
		        			new BizGroupRecordSpecialBuilderFunction(ds.getRowMeta(), rowMeta,chargeOffBillSettingId,true,chargeOffEntityIdMap, singleEnttity2RelTypeMap, charegeoffEntity2RelTypeMap);
					scendSpecialBuilderFunction.setGroupids(groupids);
					dataSet = dataSet.union(ds.groupBy().reduceGroup(scendSpecialBuilderFunction));
				}else {
					buildGroupRecordDS(chargeOffEntityIdMap, ds, builder, matChangeBizBillIds,groupids,true);
				}
				
	        }
        	
        }
       

        // The flow path without a split has no charge-off rows to scan, so it returns here. The
        // builder path continues because buildGroupRecordDS has already filled
        // chargeOffEntityIdMap.
        if(isflow && chargeOffDataSet == null){
        	return dataSet;
        }
        
        if(isflow) {
        	// For each charge-off row, relation "D" records the source bill id under the row's
        	// entity and "E" records the main bill id. Rows of unconfigured entities or other
        	// relation types are ignored.
        	for (Row row : chargeOffDataSet) {

                String entity = row.getString("bizentityobject");
                Long srcbillid = row.getLong("entry.srcbillid");
                Long mainbillid = row.getLong("entry.mainbillid");

                String charegeoffRelType = charegeoffEntity2RelTypeMap.get(entity);

                if (StringUtils.isNotEmpty(charegeoffRelType)) {
                    Long groupId = 0L;
                    if ("D".equals(charegeoffRelType)) {
                        Set<Long> ids = chargeOffEntityIdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                        ids.add(srcbillid);
                    } else if ("E".equals(charegeoffRelType)) {
                        Set<Long> ids = chargeOffEntityIdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                        ids.add(mainbillid);
                    }

                }

	        }	
            	
        }
        
        // Loads the cost records of the offset bills, keyed by entity. An empty map yields an
        // empty dataset rather than null.
        DataSet chargeoffSrcBillDS = getCostRecord(chargeOffEntityIdMap);
        if(isflow) {
        	BizGroupRecordChargeOffBuilderFunction function = new BizGroupRecordChargeOffBuilderFunction(chargeoffSrcBillDS.getRowMeta(), rowMeta,chargeOffBillSettingId);
        	dataSet = dataSet.union(chargeoffSrcBillDS.groupBy().reduceGroup(function)).distinct();
        }else {
        	for (Row row : chargeoffSrcBillDS) {
        		Long bizbillid = row.getLong("bizbillid");
        		Long bizbillentryid = row.getLong("bizbillentryid");
        		String billno = row.getString("billno");
        		Long owner = row.getLong("owner");
        		String bizentityobject = row.getString("bizentityobject");
        		// Each offset bill row joins the group keyed by its own bizbillentryid with type
        		// "0". It pairs with the type "1" charge-off row whose srcbillentryid or
        		// mainbillentryid has that value; for example, both rows land in group 700.
        		builder.append(
        				getRowObjectArr(bizbillentryid, chargeOffBillSettingId, "0", "B", row, true));
        	}
        	// Rebuilds from everything appended so far (first pass, second pass and offset bills).
        	// distinct removes identical rows.
        	dataSet = builder.build().distinct();
        }
        return dataSet;
    }
	
	/**
	 * Walks the cost records once and appends "C" rows for entities with a single-bill relation
	 * type. It appends "B" rows for flagged charge-off rows. It also collects material-change bill
	 * ids and the offset bill ids per entity. When isTwice is true, it only appends "C" rows for
	 * group ids the first pass registered.
	 */
	private void buildGroupRecordDS(Map<String, Set<Long>> chargeOffEntityIdMap, DataSet ds,
			DataSetBuilder builder, Set<Long> matChangeBizBillIds, Set<Long> groupids,boolean isTwice) {
		for (Row row : ds) {
			String entity = row.getString("bizentityobject");
			boolean ischargeoff = row.getBoolean("ischargeoff");
			Long bizbillid = row.getLong("bizbillid");
			Long bizbillentryid = row.getLong("bizbillentryid");
			Long srcbillid = row.getLong("entry.srcbillid");
			Long srcbillentryid = row.getLong("entry.srcbillentryid");
			Long mainbillid = row.getLong("entry.mainbillid");
			Long mainbillentryid = row.getLong("entry.mainbillentryid");
			String calbilltype = row.getString("calbilltype");
			String billno = row.getString("billno");
			Long owner = row.getLong("owner");
			String bizentityobject = row.getString("bizentityobject");
			if (matChangeEntitys.contains(entity)) {
				matChangeBizBillIds.add(bizbillid);
			}
			String singelRelType = singleEnttity2RelTypeMap.get(entity);
			if (StringUtils.isNotEmpty(singelRelType)) {
				// The type is "1" for IN records, "0" for OUT records and a blank for any other
				// calbilltype.
				String type = " ";
				Long groupId = 0L;
				if ("IN".equals(calbilltype)) {
					type = "1";
				} else if ("OUT".equals(calbilltype)) {
					type = "0";
				}
				// Relation "A" groups by the row's own entry. "B" groups an IN row under its
				// source entry, so an IN row with srcbillentryid 501 shares group 501 with the OUT
				// row whose bizbillentryid is 501. "C" reverses this, grouping an OUT row under
				// its source entry.
				if ("A".equals(singelRelType)) {
					groupId = bizbillentryid;
				} else if ("B".equals(singelRelType)) {
					if ("IN".equals(calbilltype)) {
						groupId = srcbillentryid;
					} else if ("OUT".equals(calbilltype)) {
						groupId = bizbillentryid;
					}
				} else if ("C".equals(singelRelType)) {
					if ("IN".equals(calbilltype)) {
						groupId = bizbillentryid;
					} else if ("OUT".equals(calbilltype)){
						
						groupId = srcbillentryid;
						
					}
				}
				// 0 means no group could be derived, for example for a calbilltype that is neither
				// IN nor OUT, and the row is skipped.
				if (groupId != 0L) {
					if(isTwice) {
						if(groupids.contains(groupId)) {
							builder.append(getRowObjectArr(groupId, singleBillSettingId, type, "C", row, false));
						}
					}else {
						groupids.add(groupId);
						builder.append(getRowObjectArr(groupId, singleBillSettingId, type, "C", row, false));
					}
					
				}
			}
			String charegeoffRelType = charegeoffEntity2RelTypeMap.get(entity);
			// Charge-off grouping needs both the row flag and a configured relation type for the
			// entity.
			if (ischargeoff && StringUtils.isNotEmpty(charegeoffRelType)) {
				Long groupId = 0L;
				// "D" ties the row to its source bill entry and "E" ties it to its main bill
				// entry. The bill id is kept so getSpecialGroupRecord can load that bill's own
				// records afterwards.
				if ("D".equals(charegeoffRelType)) {
					Set<Long> ids = chargeOffEntityIdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
					ids.add(srcbillid);
					groupId = srcbillentryid;
				} else if ("E".equals(charegeoffRelType)) {
					Set<Long> ids = chargeOffEntityIdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
					ids.add(mainbillid);
					groupId = mainbillentryid;
				}
				if (groupId != 0L) {
					// Charge-off rows always carry type "1"; their offset bill rows are appended
					// later with type "0".
					builder.append(getRowObjectArr(groupId, chargeOffBillSettingId, "1", "B", row, true));
				}
			}
		}
	}

	/**
	 * Builds one output row in rowMeta order. groupId fills both the id and the groupvalue
	 * columns, and iscompleted is always true. The charge-off variant writes a blank calparamstr
	 * instead of the row's value.
	 */
	private Object[] getRowObjectArr(Long groupId, Long groupSettingId, String type, String groupSettingType, Row row,
			boolean isChargeOff) {
		if (isChargeOff) {
			return new Object[] { groupId, groupSettingId, true, type, row.getLong("bizbillid"), groupSettingType, groupId,
					row.getString("billno"), row.getLong("owner"), row.getString("bizentityobject"),
					row.getString("billstatus"), row.getBoolean("invscheme.isinupdate"),
					row.getBoolean("invscheme.isoutupdate"), row.getString("calbilltype"),
					row.getLong("bizbillentryid"), row.getDate("bookdate"), row.getLong("period"),
					row.getDate("periodenddate"), row.getLong("booktype"), row.getBoolean("isingroup"),
					row.getLong("calbillid"), row.getLong("calentryid"), row.getLong("costrecordentryid"),
					row.getLong("costaccount"), row.getLong("material"), row.getBigDecimal("baseqty"),
					row.getBigDecimal("weight"), row.getString("accounttype"), row.getString("isrework")," ",row.getString("mulaccounttype") };
		}
		return new Object[] { groupId, groupSettingId, true, type, row.getLong("bizbillid"), groupSettingType, groupId,
				row.getString("billno"), row.getLong("owner"), row.getString("bizentityobject"),
				row.getString("billstatus"), row.getBoolean("invscheme.isinupdate"),
				row.getBoolean("invscheme.isoutupdate"), row.getString("calbilltype"), row.getLong("bizbillentryid"),
				row.getDate("bookdate"), row.getLong("period"), row.getDate("periodenddate"), row.getLong("booktype"),
				row.getBoolean("isingroup"), row.getLong("calbillid"), row.getLong("calentryid"),
				row.getLong("costrecordentryid"), row.getLong("costaccount"), row.getLong("material"),
				row.getBigDecimal("baseqty"), row.getBigDecimal("weight"), row.getString("accounttype"),
				row.getString("isrework"), row.getString("calparamstr"),row.getString("mulaccounttype")};

	}

	/**
	 * Turns an entity-to-bill-ids map into filters of up to 10000 bizbillids each, every filter
	 * also pinned to its entity, then queries through the filter-set overload.
	 */
	private DataSet getCostRecord(Map<String, Set<Long>> formId2BizbillidMap) {
        Set<QFilter> costRecordFilters = new HashSet<>(16);
        for (Map.Entry<String, Set<Long>> mapEntry : formId2BizbillidMap.entrySet()) {
            String entity = mapEntry.getKey();
            Set<Long> bizBillids = mapEntry.getValue();
            Lists.partition(new ArrayList<>(bizBillids),10000)
                    .forEach(list -> {
                                QFilter filter = new QFilter("bizbillid", "in", list);
                                filter.and("bizentityobject", "=", entity);
                                costRecordFilters.add(filter);
                            }
                    );
        }
        DataSet costRecordDS = getCostRecord(costRecordFilters);
        return costRecordDS;
    }

    /**
     * Adds the non-split and configured-entity conditions to each filter. One filter gives a plain
     * query. Several filters become one OrmInput each, merged into a single DataSet. No filter
     * gives an empty DataSet with the same columns, so callers can iterate or union without a null
     * check.
     */
    private DataSet getCostRecord(Set<QFilter> spBgFilters) {
        if (spBgFilters.size() == 1) {
            DataSet costRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costrecord", COSTRECORD_SELECTFIELDS,
                    spBgFilters.iterator().next().and("issplitcreate", "=", Boolean.FALSE).and("bizentityobject", "in", allformids).toArray(), null);
            return costRecordDS;
        } else if (spBgFilters.size() > 1) {
            List<Input> costRecordInputs = new ArrayList<>(16);
            // Inputs share this hand-built meta. calparamstr and mulaccounttype are set to string
            // so the merged rows have one consistent layout.
            RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord", COSTRECORD_SELECTFIELDS);
            rowMeta.getField("calparamstr").setDataType(DataType.StringType);
            rowMeta.getField("mulaccounttype").setDataType(DataType.StringType);

            for (QFilter filter : spBgFilters) {
                Input input = new OrmInput(this.getClass().getName(), "cal_costrecord", COSTRECORD_SELECTFIELDS, filter.and("issplitcreate", "=", Boolean.FALSE).and("bizentityobject", "in", allformids).toArray(), rowMeta);
                costRecordInputs.add(input);
            }
            DataSet costRecordDS = Algo.create(this.getClass().getName()).createDataSet(costRecordInputs.toArray(new Input[costRecordInputs.size()]));
            return costRecordDS;
        } else {
            RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord", COSTRECORD_SELECTFIELDS);
            rowMeta.getField("calparamstr").setDataType(DataType.StringType);
            rowMeta.getField("mulaccounttype").setDataType(DataType.StringType);
            DataSet emptyDs = Algo.create(this.getClass().getName()).createDataSet(new ArrayList(16), rowMeta);
            return emptyDs;
        }
    }

	
	/**
	 * Maps the entry id of each charge-off IN cost record to the calparamstr of the charged-off
	 * source entry in the same cost account. Returns null when spBgFilters is empty or no
	 * charge-off rows match.
	 */
	public Map<Long,String> getChargeOffEidCalparamstrMap(Set<QFilter> spBgFilters){
		String costrecord_selectstr = "entry.srcbillid,entry.srcbillentryid,costaccount,entry.id";
		
        DataSet costRecordDS = null;
        Map<Long,String> chargeOffEidCalparamstrMap = new HashMap<>(16);
        // Selects charge-off IN records that are not split-created, belong to configured entities,
        // have datatype other than 'A' and whose cost account has cost type 'C'.
        QFilter commonFilter = new QFilter("issplitcreate", "=", Boolean.FALSE);
        commonFilter.and("bizentityobject", "in", allformids);
        commonFilter.and("ischargeoff", "=",true);
        commonFilter.and("datatype", "!=", 'A');
        commonFilter.and("calbilltype", "=", "IN");
        commonFilter.and("costaccount.accountcosttype", "=", 'C');
        
        Set<Long> chargeoffCostAccountIds = new HashSet<>(16);
        Set<Long> chargeoffSrcIds = new HashSet<>(16);
        Set<Long> chargeoffSrcEntryIds = new HashSet<>(16);
        if (spBgFilters.size() == 1) {
        	
            costRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costrecord", costrecord_selectstr,spBgFilters.iterator().next().and(commonFilter).toArray(), null);
        } else if (spBgFilters.size() > 1) {
            List<Input> costRecordInputs = new ArrayList<>(16);
            for (QFilter filter : spBgFilters) {
                Input input = new OrmInput(this.getClass().getName(), "cal_costrecord", costrecord_selectstr, filter.and(commonFilter).toArray());
                costRecordInputs.add(input);
            }
            costRecordDS = Algo.create(this.getClass().getName()).createDataSet(costRecordInputs.toArray(new Input[costRecordInputs.size()]));
        }
        Map<String,Long> srcbillentrySourceMap = new HashMap<>(16);
        if(costRecordDS == null){
        	return null;
        }
        for (Row row : costRecordDS) {
			chargeoffCostAccountIds.add(row.getLong("costaccount"));
			long entryId = row.getLong("entry.id");
			chargeoffSrcIds.add(row.getLong("entry.srcbillid"));
			Long srcbillentryid = row.getLong("entry.srcbillentryid");
			chargeoffSrcEntryIds.add(srcbillentryid);
			// The key joins cost account and source entry. For example, entry 9001 in cost account
			// 11 with srcbillentryid 700 gives "11_700" mapped to 9001. If two charge-off entries
			// share a key, the last one read is kept.
			String key = row.getLong("costaccount") + "_" + srcbillentryid;
			srcbillentrySourceMap.put(key, entryId);
		}
        
        if(chargeoffSrcEntryIds.isEmpty()||chargeoffSrcIds.isEmpty()){
        	return null;
        }
        
        
        // Looks up the source records that are marked charged off, using the same cost type,
        // datatype and IN conditions as the charge-off side.
        QFilter qf = new QFilter("bizbillid","in",chargeoffSrcIds);
        qf.and("costaccount","in",chargeoffCostAccountIds);
        qf.and("costaccount.accountcosttype", "=", 'C');
        qf.and("entry.bizbillentryid","in",chargeoffSrcEntryIds);
        qf.and("datatype", "!=", 'A');
        qf.and("calbilltype", "=", "IN");
        qf.and("ischargeoffed", "=", true);
        
        // try-with-resources closes this DataSet after the loop.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cal_costrecord",
				"costaccount,entry.bizbillentryid as bizbillentryid,entry.calparamstr as calparamstr",
				qf.toArray(), null)){
        	for (Row row : dataSet) {
				// The source row's own entry id forms the key, so "11_700" matches the charge-off
				// entry recorded above.
				String key = row.getLong("costaccount") + "_" + row.getLong("bizbillentryid");
				
				// Source rows with no matching charge-off entry are skipped.
				if (!srcbillentrySourceMap.containsKey(key)) {
					continue;
				}
				chargeOffEidCalparamstrMap.put(srcbillentrySourceMap.get(key), row.getString("calparamstr"));

        	}
        }
        
        return chargeOffEidCalparamstrMap;
	}

}
