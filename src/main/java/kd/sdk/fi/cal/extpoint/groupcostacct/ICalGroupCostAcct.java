/*
 * For each entity, names extra bill fields to fetch and filters the bill DataSet, returning the
 * DataSet to use in its place.
 */
package kd.sdk.fi.cal.extpoint.groupcostacct;

import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * 扩展点 FI_CAL_GROUPCOSTACCT_EXCLUDE：集团成本核算排除单据
 */
public interface ICalGroupCostAcct {

    Set<String> getExcludeNeedBillFields(String entity);

    DataSet dealGroupAcctBillExclude(String entity, DataSet billDataSet);
}
