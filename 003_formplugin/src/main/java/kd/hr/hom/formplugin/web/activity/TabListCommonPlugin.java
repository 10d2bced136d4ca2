/*
 * Drives a tab container whose tab keys encode which list to open. registerListener subscribes
 * this plugin to the "tabap" control, so tabSelected fires on each selection. beforeBindData
 * chooses the first active tab from the custom parameter "type". clickTabPage splits the tab key
 * into a form suffix, a status field and a status value. It derives the target list form and opens
 * it inside the tab with status, enrollment and empty-status filters.
 */
package kd.hr.hom.formplugin.web.activity;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hom.common.enums.ActivityinsTaskSwitchEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;

/**
 * 通用tablist插件
 */
public class TabListCommonPlugin extends HRDataBaseList implements TabSelectListener {

    private static final String TAB_AP = "tabap";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Tab tab = this.getView().getControl(TAB_AP);
        tab.addTabSelectListener(this);

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        clickTabPage(tabKey);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        String key = (String) this.getView().getFormShowParameter().getCustomParam("type");
        Tab tab = this.getView().getControl(TAB_AP);
        if (HRStringUtils.isEmpty(key)) {

            // With no "type" parameter the second tab (index 1) is activated. Otherwise a fixed
            // collection-status tab is used.
            tab.activeTab(((Control) tab.getItems().get(1)).getKey());
        } else {
            tab.activeTab("sub_collectstatus_10");
        }


    }


    private void clickTabPage(String tabKey) {
        // Keys have the form suffix_field_value. For example, "sub_collectstatus_10" gives suffix
        // "sub", field "collectstatus" and value "10". A key with fewer than three parts throws.
        String[] parts = tabKey.split("_");
        String suffix = parts[0];
        String statusKey = parts[1];
        String statusValue = parts[2];
        String formId = this.getView().getFormShowParameter().getFormId();
        // Replaces "list" in the current form id with the suffix. For example,
        // hom_collectmanagelist with "sub" opens hom_collectmanagesub.
        String targetFormId = formId.replace("list", suffix);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(targetFormId);
        listShowParameter.getOpenStyle().setTargetKey(tabKey);
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        List<QFilter> listFilters = listFilterParameter.getQFilters();
        // The "all" value adds no status or enrollment filter.
        if (!"all".equals(statusValue)) {
            // 终止：代表终止入职
            QFilter errorStatusFilter;
            // The "term" tab shows only terminated enrollments, whatever status field the key
            // names.
            if ("term".equals(suffix)) {
                errorStatusFilter = new QFilter("onboard.enrollstatus", "=", OnbrdStatusEnum.BREAK_UP.toString());
                listFilters.add(errorStatusFilter);
            } else {
                // 信息采集列表排除已入职的入职单
                if ("10".equals(statusValue) && formId.equals("hom_collectmanagelist")) {
                    listFilters.add(new QFilter("onboard.enrollstatus", "!=", OnbrdStatusEnum.HAS_ONBRD.getValue()));
                }
                QFilter statusFilter = new QFilter(statusKey, "=", statusValue);
                errorStatusFilter = new QFilter("onboard.enrollstatus", "!=", OnbrdStatusEnum.BREAK_UP.toString());
                listFilters.add(statusFilter);
                listFilters.add(errorStatusFilter);
            }
        }

        //信息审核增加过滤 不是共享的才显示
        String dyTypeName = this.getView().getModel().getDataEntity().getDynamicObjectType().getName();
        DynamicProperty taskSwitchProp= EntityMetadataCache.getDataEntityType("hrcs_activityins").getProperty("taskswitch");
        if("hom_collectapprovelist".equals(dyTypeName) && !HRObjectUtils.isEmpty(taskSwitchProp)){
            //过滤共享类型的任务
            listFilters.add(new QFilter("approveins.taskswitch" , "!=" , ActivityinsTaskSwitchEnum.STR_THREE.getValue()));
        }

        //过滤掉状态为空的单据
        QFilter errorStatusFilter = new QFilter(statusKey, "!=", "");
        listFilters.add(errorStatusFilter);

        listShowParameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(listShowParameter);
    }


}
