// Stands in for the platform class kd.bos.metadata.form.container.TabPageAp.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.TabPage;

public class TabPageAp extends ContainerAp<TabPage> {

    private Boolean clickable;
    private Boolean homeTab;

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setHomeTab(boolean homeTab) {
        this.homeTab = homeTab;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "clickable", clickable);
        put(map, "homeTab", homeTab);
        return map;
    }

    @Override
    protected TabPage createRuntimeControl() {
        return new TabPage();
    }
}
