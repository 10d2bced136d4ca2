/*
 * Before a list form opens, sets its caption to a localized title looked up by form id from a
 * fixed map. Only the form ids listed in TAB_MAP receive a title.
 */
package kd.hr.hom.formplugin.web.activity;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class TabListRenamePlugin extends HRDataBaseList {
    /**
     * Keys must equal the form ids of the list pages. Each value is resolved through ResManager so
     * that the title can be localized.
     */
    private static final Map<String, LocaleString> TAB_MAP = ImmutableMap.<String, LocaleString>builder()
            .put("hom_collectmanagelist", ResManager.getLocaleString("信息采集列表", "TabListRenamePlugin_0", "hr-hom-formplugin"))
            .put("hom_collectapprovelist", ResManager.getLocaleString("信息审核列表", "TabListRenamePlugin_1", "hr-hom-formplugin"))
            .put("hom_activehandlelist", ResManager.getLocaleString("通用协作列表", "TabListRenamePlugin_2", "hr-hom-formplugin"))
            .put("hom_collaborationmanage", ResManager.getLocaleString("入职协作管理列表", "TabListRenamePlugin_3", "hr-hom-formplugin"))
            .put("hom_onbrdpersonlist", ResManager.getLocaleString("入职办理列表", "TabListRenamePlugin_4", "hr-hom-formplugin"))
            .put("hom_acceptmanagelist", ResManager.getLocaleString("资料验收列表", "TabListRenamePlugin_5", "hr-hom-formplugin")).build();


    /**
     * view重命名，动态加载多语言
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String formId = e.getFormShowParameter().getFormId();
        // getLocaleValue picks the title text for the current language.
        e.getFormShowParameter().setCaption(TAB_MAP.get(formId).getLocaleValue());
    }


}
