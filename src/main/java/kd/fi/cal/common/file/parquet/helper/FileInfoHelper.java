/*
 * Maps FileInfoDTO objects to cal_fileinfo records and back. createFileInfo saves a new record,
 * while getFileInfo and setDeleted both go through load, which always restricts to records with
 * isdelete "0" and adds an equality condition for each non-null query field; toDTO turns a loaded
 * record back into a DTO.
 */
package kd.fi.cal.common.file.parquet.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;

/**
 * 文件信息（cal_fileinfo）的保存与查询
 */
public class FileInfoHelper {

	private static final String ENTITY = "cal_fileinfo";
	/**
	 * The fields load asks for; toDTO reads only these, so a new DTO field must be added here as
	 * well.
	 */
	private static final String FIELDS = "id,bizkey,bizmonth,filepath,filename,filetype,storagetype,isdelete,taskkey,descr";

	private FileInfoHelper() {
	}

	/** 保存文件信息；未给 id 的取新 id，并回写到 fileInfo 上 */
	public static Long createFileInfo(FileInfoDTO fileInfo) {
		DynamicObject info = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		info.set("id", fileInfo.getId());
		info.set("bizkey", fileInfo.getBizkey());
		info.set("bizmonth", fileInfo.getBizmonth());
		info.set("filepath", fileInfo.getFilepath());
		info.set("filename", fileInfo.getFileName());
		info.set("filetype", fileInfo.getFiletype());
		info.set("storagetype", fileInfo.getStoragetype());
		info.set("isdelete", fileInfo.getIsdelete());
		info.set("taskkey", fileInfo.getTaskkey());
		info.set("descr", fileInfo.getDescr());
		SaveServiceHelper.save(new DynamicObject[]{info});
		// Reading id after the save gives the id the record was stored under; the caller's DTO is
		// updated in place.
		fileInfo.setId(info.getLong("id"));
		return fileInfo.getId();
	}

	/** 未删除的、符合条件的第一条文件信息；没有时返回 null */
	public static FileInfoDTO getFileInfo(FileInfoQuery query) {
		DynamicObject[] infos = load(query);
		// When several records match, the first is whichever load returns first, since no sort
		// order is given.
		return infos.length == 0 ? null : toDTO(infos[0]);
	}

	/** 把符合条件的未删除文件信息标记为已删除，返回这些文件信息 */
	static List<FileInfoDTO> setDeleted(FileInfoQuery query) {
		DynamicObject[] infos = load(query);
		List<FileInfoDTO> deleted = new ArrayList<>(infos.length);
		for (DynamicObject info : infos) {
			// Only the flag changes; the records stay in the entity, and later loads skip them
			// through the isdelete "0" condition.
			info.set("isdelete", "1");
			deleted.add(toDTO(info));
		}
		// One save covers all records; when nothing matches, an empty array is saved and an empty
		// list returned.
		SaveServiceHelper.save(infos);
		return deleted;
	}

	private static DynamicObject[] load(FileInfoQuery query) {
		QFilter filter = new QFilter("isdelete", QCP.equals, "0");
		if (query.getId() != null) {
			filter.and("id", QCP.equals, query.getId());
		}
		if (query.getTaskkey() != null) {
			filter.and("taskkey", QCP.equals, query.getTaskkey());
		}
		if (query.getFilepath() != null) {
			filter.and("filepath", QCP.equals, query.getFilepath());
		}
		return BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray());
	}

	private static FileInfoDTO toDTO(DynamicObject info) {
		Object bizmonth = info.get("bizmonth");
		// bizmonth is cast to Number and narrowed to Integer, with null kept as null.
		return FileInfoDTO.builder().id(info.getLong("id")).bizkey(info.getString("bizkey"))
				.bizmonth(bizmonth == null ? null : ((Number) bizmonth).intValue())
				.filepath(info.getString("filepath")).fileName(info.getString("filename"))
				.filetype(info.getString("filetype")).storagetype(info.getString("storagetype"))
				.isdelete(info.getString("isdelete")).taskkey(info.getString("taskkey"))
				.descr(info.getString("descr")).build();
	}
}
