/*
 * Creates layout metadata for dynamically built collection pages: flex panels and labels whose key
 * doubles as their id, and styles that either clear margin, padding and border or add the
 * BORDER_STYLE border with padding.
 */
package kd.hr.hom.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * 动态构建信息采集页面用的布局元素
 */
public class FlexBuildUtils {

    /** 分组边框 */
    private static final String BORDER_STYLE = "1px_solid_#E5E5E5";

    private FlexBuildUtils() {
    }

    /**
     * 标识与 id 相同的流式布局面板
     */
    public static FlexPanelAp buildFlexPanelAp(String key) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setId(key);
        // Attaches an empty Style object that callers can fill or replace.
        flexPanelAp.setStyle(new Style());
        return flexPanelAp;
    }

    /**
     * 无边框、无内外边距的样式
     */
    public static Style buildFlexStyleNon() {
        Style style = new Style();
        style.setMargin(buildMargin("0px"));
        style.setPadding(buildPadding("0px"));
        // An empty Border with no side set, unlike buildStyleWithBorder, which sets all four
        // sides.
        style.setBorder(new Border());
        return style;
    }

    /**
     * 带边框与内边距的分组样式
     */
    public static Style buildStyleWithBorder() {
        Style style = new Style();
        Border border = new Border();
        border.setTop(BORDER_STYLE);
        border.setRight(BORDER_STYLE);
        border.setBottom(BORDER_STYLE);
        border.setLeft(BORDER_STYLE);
        style.setBorder(border);
        // 12px padding inside the BORDER_STYLE border on every side, with no outer margin.
        style.setPadding(buildPadding("12px"));
        style.setMargin(buildMargin("0px"));
        return style;
    }

    /**
     * 标识与 id 相同、显示给定文本的标签
     */
    public static LabelAp buildLabelAp(String key, String name) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setId(key);
        // The text is wrapped in a LocaleString, so name supplies the label's displayed caption.
        labelAp.setName(new LocaleString(name));
        return labelAp;
    }

    /**
     * Sets one size on all four sides, e.g. '0px' gives zero margin everywhere; buildPadding does
     * the same for padding.
     */
    private static Margin buildMargin(String size) {
        Margin margin = new Margin();
        margin.setTop(size);
        margin.setRight(size);
        margin.setBottom(size);
        margin.setLeft(size);
        return margin;
    }

    private static Padding buildPadding(String size) {
        Padding padding = new Padding();
        padding.setTop(size);
        padding.setRight(size);
        padding.setBottom(size);
        padding.setLeft(size);
        return padding;
    }
}
