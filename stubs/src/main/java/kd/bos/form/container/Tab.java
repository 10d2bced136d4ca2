// Stands in for the platform class kd.bos.form.container.Tab.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** Tab pages are its items; keeps the current tab page. */
public class Tab extends Container {

    private String currentTab;

    /** The key of the current tab page: the one last activated, else the first page. */
    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            return getItems().get(0).getKey();
        }
        return currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(TabSelectListener.class, listener);
    }

    /**
     * Selects a tab page (from code, or the user clicking it): tabSelected to the listeners while the old page
     * is still current, then the page becomes current.
     */
    public void activeTab(String tabKey) {
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : getListeners(TabSelectListener.class)) {
            listener.tabSelected(evt);
        }
        this.currentTab = tabKey;
    }
}
