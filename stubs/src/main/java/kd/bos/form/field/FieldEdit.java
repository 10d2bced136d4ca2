// Stands in for the platform class kd.bos.form.field.FieldEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

/** The edit control of a field: keeps must-input and the tips shown beside it. */
public class FieldEdit extends Control {

    private boolean mustInput;
    private final List<Tips> tips = new ArrayList<>();

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void addTips(Tips tip) {
        if (tip != null) {
            tips.add(tip);
        }
    }

    public void hideTips() {
        tips.clear();
    }
}
