/*
 * Declares a check that collects exception objects for one parameter or a list of them, then
 * processes a collected list.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.List;

import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IDataCheck{

    List<ExceptionObj> collectExceptionObj(DataCheckParam param);

    List<ExceptionObj> collectExceptionObj(List<DataCheckParam> params);

    void dealExceptionObj(List<ExceptionObj> exceptionObjs);
}
