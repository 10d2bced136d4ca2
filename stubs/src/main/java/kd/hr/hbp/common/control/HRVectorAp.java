// Stands in for the platform class kd.hr.hbp.common.control.HRVectorAp.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.control.VectorAp;

public class HRVectorAp {

    /** Builds a VectorAp. */
    public static class Builder extends HRControlApBuilder<Builder, VectorAp> {

        public Builder(String key) {
            super(new VectorAp(), key);
        }

        public Builder setfontClass(String fontClass) {
            ap.setfontClass(fontClass);
            return this;
        }

        public Builder setOperationKey(String operationKey) {
            ap.setOperationKey(operationKey);
            return this;
        }
    }
}
