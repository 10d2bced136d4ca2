// Stands in for the platform class kd.bos.metadata.form.container.TabAp.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Tab;

/** A tab; its items are TabPageAp. */
public class TabAp extends ContainerAp<Tab> {

    @Override
    protected Tab createRuntimeControl() {
        return new Tab();
    }
}
