// Stands in for the platform class kd.bos.print.core.plugin.AbstractPrintPlugin.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/**
 * Base of print plug-ins.
 */
public class AbstractPrintPlugin {

    public void loadCustomData(CustomDataLoadEvent evt) {
    }
}
