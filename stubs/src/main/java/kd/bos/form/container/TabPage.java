// Stands in for the platform class kd.bos.form.container.TabPage.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {

    private LocaleString text;

    /** The caption of the page. */
    public void setText(LocaleString text) {
        this.text = text;
    }
}
