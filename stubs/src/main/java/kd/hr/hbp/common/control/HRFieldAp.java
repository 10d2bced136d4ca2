// Stands in for the platform class kd.hr.hbp.common.control.HRFieldAp.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.control.FieldAp;

public class HRFieldAp {

    /** Builds a FieldAp. */
    public static class Builder extends HRControlApBuilder<Builder, FieldAp> {

        public Builder(String key) {
            super(new FieldAp(), key);
        }
    }
}
