/*
 * Base for dynamic flex panel adapters: it owns one FlexPanelAp keyed by the constructor argument
 * and styled by the subclass's buildStyle.
 */
package kd.hr.hom.business.application.impl.page;

import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hom.business.application.page.StyleAdapter;

/**
 * 动态面板的样式适配
 */
public abstract class PanelApAdatper extends StyleAdapter {

    protected FlexPanelAp panelAp = new FlexPanelAp();

    /**
     * @param key 面板标识
     */
    protected PanelApAdatper(String key) {
        panelAp.setKey(key);
    }

    @Override
    public FlexPanelAp getPanelAp() {
        // The style is recomputed on each call on the same panel instance.
        panelAp.setStyle(buildStyle());
        return panelAp;
    }
}
