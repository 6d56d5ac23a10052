/*
 * Supplies localized label prefixes and a full-width semicolon separator for building check
 * messages. The labels are static finals loaded once through ResManager when the class
 * initializes, so the language in effect at that moment fixes their text for the whole process.
 */
package kd.fi.cal.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 检查项异常描述的片段
 */
public class DataCheckConstant {

    public static final String CAL_ORG = ResManager.loadKDString("核算组织：", "DataCheckConstant_0", "fi-cal-business");

    public static final String COSTACCOUNT = ResManager.loadKDString("成本账簿：", "DataCheckConstant_1", "fi-cal-business");

    public static final String BILLNO = ResManager.loadKDString("单据编号：", "DataCheckConstant_2", "fi-cal-business");

    public static final String MATERIAL_NAME = ResManager.loadKDString("物料：", "DataCheckConstant_3", "fi-cal-business");

    public static final String SEPERATOR = "；";
}
