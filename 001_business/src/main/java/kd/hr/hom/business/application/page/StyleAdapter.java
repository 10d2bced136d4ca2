/*
 * Subclasses fill the shared margin, padding and border in setStyle, and buildStyle then passes
 * all three into one new Style. getPanelAp and getLabelAp throw UnsupportedOperationException
 * unless a subclass overrides the one it builds.
 */
package kd.hr.hom.business.application.page;

import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * 动态控件的样式适配：子类在 setStyle 中设置控件属性及外边距、内边距、边框，取控件时应用
 */
public abstract class StyleAdapter {

    /**
     * Each instance starts with its own empty Margin, Padding and Border, which setStyle may
     * change before buildStyle hands them to the Style.
     */
    protected Margin margin = new Margin();

    protected Padding padding = new Padding();

    protected Border border = new Border();

    /**
     * 设置控件的样式
     */
    public abstract void setStyle();

    /**
     * @return 应用了样式的面板
     */
    public FlexPanelAp getPanelAp() {
        throw new UnsupportedOperationException(getClass().getName() + " does not build a panel");
    }

    /**
     * @return 应用了样式的标签
     */
    public LabelAp getLabelAp() {
        throw new UnsupportedOperationException(getClass().getName() + " does not build a label");
    }

    /**
     * 调用 setStyle 并生成外边距、内边距、边框组成的样式
     */
    protected Style buildStyle() {
        // setStyle has to run before the setters so that the Style gets the configured values.
        // Every buildStyle call reruns setStyle on the same fields.
        setStyle();
        Style style = new Style();
        style.setMargin(margin);
        style.setPadding(padding);
        style.setBorder(border);
        return style;
    }
}
