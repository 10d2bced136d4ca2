// Stands in for the platform class kd.bos.metadata.form.Style.
package kd.bos.metadata.form;

/** The margin, padding and border of a control; each is created on first read. */
public class Style {

    private Margin margin;
    private Padding padding;
    private Border border;

    public Margin getMargin() {
        if (margin == null) {
            margin = new Margin();
        }
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Padding getPadding() {
        if (padding == null) {
            padding = new Padding();
        }
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public Border getBorder() {
        if (border == null) {
            border = new Border();
        }
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
    }
}
