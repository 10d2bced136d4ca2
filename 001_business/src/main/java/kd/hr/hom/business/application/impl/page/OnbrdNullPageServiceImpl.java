/*
 * Switches a candidate page from its data area to an empty-state form by toggling two panels and
 * opening that form inside the panel that is now visible.
 */
package kd.hr.hom.business.application.impl.page;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hom.common.constant.OnbrdPersonPageConstants;

/**
 * 候选人信息页无数据时显示空白页
 */
public class OnbrdNullPageServiceImpl {

    /**
     * 显示空白页的容器
     */
    private static final String NULL_PAGE_PANEL = "onbrdnullpage";

    /**
     * 显示数据的容器
     */
    private static final String DATA_PANEL = "flexpanelap1";

    /**
     * 隐藏数据区，在空白页容器中打开空白页
     *
     * @param view 候选人信息页
     */
    public void loadOnbrdNullPage(IFormView view) {
        // The data panel is hidden and the empty-page panel shown before the form opens, so only
        // the empty page is on screen.
        view.setVisible(Boolean.FALSE, DATA_PANEL);
        view.setVisible(Boolean.TRUE, NULL_PAGE_PANEL);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(OnbrdPersonPageConstants.HOM_ONBRDNULLPAGE);
        // InContainer with NULL_PAGE_PANEL as target key puts the form inside the panel made
        // visible above instead of a separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(NULL_PAGE_PANEL);
        view.showForm(showParameter);
    }
}
