/*
 * Updates the direct-leader field of an onboarding bill view according to its leadertype value.
 */
package kd.hr.hom.formplugin.common;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hpfs.IPersonFileIntegrateService;

/**
 * 入职单办理页面的字段联动
 */
public class OnBrdHandleHelper {

    /** 直接上级按规则取值 */
    private static final String LEADERTYPE_RULE = "0";

    private OnBrdHandleHelper() {
    }

    /**
     * 设置直接上级：按规则取值时根据任职信息重新取直接上级（不可编辑），手工指定时保持原值可编辑
     *
     * @param view 入职单视图
     */
    public static void setLeader(IFormView view) {
        String leaderType = view.getModel().getDataEntity().getString("leadertype");
        // An empty leadertype counts as rule mode. The service derives the leader from the view.
        // In manual mode only the leader field is enabled; its value is left as is.
        if (HRStringUtils.isEmpty(leaderType) || LEADERTYPE_RULE.equals(leaderType)) {
            IPersonFileIntegrateService.getInstance().getLeader(view);
        } else {
            view.setEnable(Boolean.TRUE, new String[] {"leader"});
        }
    }
}
