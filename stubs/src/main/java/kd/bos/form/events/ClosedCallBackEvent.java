// Stands in for the platform class kd.bos.form.events.ClosedCallBackEvent.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Given to the parent's plug-in when a child form closes; the source is the parent view.
 */
public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
