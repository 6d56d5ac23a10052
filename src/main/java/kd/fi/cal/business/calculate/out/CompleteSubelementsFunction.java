/*
 * Reduces each group of rows so that every cost sub-element in subelement2elementIdMap appears in
 * it. Each input row is first emitted as a copy. Then, for each mapped sub-element the group
 * lacked, the last row is copied, its sub-element and element fields are set from the map, and the
 * configured fields are reset to type defaults. For example, with a map of {1→10, 2→20, 3→30} and
 * a group holding sub-elements 1 and 3, the output is those two rows plus a row with sub-element 2
 * and element 20. The output row layout is the same rowMeta given to the constructor.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;

/**
 * 补齐缺失的成本子要素
 * 
 */
public class CompleteSubelementsFunction  extends ReduceGroupFunctionWithCollector{

	private static final long serialVersionUID = -982986042931201623L;

	/**
	 * Maps each sub-element id to its cost element id; its key set defines which sub-elements
	 * every group must contain.
	 */
	private Map<Long, Long> subelement2elementIdMap;
	
	private String costsubelementFieldName ;
	private String costelementFieldName;
	/**
	 * Fields reset to type defaults in added rows; the first constructor uses detailid, billcost
	 * and billunitcost.
	 */
	private String[] defalustFieldNames ;
	
	public CompleteSubelementsFunction(RowMeta rowMeta,Map<Long, Long> subelement2elementIdMap) {
		super();
		this.rowMeta = rowMeta;
		this.subelement2elementIdMap = subelement2elementIdMap;
		
		this.costsubelementFieldName = "costsubelement";
		this.costelementFieldName = "costelement";
		this.defalustFieldNames = new String[]{"detailid","billcost","billunitcost"}; 

	}
	
	/**
	 * 重载构造函数
	 * @param rowMeta
	 * @param subelement2elementIdMap
	 * @param costsubelementFieldName  成本子要素字段
	 * @param costelementFieldName  成本要素字段
	 * @param defalustFieldNames  补齐行中取默认值的字段
	 */
	public CompleteSubelementsFunction(RowMeta rowMeta,Map<Long, Long> subelement2elementIdMap,String costsubelementFieldName,
			String costelementFieldName,String[] defalustFieldNames) {
		super();
		this.rowMeta = rowMeta;
		this.subelement2elementIdMap = subelement2elementIdMap;
		
		this.costsubelementFieldName = costsubelementFieldName;
		this.costelementFieldName = costelementFieldName;
		this.defalustFieldNames = defalustFieldNames; 

	}
	
	/**
	 * 补齐分组内缺失的成本子要素
	 */
	@Override
	public void reduce(Iterator<Row> iterator, Collector collector) {

		Row row = null;
		Set<Long> subElements = new HashSet<>(4);
		while(iterator.hasNext()){
			row =  iterator.next();

			// Sub-elements are collected while rows are copied out, so the missing ones are known
			// only after the whole group has been read.
			subElements.add(row.getLong(costsubelementFieldName));
			collector.collect(createNewRow(row));
		}
		// An empty group produces no output, not even filler rows.
		if(row== null)
			return;
		
		for(Map.Entry<Long, Long> mapEntry :subelement2elementIdMap.entrySet()){
			if(!subElements.contains(mapEntry.getKey())){
				// Added rows start from the last row read, so the fields that are not reset keep
				// that row's values.
				Object[] newRow = createNewRow(row);

				newRow[rowMeta.getFieldIndex(costsubelementFieldName)] = mapEntry.getKey();
				newRow[rowMeta.getFieldIndex(costelementFieldName)] = mapEntry.getValue();
				for (String defalustFieldName : defalustFieldNames) {
					newRow[rowMeta.getFieldIndex(defalustFieldName)] = getDeFaultValue(defalustFieldName);
				}
				collector.collect(newRow);
			}
		}

	}
	
	/**
	 * Values are copied by field name in the order of rowMeta, so the row must contain every field
	 * that rowMeta lists.
	 */
	private Object[] createNewRow(Row row) {
		Object[] newValues = new Object[rowMeta.getFieldCount()];
		Field[] rowFields = rowMeta.getFields();
		for(int i = 0;i<rowMeta.getFieldCount(); i++){
			newValues[i] = row.get(rowFields[i].getName());
		}
		return newValues;
	}

	private Object getDeFaultValue(String field) {
		
		// Gives 0L for long, an empty string for string, 0 for integer, zero for BigDecimal and
		// TRUE for boolean; any other type gets null.
		DataType dataType = rowMeta.getField(field).getDataType();
		Object defaultValue = null;
		if(dataType instanceof LongType){
			defaultValue = 0L;
		}else if(dataType instanceof StringType){
			defaultValue = "";
		}else if(dataType instanceof IntegerType){
			defaultValue = 0;
		}else if(dataType instanceof BigDecimalType){
			defaultValue = BigDecimal.ZERO;
		}else if(dataType instanceof BooleanType){
			defaultValue  = Boolean.TRUE;
		}
		
		return defaultValue;

	}

	/**
	 * Set by both constructors and used both to build rows and as the result schema.
	 */
	private RowMeta rowMeta;
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

}
