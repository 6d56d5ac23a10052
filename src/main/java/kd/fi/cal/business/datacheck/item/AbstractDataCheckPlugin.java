/*
 * Base for data check items that turns the bill ids found by a check into list pages a user can
 * open. desc_listShowParameter drives this: it asks the hooks desc_entity_ids and
 * desc_link_sp_param for the target ids and extra page parameters. It adds fixed parameters for
 * some check items from sp_link_map. It also filters each list by cost account and book date when
 * the target entity has those fields. The remaining hooks return no data by default.
 */
package kd.fi.cal.business.datacheck.item;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ShowType;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.business.datacheck.ExceptionObj;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractDataCheckPlugin implements IDataCheck {

    /**
     * Maps a check item number to a JSON string of extra list parameters. Its pagetype value also
     * chooses the page caption through getCaption.
     */
    private static final Map<String, String> sp_link_map = new HashMap<>();

    static {
        sp_link_map.put("DC-ITEM-27", "{\"pagetype\":\"A\",\"sqlQuery\":\"true\",\"isShowTitle\":\"true\"}");
        sp_link_map.put("DC-ITEM-35", "{\"pagetype\":\"D\",\"sqlQuery\":\"true\",\"isShowTitle\":\"true\"}");
        sp_link_map.put("DC-ITEM-37", "{\"pagetype\":\"F\",\"sqlQuery\":\"true\",\"isShowTitle\":\"true\"}");
    }

    /**
     * Does nothing by default; AcctBillGroupRecordCheck overrides it to rebuild group records.
     */
    @Override
    public void dealExceptionObj(final List<ExceptionObj> exceptionList) {
    }

    /**
     * Maps a page type letter from A to G to its localized caption, so D gives the sales issue
     * voucher caption. Any other letter yields null. A null pageType would throw from the switch;
     * the caller here skips null values before calling.
     */
    protected String getCaption(final String pageType) {
        String caption = null;
        switch (pageType) {
            case "A":
                caption = ResManager.loadKDString("采购正式凭证处理", "PurCostRecordPageHelper_0",
                        "fi-cal-formplugin", new Object[0]);
                break;
            case "B":
                caption = ResManager.loadKDString("采购暂估凭证处理", "PurTempCostRecordPageHelper_0",
                        "fi-cal-formplugin", new Object[0]);
                break;
            case "C":
                caption = ResManager.loadKDString("采购冲回凭证处理", "PurDischargeCostRecordPageHelper_0",
                        "fi-cal-formplugin", new Object[0]);
                break;
            case "D":
                caption = ResManager.loadKDString("销售发出凭证处理", "SaleIssueCostRecordPageHelper_0",
                        "fi-cal-formplugin", new Object[0]);
                break;
            case "E":
                caption = ResManager.loadKDString("销售成本结转凭证处理", "SaleCarryOverCostRecordPageHelper_0",
                        "fi-cal-formplugin", new Object[0]);
                break;
            case "F":
                caption = ResManager.loadKDString("其他正式凭证处理", "OtherCostRecordPageHelper_0",
                        "fi-cal-formplugin", new Object[0]);
                break;
            case "G":
                caption = ResManager.loadKDString("费用凭证处理", "FeeCostRecordPageHelper_0",
                        "fi-cal-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        return caption;
    }

    /**
     * Hook that maps the source ids to the ids shown in linked lists, keyed by page form id. By
     * default the source map is returned unchanged, and the account ids and book dates are not
     * used.
     */
    protected Map<String, Set<Long>> desc_entity_ids(final Map<String, Set<Long>> src_entity_ids,
                                                     final List<Long> costAccountIds, final Date bookdate_start,
                                                     final Date bookdate_end) {
        return src_entity_ids;
    }

    /**
     * Hook for extra custom parameters set on every linked list; the default null means none are
     * added.
     */
    protected Map<String, Object> desc_link_sp_param() {
        return null;
    }

    /**
     * A page produces a list parameter only when it is a key of the hook's map, is listed in
     * config_linkPage and has at least one id. A null or empty map therefore gives an empty list.
     */
    public List<ListShowParameter> desc_listShowParameter(final Set<String> config_linkPage,
                                                          final Map<String, Set<Long>> src_entity_ids, final String checkItemNumber,
                                                          final List<Long> costAccoundIds, final Date bookdate_start,
                                                          final Date bookdate_end) {
        final List<ListShowParameter> result = new ArrayList<>();
        final Map<String, Set<Long>> desc_entity_ids = desc_entity_ids(src_entity_ids, costAccoundIds,
                bookdate_start, bookdate_end);
        final Map<String, Object> ext_sp_param = desc_link_sp_param();
        if ((desc_entity_ids != null) && !desc_entity_ids.isEmpty()) {
            for (final Map.Entry<String, Set<Long>> entry : desc_entity_ids.entrySet()) {
                final String page = entry.getKey();
                if (!StringUtils.isEmpty(page) && config_linkPage.contains(page)) {
                    final Set<Long> ids = entry.getValue();
                    if ((ids != null) && !ids.isEmpty()) {
                        final ListShowParameter parameter = new ListShowParameter();
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        parameter.setShowFilter(false);
                        parameter.setShowQuickFilter(false);
                        // The app id is the text before the first underscore of the form id, so a
                        // form id abc_list opens in app abc.
                        parameter.setAppId(page.split("_")[0]);
                        parameter.setBillFormId(page);
                        parameter.setCustomParam("default_costaccount", false);
                        // The list shows only these collected primary keys, further narrowed by
                        // the filter built below.
                        final LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
                        for (final Long id : ids) {
                            linkQueryPkIdCollection.addLinkQueryPkId(id);
                        }
                        parameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);

                        if ((ext_sp_param != null) && !ext_sp_param.isEmpty()) {
                            for (final Map.Entry<String, Object> paramEntry : ext_sp_param
                                    .entrySet()) {
                                final String sp_param_name = paramEntry.getKey();
                                final Object sp_param_value = paramEntry.getValue();
                                if (StringUtils.isEmpty(sp_param_name) || (sp_param_value == null)) {
                                    continue;
                                }
                                // A caption entry sets the page caption and is still passed on as
                                // a custom parameter.
                                if ("caption".equals(sp_param_name)) {
                                    parameter.setCaption((String) sp_param_value);
                                }
                                parameter.setCustomParam(sp_param_name, sp_param_value);
                            }
                        }
                        // These fixed parameters are applied after the hook's, so a pagetype here
                        // replaces any caption the hook set. For example, DC-ITEM-35 has pagetype
                        // D, which sets the sales issue voucher caption.
                        if ((sp_link_map != null) && !sp_link_map.isEmpty() && !StringUtils.isEmpty(checkItemNumber) && sp_link_map.containsKey(checkItemNumber)) {
                            final String customerParam = sp_link_map.get(checkItemNumber);
                            if (StringUtils.isEmpty(customerParam)) {
                                return result;
                            }
                            final JSONObject jsonObject = JSONObject.parseObject(customerParam);
                            for (final Map.Entry<String, Object> entry_param : jsonObject.entrySet()) {
                                final String sp_param_name = entry_param.getKey();
                                final Object sp_param_value = entry_param.getValue();
                                if (StringUtils.isEmpty(sp_param_name) || (sp_param_value == null)) {
                                    continue;
                                }
                                if ("pagetype".equals(sp_param_name)) {
                                    parameter.setCaption(getCaption((String) sp_param_value));
                                }
                                parameter.setCustomParam(sp_param_name, sp_param_value);
                            }
                        }
                        // Conditions are added only for fields the target entity has. If the
                        // entity or the list filter parameter is missing, the page is still added
                        // with only its id list.
                        final MainEntityType targetEntity = MetadataServiceHelper
                                .getDataEntityType(page);
                        final ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                        if ((targetEntity != null) && (listFilterParameter != null)) {
                            // 1=1 is an always-true base, so each optional condition can be
                            // chained with and.
                            QFilter q = QFilter.of("1=1");

                            if ((costAccoundIds != null) && !costAccoundIds.isEmpty()
                                    && (targetEntity.findProperty("costaccount") != null)) {
                                q.and(new QFilter("costaccount", "in", costAccoundIds));
                            }

                            // Both book date bounds are inclusive.
                            if ((bookdate_start != null) && (targetEntity.findProperty("bookdate") != null)) {
                                q.and(new QFilter("bookdate", ">=", bookdate_start));
                            }

                            if ((bookdate_end != null) && (targetEntity.findProperty("bookdate") != null)) {
                                q.and(new QFilter("bookdate", "<=", bookdate_end));
                            }

                            listFilterParameter.setFilter(q);
                        }
                        result.add(parameter);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Bill-page hook; null by default, so no bill pages are produced.
     */
    protected List<BillShowParameter> desc_billShowParameter(final Map<String, Set<Long>> src_entity_ids) {
        return null;
    }

    /**
     * Report-page hook; null by default, so no report pages are produced.
     */
    protected List<ReportShowParameter> desc_reportShowParameter(
            final Map<String, Set<Long>> src_entity_ids) {
        return null;
    }
}
