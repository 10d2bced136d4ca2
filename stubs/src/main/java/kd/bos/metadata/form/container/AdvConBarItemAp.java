// Stands in for the platform class kd.bos.metadata.form.container.AdvConBarItemAp.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** An item of an AdvConToolbarAp; clicking it runs its operation. */
public class AdvConBarItemAp extends ControlAp<Control> {

    private String operationKey;

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "operationKey", operationKey);
        return map;
    }

    @Override
    protected Control createRuntimeControl() {
        return new Control();
    }
}
