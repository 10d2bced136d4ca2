// Stands in for the platform class kd.bos.metadata.form.control.VectorAp.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Vector;
import kd.bos.metadata.form.ControlAp;

/** An icon (font class such as "kdfont kdfont-biaoji"). */
public class VectorAp extends ControlAp<Vector> {

    private String fontClass;
    private Boolean clickable;
    private String operationKey;

    public void setfontClass(String fontClass) {
        this.fontClass = fontClass;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "fontClass", fontClass);
        put(map, "clickable", clickable);
        put(map, "operationKey", operationKey);
        return map;
    }

    @Override
    protected Vector createRuntimeControl() {
        return new Vector();
    }
}
