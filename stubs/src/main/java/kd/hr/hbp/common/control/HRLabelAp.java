// Stands in for the platform class kd.hr.hbp.common.control.HRLabelAp.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.control.LabelAp;

public class HRLabelAp {

    /** Builds a LabelAp. */
    public static class Builder extends HRControlApBuilder<Builder, LabelAp> {

        public Builder(String key) {
            super(new LabelAp(), key);
        }
    }
}
