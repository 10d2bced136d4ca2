// Stands in for the platform class kd.bos.metadata.form.control.HtmlAp.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Html;
import kd.bos.metadata.form.ControlAp;

public class HtmlAp extends ControlAp<Html> {

    private String htmlContent;
    private String direction;

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "htmlContent", htmlContent);
        put(map, "direction", direction);
        return map;
    }

    @Override
    protected Html createRuntimeControl() {
        Html html = new Html();
        html.setConent(htmlContent);
        return html;
    }
}
