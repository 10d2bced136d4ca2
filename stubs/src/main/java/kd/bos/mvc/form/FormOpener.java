// Host stand-in: what opens a child form that a view shows (creates its view, attaches its plug-ins, fires its events).
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

@FunctionalInterface
public interface FormOpener {

    void open(IFormView parent, FormShowParameter parameter);
}
