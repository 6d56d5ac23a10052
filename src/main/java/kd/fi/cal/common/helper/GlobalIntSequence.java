/*
 * Hands out increasing integers from one process-wide counter that starts from the current seconds
 * modulo one million and wraps to 1 after Integer.MAX_VALUE.
 */
package kd.fi.cal.common.helper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 全局整型序列，用作每批余额操作的标识
 */
public class GlobalIntSequence {

	private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() / 1000L % 1000000L));

	public static Integer nextVal() {
		return SEQ.updateAndGet(v -> v == Integer.MAX_VALUE ? 1 : v + 1);
	}
}
