package kd.fi.cal.common.model;

/**
 * 成本账簿的核算标准（期初单按账簿处理标准成本时使用）
 */
public class CostAccountInfo {
}
