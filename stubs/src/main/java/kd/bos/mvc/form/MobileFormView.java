// Stands in for the platform class kd.bos.mvc.form.MobileFormView.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;

/**
 * The view of a mobile form.
 */
public class MobileFormView extends FormView {

    public MobileFormView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }
}
