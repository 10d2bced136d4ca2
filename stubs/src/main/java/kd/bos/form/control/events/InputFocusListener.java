// Host stand-in: the listener RichTextEditor.addInputFocusListener takes (plug-ins pass this::click).
package kd.bos.form.control.events;

import java.util.EventObject;

@FunctionalInterface
public interface InputFocusListener {

    void inputFocus(EventObject evt);
}
