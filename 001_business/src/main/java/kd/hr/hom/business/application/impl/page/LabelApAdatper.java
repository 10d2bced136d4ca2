/*
 * Base for dynamic label adapters: it owns one LabelAp whose key and name are set once by the
 * constructor and whose style comes from the subclass's buildStyle.
 */
package kd.hr.hom.business.application.impl.page;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hom.business.application.page.StyleAdapter;

/**
 * 动态标签的样式适配
 */
public abstract class LabelApAdatper extends StyleAdapter {

    protected LabelAp labelAp = new LabelAp();

    /**
     * @param key 标签标识
     * @param name 标签文本
     */
    protected LabelApAdatper(String key, String name) {
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(name));
    }

    @Override
    public LabelAp getLabelAp() {
        // The style is rebuilt on every call, but the same LabelAp instance is returned each time.
        labelAp.setStyle(buildStyle());
        return labelAp;
    }
}
