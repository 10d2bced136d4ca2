/*
 * Base plugin for onboarding header pages. It fills a title label and a value label from the
 * bill's apositiontype. Both methods use the same three-way branch: standard position, job, or any
 * other value, which falls back to position. Both write through setLabelText.
 */
package kd.hr.hom.formplugin.web.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hom.common.enums.PositionTypeEnum;

/**
 * 入职头部信息页面的公共插件：按入职单的任岗模式展示任职岗位
 */
public abstract class AbstractOnbrdHeadPlugin extends HRDynamicFormBasePlugin {

    /**
     * 按任岗模式设置岗位标签的标题：标准岗位、岗位或职位
     *
     * @param onbrdObj 入职单
     * @param labelKey 标题标签标识
     */
    protected void setNameByPositionType(DynamicObject onbrdObj, String labelKey) {
        String positionType = onbrdObj.getString("apositiontype");
        String name;
        if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), positionType)) {
            name = ResManager.loadKDString("标准岗位", "AbstractOnbrdHeadPlugin_0", "hr-hom-formplugin");
        } else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_JOB.getValue(), positionType)) {
            name = ResManager.loadKDString("职位", "AbstractOnbrdHeadPlugin_1", "hr-hom-formplugin");
        } else {
            // Any other apositiontype, including an empty one, is shown as 岗位 (position).
            name = ResManager.loadKDString("岗位", "AbstractOnbrdHeadPlugin_2", "hr-hom-formplugin");
        }
        setLabelText(labelKey, name);
    }

    /**
     * 按任岗模式设置岗位标签的值：标准岗位、岗位或职位的名称
     *
     * @param onbrdObj 入职单
     * @param labelKey 取值标签标识
     */
    protected void setValueByPositionType(DynamicObject onbrdObj, String labelKey) {
        String positionType = onbrdObj.getString("apositiontype");
        String value;
        if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), positionType)) {
            value = onbrdObj.getString("stdposition.name");
        } else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_JOB.getValue(), positionType)) {
            value = onbrdObj.getString("ajob.name");
        } else {
            // The fallback reads aposition.name, matching the 岗位 title chosen in
            // setNameByPositionType.
            value = onbrdObj.getString("aposition.name");
        }
        setLabelText(labelKey, value);
    }

    private void setLabelText(String labelKey, String text) {
        // A label key missing from the current layout is ignored instead of failing.
        Label label = this.getView().getControl(labelKey);
        if (label != null) {
            label.setText(text);
        }
    }
}
