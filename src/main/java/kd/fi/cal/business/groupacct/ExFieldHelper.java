/*
 * Builds select-field fragments and property descriptors for the extension fields configured on
 * the bill rule that maps im_saloutbill to cal_outcalbill. getExFieldSet reads the enabled
 * cal_calbillrule mapping rows and keeps the calfield of each row flagged as an extension field.
 * getAllExFields resolves those names against the given entity's metadata, qualifies entry-level
 * fields with their entry name, and caches the resulting string per instance. getEntityExInfos
 * resolves the same list into EntityExInfo records instead.
 */
package kd.fi.cal.business.groupacct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExFieldHelper {
	/**
	 * Per-instance cache of built select strings, keyed by bill entity number and prefix.
	 */
	private Map<String, String> fieldStrCache = new HashMap<>(16);
	
	/**
	 * Uses an empty prefix, so the cache key is the entity number followed by "#".
	 */
	public String getAllExFields(String billEntityNumber) {
		return getAllExFields(billEntityNumber, "");
	}
	
	public String getAllExFields(String billEntityNumber, String preStr) {
		// A cached string is returned without querying the rules or metadata again, so one
		// instance keeps its first result for each entity and prefix pair.
		String fieldStr = fieldStrCache.get(billEntityNumber + "#" + preStr);
		if (fieldStr != null) {
			return fieldStr;
		}

		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
		StringBuilder sb = new StringBuilder();
		List<String> exFieldSet = getExFieldSet();
		for (String field : exFieldSet) {
			// Rule fields that the entity does not define are skipped, so they never reach the
			// select string.
			IDataEntityProperty property = entityType.findProperty(field);
			if (property == null) {
				continue;
			}
			IDataEntityType parentProp = property.getParent();
			boolean isEntryProp = parentProp instanceof EntryType;
			// Each field is preceded by a comma, so the result can be appended directly after the
			// caller's own field list, and it is empty when no field matches. For example, field
			// f1 on entry billentry with prefix ex_ yields ",billentry.f1 as ex_f1".
			sb.append(',');
			if (isEntryProp) {
				sb.append(parentProp.getName()).append('.');
			}
			sb.append(field);
			sb.append(" as ").append(preStr).append(field);
		}
		fieldStr = sb.toString();
		fieldStrCache.put(billEntityNumber + "#" + preStr, fieldStr);
		return fieldStr;
	}
	
	public List<EntityExInfo> getEntityExInfos(String billEntityNumber) {
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
		List<EntityExInfo> entityExInfos = new ArrayList<>(16);
		List<String> exFieldSet = getExFieldSet();
		Set<String> dealedFields = new HashSet<>(16);
		for (String field : exFieldSet) {
			if (dealedFields.contains(field)) {
				continue;
			}
			IDataEntityProperty property = entityType.findProperty(field);
			if (property == null) {
				continue;
			}
			IDataEntityType parentProp = property.getParent();
			boolean isEntryProp = parentProp instanceof EntryType;
			EntityExInfo entityExInfo = new EntityExInfo();
			if (isEntryProp) {
				entityExInfo.setEntryName(parentProp.getName());
			}
			entityExInfo.setPropertyName(field);
			// The dbField value holds the property's alias as reported by the metadata.
			entityExInfo.setDbField(property.getAlias());
			entityExInfos.add(entityExInfo);
		}
		return entityExInfos;
	}
	
	public List<String> getExFieldSet() {
		List<String> exFieldSet = new ArrayList<>(16);
		QFilter filter = new QFilter("sourcebill.number", "=", "im_saloutbill");
		filter.and(new QFilter("enable", "=", "1"));
		filter.and(new QFilter("calbill", "=", "cal_outcalbill"));
		// The query returns one row per fieldmap entry of each matching rule, ordered by rule id,
		// so the list keeps that order and may hold the same field more than once.
		DynamicObjectCollection purRules = QueryServiceHelper.query("cal_calbillrule",
				"id,fieldmap.calfield,fieldmap.isextendfield",
				filter.toArray(),
				"id");
		for (DynamicObject rule : purRules) {
			if (rule.getBoolean("fieldmap.isextendfield")) {
				exFieldSet.add(rule.getString("fieldmap.calfield"));
			}
		}
		return exFieldSet;
	}
}
