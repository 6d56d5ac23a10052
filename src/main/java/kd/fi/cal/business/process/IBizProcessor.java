/*
 * Contract for processors that act on a batch of business bills given an argument map, and that
 * may throw any exception.
 */
package kd.fi.cal.business.process;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核算业务处理器：按动作处理一批业务单据
 */
public interface IBizProcessor {

	void doProcessor(Map collArguments, DynamicObject[] bizBills) throws Exception;
}
