/*
 * Hands out long primary keys for one table by fetching them from the database service in batches
 * and returning them one at a time until the batch is used up.
 */
package kd.fi.cal.common.helper;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * 按表批量预取主键，逐个发放
 */
public class IDGenerator {

	private static final int DEFAULT_BATCH = 1000;

	private final String tableName;
	private final int batchSize;
	private long[] ids;
	private int index;

	public IDGenerator(String tableName) {
		this(tableName, DEFAULT_BATCH);
	}

	public IDGenerator(String tableName, int batchSize) {
		this.tableName = tableName;
		// A zero or negative batch size falls back to 1000.
		this.batchSize = batchSize > 0 ? batchSize : DEFAULT_BATCH;
	}

	public Long getId() {
		if (ids == null || index >= ids.length) {
			ids = DBServiceHelper.genLongIds(tableName, batchSize);
			index = 0;
		}
		return ids[index++];
	}
}
