// Stands in for the platform class kd.bos.form.CloseCallBack.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Which plug-in of the parent view gets closedCallBack when a child form closes.
 */
public class CloseCallBack {

    private final IFormPlugin plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
