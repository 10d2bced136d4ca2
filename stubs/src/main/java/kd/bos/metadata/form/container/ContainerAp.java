// Stands in for the platform class kd.bos.metadata.form.container.ContainerAp.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** A control description that holds child descriptions. */
public abstract class ContainerAp<T extends Control> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        map.put("items", children);
        return map;
    }

    /** The runtime control; a container gets the runtime controls of the items as its items. */
    @Override
    public Control buildRuntimeControl() {
        Control control = super.buildRuntimeControl();
        if (control instanceof Container) {
            for (ControlAp<?> item : items) {
                ((Container) control).getItems().add(item.buildRuntimeControl());
            }
        }
        return control;
    }
}
