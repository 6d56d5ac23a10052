/*
 * Builds event payloads for checkout, immediate accounting and sales split. Each payload is sent
 * as a message with eventnumber and data keys to the fi.cal.customEvent queue through a simple
 * publisher.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

/**
 * 存货核算自定义事件：事件编码与数据发布到事件队列 fi.cal.customEvent
 */
public class CalCustomEventCallHelper {

	private static final String EVENT_QUEUE = "fi.cal.customEvent";

	/** 结账完成 */
	public static void calCheckoutEventCall(SimpleSettleAccountParam param) {
		Map<String, Object> data = new HashMap<>(4);
		data.put("costaccount", param.getCostAccountId());
		data.put("period", param.getCurrentPeriodId());
		data.put("nextperiod", param.getNextPeriodId());
		publish("cal_checkout", data);
	}

	/** 即时核算完成：业务单据id */
	public static void calImmediateAccountingEventCall(Collection<Long> bizBillIds) {
		Map<String, Object> data = new HashMap<>(2);
		// Ids are copied into an ArrayList, so the payload holds a list whatever collection type
		// the caller passed.
		data.put("bizbillids", new ArrayList<>(bizBillIds));
		publish("cal_immediateaccounting", data);
	}

	/** 销售核销拆单完成：拆出的成本记录id */
	public static void calSalesSplitOrderEventCall(Collection<Long> costRecordIds) {
		Map<String, Object> data = new HashMap<>(2);
		data.put("costrecordids", new ArrayList<>(costRecordIds));
		publish("cal_salessplitorder", data);
	}

	public static void publish(String eventNumber, Map<String, Object> data) {
		Map<String, Object> message = new HashMap<>(4);
		message.put("eventnumber", eventNumber);
		message.put("data", data);
		// A new publisher is created for each message and is always closed in finally, even when
		// publishing throws.
		MessagePublisher publisher = MQFactory.get().createSimplePublisher("fi", EVENT_QUEUE);
		try {
			publisher.publishInDbTranscation("cal", message);
		} finally {
			publisher.close();
		}
	}
}
