/*
 * Uses the org-unit service to find the organizations linked to an accounting organization in
 * relation view 05.
 */
package kd.fi.cal.common.helper;

import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织关系
 */
public class OrgHelper {

	/** 核算委托关系（视图05）中委托给该核算组织的库存组织 */
	public static List<Long> getStorageOrgUnitByCalOrg(Long calOrgId) {
		return OrgUnitServiceHelper.getFromOrgs("05", calOrgId, "10");
	}
}
