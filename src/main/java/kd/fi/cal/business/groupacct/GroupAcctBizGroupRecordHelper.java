/*
 * Prepares parameters for the CalGroupRecordService business service and exposes its result as a
 * DataSet. The constructor maps each cost account to the material id set, using either the group
 * account alone or every main account. For main accounts it also records the period that contains
 * the context start date. getGroupBillRecordDS calls the service on the first use, stores the
 * returned cache id, and then rebuilds a DataSet from that cached data on every call.
 */
package kd.fi.cal.business.groupacct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class GroupAcctBizGroupRecordHelper implements Serializable {
	
	private static Log log = LogFactory.getLog(GroupAcctBizGroupRecordHelper.class);
	
	private static final long serialVersionUID = -5214537893789017233L;
	
	/**
	 * Null until the first successful service call; afterwards the service is not called again for
	 * this instance.
	 */
	private String cacheId = null;
	
	private Map<Long, Set<Object>> costAccount2MaterialidMap = null;
	
	private String selectFields = null;
	
	/**
	 * Holds needAfterGroup and, for main accounts only, costAccount2QueryPeriodMapKey, and is
	 * passed to the service as is.
	 */
	private Map<String, Object> paramMap = new HashMap<>(4);

	public GroupAcctBizGroupRecordHelper(GroupAcctGenContext ctx, String selectFields,
			boolean needAfter, boolean groupAcct, Set<Long> matIds) {
		this.selectFields = selectFields;
		paramMap.put("needAfterGroup", needAfter);
		costAccount2MaterialidMap = new HashMap<>(4);
		Set<Object> matIdObjs = matId2Obj(matIds);
		if (groupAcct) {
			costAccount2MaterialidMap.put(ctx.getGroupAcctId(), matIdObjs);
		} else {
			Map<Long, Long> costAccount2QueryPeriodMap = new HashMap<>(16);
			for (Long mainAcctId : ctx.getMainAcctIds()) {
				costAccount2MaterialidMap.put(mainAcctId, matIdObjs);
				DynamicObject periodDyc = PeriodHelper.getPeriodByDateNotCheck(ctx.getStarDate(), mainAcctId); 
				// Main accounts with no period at the start date still query materials but have no
				// entry in the period map.
				if (periodDyc != null) {
					Long mainAcctPeriodId = periodDyc.getLong("id");
					costAccount2QueryPeriodMap.put(mainAcctId, mainAcctPeriodId);
				}
			}
			paramMap.put("costAccount2QueryPeriodMapKey", costAccount2QueryPeriodMap);
		}
	}

	public DataSet getGroupBillRecordDS() {
		if (cacheId == null) {
			cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupRecordService",
					"getGroupRecordDSWithParam", new Object[] { 
							costAccount2MaterialidMap,
							selectFields,
							paramMap });
			// The service reports failure as a string that starts with the exception class name,
			// and that string becomes the business exception message.
			if (cacheId.startsWith(Exception.class.getName())) {
				throw new KDBizException(cacheId);
			}
		}
		DataSet groupRecordDS = Algo.getCacheDataSet(cacheId)
				.toDataSet(Algo.create(GroupAcctBizGroupRecordHelper.class.getName()), true);
		return groupRecordDS;
	}
	
	private Set<Object> matId2Obj(Set<Long> matIds) {
		Set<Object> matIdObjs = new HashSet<>(16);
		// Null material ids give a null value for every cost account instead of an empty set.
		if (matIds == null) {
			matIdObjs = null;
		} else {
			for (Long matId : matIds) {
				matIdObjs.add(matId);
			}
		}
		return matIdObjs;
	}
	
}
