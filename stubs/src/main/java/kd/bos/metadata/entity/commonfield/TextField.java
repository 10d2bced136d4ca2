// Stands in for the platform class kd.bos.metadata.entity.commonfield.TextField.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<String> {

    private int maxLength;
    private int minLength;
    private String textFormat;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    /** The grouping of the shown text, e.g. "(4, )": blocks of 4 characters. */
    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }
}
