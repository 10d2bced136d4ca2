/*
 * Helpers that change form controls at runtime: setting a label's text, rebuilding a label with a
 * border and colours, and capping the length of text fields. Changes reach the client either
 * through the control object or through control metadata sent with updateControlMetadata.
 */
package kd.hr.hom.formplugin.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;

/**
 * 页面控件的构建与样式调整
 */
public class ApBuildUtils {

    private ApBuildUtils() {
    }

    /**
     * 设置标签的文本
     *
     * @param view 视图
     * @param labelKey 标签标识
     * @param text 文本
     */
    public static void setLabelData(IFormView view, String labelKey, String text) {
        Label label = view.getControl(labelKey);
        // A key with no matching control on the view is silently ignored.
        if (label != null) {
            label.setText(text);
        }
    }

    /**
     * 把标签重建为带边框、前景色和背景色的状态标签
     *
     * @param text 标签文本
     * @param borderStyle 边框样式，如 1px_solid_#55A0F5
     * @param foreColor 文字颜色
     * @param labelKey 标签标识
     * @param view 视图
     * @param backColor 背景色
     */
    public static void setLabelStyle(String text, String borderStyle, String foreColor, String labelKey, IFormView view,
            String backColor) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(labelKey);
        labelAp.setName(new LocaleString(text));
        labelAp.setForeColor(foreColor);
        labelAp.setBackColor(backColor);
        // The same border string, for example 1px_solid_#55A0F5, is applied to all four sides.
        Border border = new Border();
        border.setTop(borderStyle);
        border.setRight(borderStyle);
        border.setBottom(borderStyle);
        border.setLeft(borderStyle);
        Style style = new Style();
        style.setBorder(border);
        labelAp.setStyle(style);
        // The metadata comes from a fresh LabelAp, so it carries only the key, text, colours and
        // border set above.
        view.updateControlMetadata(labelKey, labelAp.createControl());
    }

    /**
     * 限制文本字段的最大长度
     *
     * @param view 视图
     * @param maxLen 最大长度
     * @param fieldKeys 字段标识
     */
    public static void setTextMaxLen(IFormView view, int maxLen, String... fieldKeys) {
        for (String fieldKey : fieldKeys) {
            IDataEntityProperty property = view.getModel().getDataEntityType().getProperties().get(fieldKey);
            // The entity-side limit changes only for text properties; any other key still gets the
            // client maxLength below.
            if (property instanceof TextProp) {
                ((TextProp) property).setMaxLenth(maxLen);
            }
            // Client-side cap sent for each key; capacity 2 is enough for the single entry.
            Map<String, Object> ctrl = new HashMap<>(2);
            ctrl.put("maxLength", maxLen);
            view.updateControlMetadata(fieldKey, ctrl);
        }
    }
}
