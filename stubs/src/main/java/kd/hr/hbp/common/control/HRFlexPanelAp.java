// Stands in for the platform class kd.hr.hbp.common.control.HRFlexPanelAp.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp {

    /** Builds a FlexPanelAp. */
    public static class Builder extends HRControlApBuilder<Builder, FlexPanelAp> {

        public Builder(String key) {
            super(new FlexPanelAp(), key);
        }

        public Builder setDirection(String direction) {
            ap.setDirection(direction);
            return this;
        }

        public Builder setJustifyContent(String justifyContent) {
            ap.setJustifyContent(justifyContent);
            return this;
        }

        public Builder setAlignItems(String alignItems) {
            ap.setAlignItems(alignItems);
            return this;
        }

        public Builder setWrap(boolean wrap) {
            ap.setWrap(wrap);
            return this;
        }

        public Builder setOverflow(String overflow) {
            ap.setOverflow(overflow);
            return this;
        }
    }
}
