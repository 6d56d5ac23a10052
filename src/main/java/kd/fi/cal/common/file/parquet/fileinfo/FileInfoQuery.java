/*
 * Holds the optional id, task key and file path that FileInfoHelper turns into equality
 * conditions; a null field adds no condition.
 */
package kd.fi.cal.common.file.parquet.fileinfo;

/**
 * 文件信息查询条件：给出的条件同时满足（未给出的不限）
 */
public class FileInfoQuery {

	private Long id;
	private String taskkey;
	private String filepath;

	public static Builder builder() {
		return new Builder();
	}

	public Long getId() {
		return id;
	}

	public String getTaskkey() {
		return taskkey;
	}

	public String getFilepath() {
		return filepath;
	}

	public static class Builder {

		/**
		 * build hands out this same instance, so reusing a builder changes queries already built.
		 */
		private final FileInfoQuery query = new FileInfoQuery();

		public Builder id(Long id) {
			query.id = id;
			return this;
		}

		public Builder taskkey(String taskkey) {
			query.taskkey = taskkey;
			return this;
		}

		public Builder filepath(String filepath) {
			query.filepath = filepath;
			return this;
		}

		public FileInfoQuery build() {
			return query;
		}
	}
}
