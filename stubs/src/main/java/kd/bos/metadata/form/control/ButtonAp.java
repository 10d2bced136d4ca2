// Stands in for the platform class kd.bos.metadata.form.control.ButtonAp.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.metadata.form.ControlAp;

/** A button; clicking it runs its operation. */
public class ButtonAp extends ControlAp<Button> {

    private Boolean autoTextWrap;
    private Integer buttonStyle;
    private String operationKey;

    public void setAutoTextWrap(boolean autoTextWrap) {
        this.autoTextWrap = autoTextWrap;
    }

    public void setButtonStyle(int buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "autoTextWrap", autoTextWrap);
        put(map, "buttonStyle", buttonStyle);
        put(map, "operationKey", operationKey);
        return map;
    }

    @Override
    protected Button createRuntimeControl() {
        Button button = new Button();
        button.setOperationKey(operationKey);
        return button;
    }
}
