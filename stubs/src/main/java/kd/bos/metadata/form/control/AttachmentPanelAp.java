// Stands in for the platform class kd.bos.metadata.form.control.AttachmentPanelAp.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<AttachmentPanel> {

    private String extendName;
    private Integer maxAtmSize;
    private Integer maxAtmCount;

    /** The allowed file extensions, e.g. "JPG,PNG,JPEG,PDF". */
    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    /** The largest attachment in MB. */
    public void setMaxAtmSize(int maxAtmSize) {
        this.maxAtmSize = maxAtmSize;
    }

    public void setMaxAtmCount(int maxAtmCount) {
        this.maxAtmCount = maxAtmCount;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "extendName", extendName);
        put(map, "maxAtmSize", maxAtmSize);
        put(map, "maxAtmCount", maxAtmCount);
        return map;
    }

    @Override
    protected AttachmentPanel createRuntimeControl() {
        return new AttachmentPanel();
    }
}
