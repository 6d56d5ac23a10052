/*
 * Wrappers over the platform Log; an info message is formatted with String.format only when
 * arguments are given.
 */
package kd.fi.cal.common.helper;

import kd.bos.logging.Log;

/**
 * 日志输出
 */
public class WriteLogHelper {

	public static void writeInfoLog(Log logger, String msg, Object... args) {
		logger.info(args == null || args.length == 0 ? msg : String.format(msg, args));
	}

	public static void writeErrorLog(Log logger, String msg, Throwable e) {
		logger.error(msg, e);
	}
}
