// Stands in for the platform class kd.bos.metadata.form.container.FlexPanelAp.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.Container;

/** A flex layout panel. */
public class FlexPanelAp extends ContainerAp<Container> {

    private String direction;
    private String alignItems;
    private String justifyContent;
    private String alignContent;
    private Boolean wrap;
    private String overflow;
    private Boolean collapsible;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "direction", direction);
        put(map, "alignItems", alignItems);
        put(map, "justifyContent", justifyContent);
        put(map, "alignContent", alignContent);
        put(map, "wrap", wrap);
        put(map, "overflow", overflow);
        put(map, "collapsible", collapsible);
        return map;
    }

    @Override
    protected Container createRuntimeControl() {
        return new Container();
    }
}
