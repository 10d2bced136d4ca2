// Stands in for the platform class kd.bos.form.control.Html.
package kd.bos.form.control;

public class Html extends Control {

    private String conent;

    public String getConent() {
        return conent;
    }

    public void setConent(String conent) {
        this.conent = conent;
    }
}
