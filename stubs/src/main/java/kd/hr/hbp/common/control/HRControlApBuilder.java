// Host stand-in: the setters shared by the nested Builder classes of HRFlexPanelAp, HRLabelAp, HRVectorAp and HRFieldAp.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

/** Sets up one control description (key and id = the builder's key); build() returns it. */
public abstract class HRControlApBuilder<B extends HRControlApBuilder<B, A>, A extends ControlAp<?>> {

    protected final A ap;

    protected HRControlApBuilder(A ap, String key) {
        this.ap = ap;
        ap.setKey(key);
        ap.setId(key);
    }

    @SuppressWarnings("unchecked")
    protected B self() {
        return (B) this;
    }

    public A build() {
        return ap;
    }

    public B setName(String name) {
        ap.setName(new LocaleString(name));
        return self();
    }

    public B setWidth(String width) {
        return setWidth(new LocaleString(width));
    }

    public B setWidth(LocaleString width) {
        ap.setWidth(width);
        return self();
    }

    public B setHeight(String height) {
        return setHeight(new LocaleString(height));
    }

    public B setHeight(LocaleString height) {
        ap.setHeight(height);
        return self();
    }

    public B setBackColor(String backColor) {
        ap.setBackColor(backColor);
        return self();
    }

    public B setForeColor(String foreColor) {
        ap.setForeColor(foreColor);
        return self();
    }

    public B setFontSize(int fontSize) {
        ap.setFontSize(fontSize);
        return self();
    }

    public B setGrow(int grow) {
        ap.setGrow(grow);
        return self();
    }

    public B setShrink(int shrink) {
        ap.setShrink(shrink);
        return self();
    }

    public B setLock(String lock) {
        ap.setLock(lock);
        return self();
    }

    public B setVisible(String visible) {
        ap.setVisible(visible);
        return self();
    }

    public B setMarginTop(String value) {
        ap.getStyle().getMargin().setTop(value);
        return self();
    }

    public B setMarginRight(String value) {
        ap.getStyle().getMargin().setRight(value);
        return self();
    }

    public B setMarginBottom(String value) {
        ap.getStyle().getMargin().setBottom(value);
        return self();
    }

    public B setMarginLeft(String value) {
        ap.getStyle().getMargin().setLeft(value);
        return self();
    }

    public B setPaddingTop(String value) {
        ap.getStyle().getPadding().setTop(value);
        return self();
    }

    public B setPaddingRight(String value) {
        ap.getStyle().getPadding().setRight(value);
        return self();
    }

    public B setPaddingBottom(String value) {
        ap.getStyle().getPadding().setBottom(value);
        return self();
    }

    public B setPaddingLeft(String value) {
        ap.getStyle().getPadding().setLeft(value);
        return self();
    }

    public B setBorderBottom(String value) {
        ap.getStyle().getBorder().setBottom(value);
        return self();
    }
}
