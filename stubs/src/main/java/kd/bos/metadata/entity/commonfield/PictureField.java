// Stands in for the platform class kd.bos.metadata.entity.commonfield.PictureField.
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field<String> {

    private String backgroundImgKey;
    private int maxImgSize;

    public void setBackgroundImgKey(String backgroundImgKey) {
        this.backgroundImgKey = backgroundImgKey;
    }

    /** The largest picture in MB. */
    public void setMaxImgSize(int maxImgSize) {
        this.maxImgSize = maxImgSize;
    }
}
