/*
 * Builds a label control definition with the given key, text and optional status colours. It then
 * replaces that control's metadata on the page so the label redraws with the new look.
 */
package kd.hr.hom.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hom.common.enums.LabelStyleEnum;

/**
 * 按状态样式重绘页面上的状态标签
 */
public class CreateLabelApUtils {

    private CreateLabelApUtils() {
    }

    /**
     * @param view 页面
     * @param labelKey 标签标识
     * @param labelStyle 状态样式，为空时只改文本
     * @param text 标签文本
     */
    public static void createLabelAp(IFormView view, String labelKey, LabelStyleEnum labelStyle, String text) {
        LabelAp labelAp = buildLabelAp(labelKey, labelStyle, text);
        // The definition is applied to the control named labelKey, which must be the same key set
        // on the built label.
        view.updateControlMetadata(labelKey, labelAp.createControl());
    }

    /**
     * 带状态样式（前景色、背景色、边框）的标签
     */
    static LabelAp buildLabelAp(String labelKey, LabelStyleEnum labelStyle, String text) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(labelKey);
        labelAp.setId(labelKey);
        labelAp.setName(new LocaleString(text));
        // With no style, only key, id and text are set, so the label gets no colours or border.
        if (labelStyle != null) {
            labelAp.setForeColor(labelStyle.getForeColor());
            labelAp.setBackColor(labelStyle.getBackColor());
            // For RED this gives "1px_solid_#FD6C6A", and the same value is applied to all four
            // sides.
            String borderStyle = "1px_solid_" + labelStyle.getBorderColor();
            Border border = new Border();
            border.setTop(borderStyle);
            border.setRight(borderStyle);
            border.setBottom(borderStyle);
            border.setLeft(borderStyle);
            Style style = new Style();
            style.setBorder(border);
            labelAp.setStyle(style);
        }
        return labelAp;
    }
}
