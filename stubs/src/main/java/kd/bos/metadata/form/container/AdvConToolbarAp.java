// Stands in for the platform class kd.bos.metadata.form.container.AdvConToolbarAp.
package kd.bos.metadata.form.container;

import kd.bos.form.control.Toolbar;

/** The toolbar of an AdvConAp card; its items are AdvConBarItemAp. */
public class AdvConToolbarAp extends ContainerAp<Toolbar> {

    @Override
    protected Toolbar createRuntimeControl() {
        return new Toolbar();
    }
}
