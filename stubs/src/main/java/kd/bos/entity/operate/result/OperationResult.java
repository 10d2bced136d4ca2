// Stands in for the platform class kd.bos.entity.operate.result.OperationResult.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.interaction.InteractionContext;

/**
 * The outcome of an operation: success, message, the ids done and the errors.
 */
public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private String clearText;
    private InteractionContext interactionContext;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The result's text to show as it is. */
    public String getClearText() {
        return clearText;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    /** The ids of the data objects the operation was done on (add to it). */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The errors and validation messages (add to it). */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }
}
