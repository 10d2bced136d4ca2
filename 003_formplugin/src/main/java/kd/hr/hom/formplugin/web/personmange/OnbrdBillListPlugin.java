/*
 * Adds behaviour to the onboarding bill list. Clicking a bill's name opens its handling form
 * read-only in a new main tab, under a page id built from the bill and the app's root page. If the
 * bill has been deleted, the list refreshes instead. setFilter caches a single main-org filter
 * value and picks the sort order from the "enrollstatus" custom parameter. Closing the list clears
 * that cache and closes the parent view. A wrapped data provider colours the sync-status cell red
 * on rows whose sync failed.
 */
package kd.hr.hom.formplugin.web.personmange;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.SynchStatusEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.hr.hom.common.util.HOMObjectUtils;

/**
 * @Description: 入职申请列表插件
 */
public class OnbrdBillListPlugin extends HRDataBaseList implements Serializable {

    private static final Log logger = LogFactory.getLog(OnbrdBillListPlugin.class);
    /**
     * Sort clause per enrolment status, keyed by the enum's toString. Waiting, pending and
     * onboarded statuses sort by latest modification. Break-up sorts by break-up date, then
     * effective date, then start time. Statuses not listed get no clause from setFilter.
     */
    private static final Map<String, String> listOrderByMap = ImmutableMap.<String, String>builder()
            .put(OnbrdStatusEnum.WAIT_START.toString(), "modifytime desc,id asc")
            .put(OnbrdStatusEnum.WAIT_ONBRD.toString(), "modifytime desc,id asc")
            .put(OnbrdStatusEnum.HAS_ONBRD.toString(), "modifytime desc,id asc")
            .put(OnbrdStatusEnum.BREAK_UP.toString(), "breakupdate desc,effectdate desc,starttime desc,id asc").build();
    /**
     * Entity ids of parent forms that closeView shuts after a bill is opened.
     */
    private static final Set<String> CLOSE_VIEW = ImmutableSet.of("hom_wbquicksearch");
    private static final long serialVersionUID = 3615633521056644917L;

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 拦截默认逻辑，使用新的方式打开入职办理单据体
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("name".equals(fieldName)) {
            IFormView formView = this.getView();
            if (formView instanceof IListView) {
                IListView listView = (IListView) formView;
                // The focused row's primary key is taken as a string and later parsed with
                // Long.valueOf for the query and the custom parameter.
                String onbrdId = listView.getFocusRowPkId().toString();
                FormShowParameter showParameter = new FormShowParameter();
                // 获取单据信息
                DynamicObject onbrdDyObj = IOnbrdBillDomainService.getInstance().findOnbrdBillById("id,name,candidate,viewtype", Long.valueOf(onbrdId));
                // If the bill no longer exists, the user is told, the list is reloaded and no form
                // opens.
                if (HRObjectUtils.isEmpty(onbrdDyObj)) {
                    listView.showTipNotification(ResManager.loadKDString("数据已被删除，将为您自动刷新列表。",
                            "OnbrdBillListPlugin_1", "hr-hom-formplugin"));
                    listView.refresh();
                    return;
                }
                String name = onbrdDyObj.getString("name");
                String viewType = onbrdDyObj.getString("viewtype");
                // The caption prefix depends on whether the bill is a re-onboarding (AGAIN view
                // type); the bill name fills %s, formatted with Locale.ROOT.
                if (ViewTypeEnum.AGAIN.getCode().equals(viewType)) {
                    showParameter.setCaption(String.format(Locale.ROOT, ResManager.loadKDString("再入职办理单-%s",
                            "OnbrdBillListPlugin_2", "hr-hom-formplugin"), name));
                } else {
                    showParameter.setCaption(String.format(Locale.ROOT, ResManager.loadKDString("入职办理单-%s",
                            "OnbrdBillListPlugin_0", "hr-hom-formplugin"), name));
                }
                showParameter.setFormId("hom_persononbrdhandlebody");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                IFormView currView = this.getView();
                IFormView parentView = HOMObjectUtils.getCurrAppHomeView(currView);
                // The root page id comes from the app home view when one is found, otherwise from
                // the current view's own root page id.
                String appRootPageId = parentView == null ? currView.getFormShowParameter().getRootPageId() : parentView.getPageId();
                // The page id is derived from the target form id, the bill id and that root page
                // id.
                String pageId = HOMObjectUtils.getUniquePageId("hom_persononbrdhandlebody", onbrdId, appRootPageId);
                showParameter.setPageId(pageId);
                // The opened form receives the bill id and candidate id as custom parameters.
                showParameter.setCustomParam("onbrdid", onbrdId);
                showParameter.setCustomParam("candidateid", onbrdDyObj.getString("candidate.id"));
                currView.showForm(showParameter);
                // 父页面为快速搜索时将其关闭
                closeView();
            }
        }
    }

    private void closeView() {
        // Nothing happens when the list has no parent view or the parent's entity is not in
        // CLOSE_VIEW.
        if (this.getView().getParentView() != null) {
            String fromId = this.getView().getParentView().getEntityId();
            if (!CLOSE_VIEW.contains(fromId)) {
                return;
            }
            this.getView().getParentView().invokeOperation("close");
            // sendFormAction pushes the queued "close" of the parent to the client.
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        IPageCache pageCache = getView().getPageCache();
        // Cleared on every filter pass so a stale organisation never survives a change of filter.
        pageCache.put("org_cache", null);
        if (setFilterEvent.getMainOrgQFilter() != null) {
            Object value = setFilterEvent.getMainOrgQFilter().getValue();
            // Only a main-org value that is a List with exactly one element is cached, stored as
            // the list's toString. For example, a list holding 100 is stored as "[100]".
            if (value instanceof List && ((List<?>) value).size() == 1) {
                pageCache.put("org_cache", value.toString());
            }
        }
        // 动态排序
        String enrollStatus = (String) this.getView().getFormShowParameter().getCustomParam("enrollstatus");
        logger.info("enrollStatus:{}", enrollStatus);
        // No status parameter falls back to latest-modified first. An unknown status leaves the
        // order set by the parent class.
        if (HRStringUtils.isEmpty(enrollStatus)) {
            setFilterEvent.setOrderBy("modifytime desc,id asc");
        } else {
            String orderStr = listOrderByMap.get(enrollStatus);
            if (HRStringUtils.isNotEmpty(orderStr)) {
                setFilterEvent.setOrderBy(orderStr);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        getView().getPageCache().remove("org_cache");
        // 同时关闭父页面
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.invokeOperation("close");
            getView().sendFormAction(parentView);
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 在查询列表后对特殊列表数值进行高亮标记
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page is returned as is, since there is no first row to read the entity
                // type from.
                if (rows.isEmpty()) {
                    return rows;
                }
                IDataEntityType dataEntityType = rows.get(0).getDataEntityType();
                // 不包含同步状态字段时不处理
                if (!dataEntityType.getProperties().containsKey("synchstatus")) {
                    return rows;
                }
                // 同步失败的行标红
                List<CellStyle> cellStyles = new ArrayList<>(rows.size());
                for (DynamicObject row : rows) {
                    String synchStatus = row.getString("synchstatus");
                    if (!Objects.isNull(synchStatus) && HRStringUtils.equals(SynchStatusEnum.SYNCH_FAIL.getValue(), synchStatus)) {
                        // The style row is fseq minus one, so a row with fseq 3 is styled at row
                        // index 2.
                        cellStyles.add(getListUnitStyle("synchstatus", row.getInt("fseq") - 1, "red"));
                    }
                }
                BillList billList = (BillList) OnbrdBillListPlugin.this.getView().getControl("billlistap");
                // Styles are set for every non-empty page, even when the list is empty, so a page
                // without failures carries no red cells.
                billList.setCellStyle(cellStyles);
                return rows;
            }

        });
    }

    private CellStyle getListUnitStyle(String fieldKey, int rowNum, String foreColor) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(fieldKey);
        cellStyle.setRow(rowNum);
        cellStyle.setForeColor(foreColor);
        return cellStyle;
    }
}
