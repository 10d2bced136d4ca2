/*
 * Checks whether the current user holds the confirm-onboarding permission on the entity behind a
 * popup's parent page.
 */
package kd.hr.hom.formplugin.common;

import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;

/**
 * 入职确认弹窗的权限校验
 */
public class PermissionHelper {

    /** 权限项：确认入职 */
    private static final String PERMITEM_CONFIRM = "24IKGJCCX69+";

    private PermissionHelper() {
    }

    /**
     * 校验当前用户在打开弹窗的父页面（列表取其单据）上是否有“确认入职”权限，无权限时在弹窗上提示
     *
     * @param view 确认入职弹窗
     * @return 无权限时为true
     */
    public static boolean lacksParentViewPerm(IFormView view) {
        IFormView parentView = view.getParentView();
        // Without a parent view, the user is treated as having the permission.
        if (parentView == null) {
            return false;
        }
        // For a list parent, the permission is checked on the list's bill form. For any other
        // parent, on its entity.
        String entityNum = parentView instanceof IListView ? ((IListView) parentView).getBillFormId() : parentView.getEntityId();
        return !IOnbrdCommonAppService.getInstance().checkPermissionAndShowTips(entityNum, PERMITEM_CONFIRM, view);
    }
}
