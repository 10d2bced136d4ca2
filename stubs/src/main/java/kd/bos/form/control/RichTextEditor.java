// Stands in for the platform class kd.bos.form.control.RichTextEditor.
package kd.bos.form.control;

import kd.bos.form.control.events.InputFocusListener;

public class RichTextEditor extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public void addInputFocusListener(InputFocusListener listener) {
        addListener(InputFocusListener.class, listener);
    }
}
