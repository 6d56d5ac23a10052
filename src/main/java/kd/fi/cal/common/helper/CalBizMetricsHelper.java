/*
 * Writes a metric as one info log line, for example cal-metrics name=x,labels={a=b},value=1.0,
 * with the labels printed through Map.toString.
 */
package kd.fi.cal.common.helper;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务指标：按指标名、标签和值记入指标日志
 */
public class CalBizMetricsHelper {

	private static final Log logger = LogFactory.getLog(CalBizMetricsHelper.class);

	public static void record(String name, Map<String, String> labels, double value) {
		logger.info("cal-metrics name=" + name + ",labels=" + labels + ",value=" + value);
	}
}
