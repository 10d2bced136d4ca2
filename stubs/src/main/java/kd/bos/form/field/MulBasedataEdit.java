// Stands in for the platform class kd.bos.form.field.MulBasedataEdit.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    /** A multi-select field takes all picked keys. */
    @Override
    protected Object valueOf(Object[] pks) {
        return pks == null || pks.length == 0 ? null : pks;
    }
}
