// Stands in for the platform class kd.bos.form.control.QRCode.
package kd.bos.form.control;

public class QRCode extends Control {

    private String url;
    private String value;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
