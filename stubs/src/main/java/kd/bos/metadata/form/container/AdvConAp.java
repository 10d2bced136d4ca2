// Stands in for the platform class kd.bos.metadata.form.container.AdvConAp.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.Container;

/** A collapsible card with a summary panel, a toolbar and a child panel as items. */
public class AdvConAp extends ContainerAp<Container> {

    private Boolean collapsible;

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "collapsible", collapsible);
        return map;
    }

    @Override
    protected Container createRuntimeControl() {
        return new Container();
    }
}
