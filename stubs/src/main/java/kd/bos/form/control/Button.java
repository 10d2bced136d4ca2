// Stands in for the platform class kd.bos.form.control.Button.
package kd.bos.form.control;

public class Button extends Control {

    private String operationKey;

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /** A click: the click listeners, then the button's operation on the view unless a listener cancelled. */
    @Override
    public void click() {
        if (fireClick() && operationKey != null && !operationKey.isEmpty() && getView() != null) {
            getView().invokeOperation(operationKey);
        }
    }
}
