// Host stand-in: one notification, message or confirmation a view showed.
package kd.bos.mvc.form;

import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;

public class ViewMessage {

    /** What was shown. */
    public enum Kind {
        TIP, ERROR, SUCCESS, MESSAGE, ERR_MESSAGE, OPERATION_RESULT, CONFIRM
    }

    private final Kind kind;
    private final String text;
    private final String detail;
    private MessageBoxOptions options;
    private ConfirmTypes confirmType;
    private ConfirmCallBackListener callBack;
    private Map<Integer, String> btnNameMaps;
    private String customValue;

    public ViewMessage(Kind kind, String text, String detail) {
        this.kind = kind;
        this.text = text;
        this.detail = detail;
    }

    static ViewMessage confirm(String text, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue) {
        ViewMessage message = new ViewMessage(Kind.CONFIRM, text, detail);
        message.options = options;
        message.confirmType = confirmType;
        message.callBack = callBack;
        message.btnNameMaps = btnNameMaps;
        message.customValue = customValue;
        return message;
    }

    public Kind getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    public ConfirmCallBackListener getCallBack() {
        return callBack;
    }

    public String getCustomValue() {
        return customValue;
    }

    @Override
    public String toString() {
        return kind + ": " + text + (detail == null ? "" : " (" + detail + ")");
    }
}
