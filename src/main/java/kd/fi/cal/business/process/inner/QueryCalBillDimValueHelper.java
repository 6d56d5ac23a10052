/*
 * Returns the distinct values of one field across the given bill ids by running a dataset query on
 * the entity. The field path resolved by CommonUtils is aliased back to the plain field name so
 * that each row can be read by that name.
 */
package kd.fi.cal.business.process.inner;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 查询单据属性值
 */
public class QueryCalBillDimValueHelper {

    public Set<Object> queryFieldValues(String entityName, Collection<Long> billIds, String fieldName) {

        //查询单据字段值
        Set<Object> fieldValues = new HashSet<>(16);
        QFilter filter = new QFilter("id", "in", billIds);
        String fieldPath = CommonUtils.getFieldPath(entityName, fieldName);
        String sels = fieldPath + " as " + fieldName;
        // Try-with-resources closes the DataSet after iteration, including when reading a row
        // throws.
        try(DataSet adjustBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
                sels, filter.toArray(), null)){
            for (Row row : adjustBillDs){
                fieldValues.add(row.get(fieldName));
            }
        }
        return fieldValues;
    }
}
