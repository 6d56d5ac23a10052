/*
 * Turns the "fieldmap" rows of a sync rule into a mapping from cost bill fields to business bill
 * fields, then builds the comma-separated field list used to query the business bill.
 * getFieldMapping looks up each row's property on both entity types and classifies each field as
 * header, entry or subentry. It records which business fields feed the owner and company org, and
 * fails when no owner field is mapped. getBizBillSelector then joins the business fields' total
 * keys and adds the entry id and header id.
 */
package kd.fi.cal.business.builder;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.business.process.inner.Field;
import kd.fi.cal.business.process.inner.FieldMappingResult;

/**
 * 核算单指定业务单生成工具类
 *
 */
public class CreateCostRecordHelper {

	/**
	 * 获取字段映射信息
	 *
	 * @param rule 规则
	 * @param calBillNumber 核算单据标识
	 * @param bizbillentitytype 单据实体entityType
	 * @param calBillInfo 核算单信息
	 * @param bizbillentrykey 单据分录字段名
	 * @return FieldMappingResult 字段映射信息
	 */
	public static FieldMappingResult getFieldMapping(DynamicObject rule, String calBillNumber, MainEntityType bizbillentitytype, CalBillInfo calBillInfo, String bizbillentrykey ) {
		FieldMappingResult result = new FieldMappingResult();

		DynamicObjectCollection fieldmaps = rule.getDynamicObjectCollection("fieldmap");
		// A row is skipped silently if its source field is empty, if either property is not found,
		// or if either property sits under a link entry.
		for (DynamicObject mapEntry : fieldmaps) {
			String bizFieldName = mapEntry.getString("sourcefield");
			if (StringUtils.isEmpty(bizFieldName)) {
				continue;
			}

			String calFieldName = mapEntry.getString("calfield");
			IDataEntityProperty calEntity = calBillInfo.getType().findProperty(calFieldName);
			// Only the text before the first dot is looked up, so "material.number" resolves the
			// "material" property, while the Field keeps the full dotted name.
			IDataEntityProperty bizEntity = bizbillentitytype.findProperty(bizFieldName.split("\\.")[0]);
			if( calEntity == null || bizEntity == null){
				continue;
			}
			IDataEntityType parentyCalEntity = calEntity.getParent();
			IDataEntityType parentBizEntity = bizEntity.getParent();
			if (parentyCalEntity instanceof LinkEntryType || parentBizEntity instanceof LinkEntryType) {
				continue;
			}

			Field calField, bizField = null;
			if(parentyCalEntity instanceof EntryType) {
				calField = new Field(calFieldName, true,calBillInfo.getEntrykey(), calEntity);
			}else {
				calField = new Field(calFieldName, false, null, calEntity);
			}


			if(parentBizEntity instanceof SubEntryType){ // 注意业务分录可能是多实体结构
				// A subentry field is keyed by the entry key plus the subentry name, e.g.
				// "billentry" and "subentry" give "billentry.subentry".
				bizField = new Field(bizFieldName, true,  bizbillentrykey + "." + parentBizEntity.getName(), bizEntity);
			}else if(parentBizEntity instanceof EntryType) {
				bizField = new Field(bizFieldName, true,  bizbillentrykey, bizEntity);
			}else{
				bizField = new Field(bizFieldName, false, null, bizEntity);
			}

			// 单据核心字段检测
			if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".owner")) {
				result.setOwnerField(bizField);
			}
			if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".companyorg")) {
				result.setCalOrgField(bizField);
			}
			result.addMapping(calField, bizField);
		}

		// Only the owner mapping is required; a missing company org mapping is not checked.
		if (!result.hasOwnerField()) {
			String msg = String.format(ResManager.loadKDString("%1$s映射规则中缺少货主字段的配置。请到“财务云>存货核算>基础配置>核算单同步配置”菜单，补充配置货主字段信息。", "SyncBizBill4AuditServiceProcess_5", "fi-cal-business"), calBillNumber);
			throw new KDBizException(msg);
		}
		return result;
	}

	/**
	 * 获取业务系统单据查询字段
	 *
	 * @param bizFields 字段列表
	 * @param bizbillentrykey 业务单据分录字段
	 * @param bizbillentityname 业务单据实体编码
	 * @return 单据查询字段
	 */
	public static String getBizBillSelector(Collection<Field> bizFields, String bizbillentrykey, String bizbillentityname) {
		StringBuilder bizSelectorsSb = new StringBuilder();
		for (Field bizField : bizFields) {
			bizSelectorsSb.append(bizField.getTotalkey()).append(',');
		}
		// Drops the trailing comma; an empty collection gives length -1 here and throws.
		bizSelectorsSb.setLength(bizSelectorsSb.length() - 1);
		String fields = bizSelectorsSb.toString();

		// This is a substring test. For example, "billentry.qty" with key "billentry" becomes
		// "billentry.id,billentry.qty", and then "id,billentry.id,billentry.qty" for any entity
		// other than "im_initbill".
		if(!fields.contains(bizbillentrykey + ".id")){
			fields = bizbillentrykey + ".id," + fields;
		}
		if(!"im_initbill".equals(bizbillentityname)) {
			fields = "id,".concat(fields);
		}
		return fields;
	}
}
