// Stands in for the platform class kd.bos.metadata.form.control.LabelAp.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

/** A label; its name is its text. */
public class LabelAp extends ControlAp<Label> {

    private Boolean autoTextWrap;
    private Tips ctlTips;
    private String labelStyle;
    private String lineHeight;
    private String radius;

    public void setAutoTextWrap(boolean autoTextWrap) {
        this.autoTextWrap = autoTextWrap;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public void setLabelStyle(String labelStyle) {
        this.labelStyle = labelStyle;
    }

    public void setLineHeight(String lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "autoTextWrap", autoTextWrap);
        put(map, "ctlTips", ctlTips);
        put(map, "labelStyle", labelStyle);
        put(map, "lineHeight", lineHeight);
        put(map, "radius", radius);
        return map;
    }

    @Override
    protected Label createRuntimeControl() {
        Label label = new Label();
        label.setText(getName() == null ? null : getName().getLocaleValue());
        return label;
    }
}
