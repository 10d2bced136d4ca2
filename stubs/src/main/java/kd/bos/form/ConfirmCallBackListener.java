// Stands in for the platform class kd.bos.form.ConfirmCallBackListener.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Who answers a confirmation: one plug-in, or (without a plug-in) every plug-in of the view.
 */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
