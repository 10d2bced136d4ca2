// Stands in for the platform class kd.bos.metadata.form.container.AdvConSummaryPanelAp.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;

public class AdvConSummaryPanelAp extends ContainerAp<Container> {

    @Override
    protected Container createRuntimeControl() {
        return new Container();
    }
}
