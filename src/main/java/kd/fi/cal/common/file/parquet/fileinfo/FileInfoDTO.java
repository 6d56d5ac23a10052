/*
 * Carries one cal_fileinfo record between FileInfoHelper, which saves and loads it, and
 * FileHelper, which derives the file location from filepath and fileName. Instances are made
 * through the nested Builder; only id has a public setter, which FileInfoHelper uses to write back
 * the saved id.
 */
package kd.fi.cal.common.file.parquet.fileinfo;

/**
 * 文件信息：业务数据文件（Parquet）的存放位置与业务归属，对应实体 cal_fileinfo
 */
public class FileInfoDTO {

	private Long id;
	private String bizkey;
	private Integer bizmonth;
	private String filepath;
	private String fileName;
	private String filetype;
	private String storagetype;
	/**
	 * "0" for live records and "1" once marked deleted; FileInfoHelper loads only "0" records.
	 */
	private String isdelete;
	private String taskkey;
	private String descr;

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * A new object holding the same field references; all fields are immutable types, so setting
	 * the copy's id leaves the original unchanged.
	 */
	public FileInfoDTO deepCopy() {
		return builder().id(id).bizkey(bizkey).bizmonth(bizmonth).filepath(filepath).fileName(fileName)
				.filetype(filetype).storagetype(storagetype).isdelete(isdelete).taskkey(taskkey).descr(descr).build();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getBizkey() {
		return bizkey;
	}

	public Integer getBizmonth() {
		return bizmonth;
	}

	/** 文件目录，或（未给文件名时）文件的完整路径 */
	public String getFilepath() {
		return filepath;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFiletype() {
		return filetype;
	}

	public String getStoragetype() {
		return storagetype;
	}

	public String getIsdelete() {
		return isdelete;
	}

	public String getTaskkey() {
		return taskkey;
	}

	public String getDescr() {
		return descr;
	}

	public static class Builder {

		/**
		 * Each builder call writes straight into this one instance, so build returns the same
		 * object every time and later builder calls still change it.
		 */
		private final FileInfoDTO dto = new FileInfoDTO();

		public Builder id(Long id) {
			dto.id = id;
			return this;
		}

		public Builder bizkey(String bizkey) {
			dto.bizkey = bizkey;
			return this;
		}

		public Builder bizmonth(Integer bizmonth) {
			dto.bizmonth = bizmonth;
			return this;
		}

		public Builder filepath(String filepath) {
			dto.filepath = filepath;
			return this;
		}

		public Builder fileName(String fileName) {
			dto.fileName = fileName;
			return this;
		}

		public Builder filetype(String filetype) {
			dto.filetype = filetype;
			return this;
		}

		public Builder storagetype(String storagetype) {
			dto.storagetype = storagetype;
			return this;
		}

		public Builder isdelete(String isdelete) {
			dto.isdelete = isdelete;
			return this;
		}

		public Builder taskkey(String taskkey) {
			dto.taskkey = taskkey;
			return this;
		}

		public Builder descr(String descr) {
			dto.descr = descr;
			return this;
		}

		public FileInfoDTO build() {
			return dto;
		}
	}
}
