/*
 * Finds which of the given bills match none of the enabled cal_calbillrule filters for the entity.
 * Each distinct filter is turned into a QFilter on the entity, and only bills that are still
 * failing are queried, so a bill that passes any rule is removed once. Skipped properties are
 * stripped from every filter before it is built.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务单据是否满足启用的核算单同步配置（cal_calbillrule）的过滤条件
 */
public class CalBillRuleCheckHelper {

	private final String entity;

	private final Set<Long> billIds;

	private final Set<String> skipProperties = new HashSet<>(4);

	/**
	 * Set only by check, so isNoUseRules returns false until check has run.
	 */
	private boolean noUseRules = false;

	public CalBillRuleCheckHelper(String entity, Set<Long> billIds) {
		this.entity = entity;
		this.billIds = billIds;
	}

	/** 校验时忽略过滤条件中该字段的条件行 */
	public CalBillRuleCheckHelper addSkipProperty(String property) {
		skipProperties.add(property);
		return this;
	}

	/** 返回不满足任何一条同步配置的单据id；没有启用的配置时全部不满足 */
	public Set<Long> check() {
		Set<Long> failIds = new HashSet<>(billIds);
		QFilter ruleFilter = new QFilter("sourcebill.number", "=", entity);
		ruleFilter.and("enable", "=", "1");
		// Kept as a set so that rules with identical filter text are queried only once.
		Set<String> filters = new HashSet<>(4);
		for (DynamicObject rule : QueryServiceHelper.query("cal_calbillrule", "id,filter_tag", ruleFilter.toArray())) {
			filters.add(rule.getString("filter_tag"));
		}
		noUseRules = filters.isEmpty();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		for (String filter : filters) {
			if (failIds.isEmpty()) {
				break;
			}
			QFilter billFilter = new QFilter("id", "in", failIds);
			// A null or blank filter adds no condition, so every bill still in failIds passes that
			// rule.
			if (filter != null && !filter.trim().isEmpty()) {
				FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);
				Iterator<SimpleFilterRow> rows = condition.getFilterRow().iterator();
				while (rows.hasNext()) {
					// Removing rows changes only the parsed condition, never the stored rule text.
					if (skipProperties.contains(rows.next().getFieldName())) {
						rows.remove();
					}
				}
				FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
				filterBuilder.buildFilter();
				// When the remaining rows build no filter, only the id condition applies and all
				// remaining bills pass.
				if (filterBuilder.getQFilter() != null) {
					billFilter.and(filterBuilder.getQFilter());
				}
			}
			for (DynamicObject bill : QueryServiceHelper.query(entity, "id", billFilter.toArray())) {
				failIds.remove(bill.getLong("id"));
			}
		}
		return failIds;
	}

	/** 该业务单据没有启用的同步配置 */
	public boolean isNoUseRules() {
		return noUseRules;
	}
}
