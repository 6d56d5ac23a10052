/*
 * compileSubCondition first compiles the whole row list into this instance's expression and
 * description. It then splits the rows into top-level groups by tracking bracket depth and
 * compiles each group into a child compiler. The parent therefore holds the whole-condition
 * results plus the children, while each child holds only its own expression and description and
 * has no children.
 */
package kd.fi.cal.business.process.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.BOSExpression;

/**
 * 核算单同步配置过滤条件的拆解：条件在最外层按“并且”拆成子条件（最外层含“或者”时整体为一个子条件），
 * 每个子条件编译成表达式并带有可读的描述，用于找出单据不满足的那一项
 */
public class SyncConditionCompiler {

    /**
     * Filled only by compileSubCondition and cleared at its start, so a recompile keeps no old
     * children.
     */
    private final List<SyncConditionCompiler> subCondCompilers = new ArrayList<>(8);

    private BOSExpression fullExpression;

    private String description;

    public void compileSubCondition(FilterCondition filterCondition, MainEntityType entityType) {
        subCondCompilers.clear();
        List<SimpleFilterRow> rows = filterCondition.getFilterRow();
        compile(rows, entityType);
        List<List<SimpleFilterRow>> groups = new ArrayList<>(rows.size());
        List<SimpleFilterRow> group = new ArrayList<>(4);
        boolean topOr = false;
        int depth = 0;
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            group.add(row);
            // Depth is opening brackets minus closing brackets. Example: the rows (a, b) and c
            // give depths 1, 0 and 0, so the split falls after b and the groups are [a,b] and [c].
            depth += count(row.getLeftBracket(), '(') - count(row.getRightBracket(), ')');
            // The last row never closes a group inside the loop, so its group is added after the
            // loop. A surplus closing bracket drives depth below zero and still causes a split.
            if (depth <= 0 && i < rows.size() - 1) {
                // The logic of a row that ends a top-level group is the link to the next group. An
                // or there means the groups cannot be checked separately.
                topOr |= isOr(row.getLogic());
                groups.add(group);
                group = new ArrayList<>(4);
            }
        }
        if (!group.isEmpty()) {
            groups.add(group);
        }
        // Any top-level or makes the whole row list a single group, so its only child is the full
        // condition.
        if (topOr) {
            groups.clear();
            groups.add(rows);
        }
        for (List<SimpleFilterRow> subRows : groups) {
            SyncConditionCompiler sub = new SyncConditionCompiler();
            sub.compile(subRows, entityType);
            subCondCompilers.add(sub);
        }
    }

    private void compile(List<SimpleFilterRow> rows, MainEntityType entityType) {
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(rows);
        // Only the first script of the built array is used.
        String script = new FilterBuilder(entityType, condition).buildFilterScript()[0];
        fullExpression = new BOSExpression(script);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            sb.append(row.getLeftBracket() == null ? "" : row.getLeftBracket().trim());
            sb.append(getFieldName(row.getFieldName(), entityType)).append(' ');
            // Compare type "17" is printed as the word in, and every other compare type prints its
            // raw code.
            sb.append("17".equals(row.getCompareType()) ? "in" : row.getCompareType());
            List<String> values = new ArrayList<>(4);
            for (FilterValue value : row.getValue()) {
                values.add(value.getValue());
            }
            if (!values.isEmpty()) {
                sb.append(' ').append(String.join(",", values));
            }
            sb.append(row.getRightBracket() == null ? "" : row.getRightBracket().trim());
            // The last row's logic is ignored, since nothing follows it.
            if (i < rows.size() - 1) {
                sb.append(isOr(row.getLogic())
                        ? ResManager.loadKDString(" 或者 ", "SyncConditionCompiler_0", "fi-cal-business")
                        : ResManager.loadKDString(" 并且 ", "SyncConditionCompiler_1", "fi-cal-business"));
            }
        }
        description = String.format(ResManager.loadKDString("不满足过滤条件：%1$s", "SyncConditionCompiler_2",
                "fi-cal-business"), sb);
    }

    private static String getFieldName(String fieldName, MainEntityType entityType) {
        // Only the part before the first dot is looked up, so a.b shows the display name of a.
        // When the property or its localized name is missing, the raw field name is shown.
        String key = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        IDataEntityProperty property = entityType.findProperty(key);
        LocaleString name = property == null ? null : property.getDisplayName();
        return name == null || name.getLocaleValue() == null ? fieldName : name.getLocaleValue();
    }

    private static boolean isOr(String logic) {
        // Logic "1", or the text or in any case, counts as or; anything else, including null,
        // counts as and.
        return "1".equals(logic) || "or".equalsIgnoreCase(logic);
    }

    private static int count(String brackets, char bracket) {
        int n = 0;
        if (brackets != null) {
            for (char c : brackets.toCharArray()) {
                n += c == bracket ? 1 : 0;
            }
        }
        return n;
    }

    public List<SyncConditionCompiler> getSubCondCompilers() {
        return subCondCompilers;
    }

    public BOSExpression getFullExpression() {
        return fullExpression;
    }

    public String getDescription() {
        return description;
    }
}
