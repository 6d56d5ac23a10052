/*
 * Collapses duplicate cost-record voucher check rows, narrows them with the DapN helper's
 * cost-record filter for the check's calculation orgs, and converts the remaining rows into
 * exception objects.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.helper.DapNCheckHelper;

public class CostRecVouCustomDataCheck extends CustomDataCheck{

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        dataSet = dataSet.groupBy(dataSet.getRowMeta().getFieldNames()).finish();
        dataSet = new DapNCheckHelper(param.getCalorg()).filterVouDapN4CostRec(dataSet);

        //设置异常结果对象
        List<ExceptionObj> exceptionObjs = doCollectExceptionObj(dataSet);
        return exceptionObjs;
    }
}
