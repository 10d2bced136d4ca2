// Stands in for the platform class kd.bos.form.control.RichTextEditor.
package kd.bos.form.control;

import java.util.EventObject;

import kd.bos.form.control.events.InputFocusListener;

public class RichTextEditor extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void addInputFocusListener(InputFocusListener listener) {
        addListener(InputFocusListener.class, listener);
    }

    /** The user put the cursor into the editor. */
    public void inputFocus() {
        EventObject evt = new EventObject(this);
        for (InputFocusListener listener : getListeners(InputFocusListener.class)) {
            listener.inputFocus(evt);
        }
    }
}
