// Stands in for the platform class kd.bos.metadata.form.ControlAp.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * The design-time description of a control. {@link #createControl()} gives it as the map that a view's
 * updateControlMetadata / LoadCustomControlMetasArgs take (keys: "type", "id", "key", "text" for the name,
 * "bc" for the back colour, the other properties by their own names, "style", and "items" for containers);
 * {@link #buildRuntimeControl()} gives the control a view shows for it.
 */
public abstract class ControlAp<T extends Control> {

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private LocaleString width;
    private LocaleString height;
    private Style style;
    private String backColor;
    private String foreColor;
    private int fontSize;
    private Integer grow;
    private Integer shrink;
    private String alignSelf;
    private String lock;
    private String visible;
    private String customeStyles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    /** The style; created on first read. */
    public Style getStyle() {
        if (style == null) {
            style = new Style();
        }
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    /** The statuses (e.g. "view") in which the control is locked. */
    public void setLock(String lock) {
        this.lock = lock;
    }

    /** The statuses (e.g. "init,edit,new") in which the control is visible; null: always. */
    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getClass().getSimpleName().replaceAll("Ap$", ""));
        put(map, "id", id == null ? key : id);
        put(map, "key", key);
        put(map, "text", name);
        put(map, "parentId", parentId);
        put(map, "width", width);
        put(map, "height", height);
        put(map, "bc", backColor);
        put(map, "foreColor", foreColor);
        if (fontSize != 0) {
            map.put("fontSize", fontSize);
        }
        put(map, "grow", grow);
        put(map, "shrink", shrink);
        put(map, "alignSelf", alignSelf);
        put(map, "lock", lock);
        put(map, "visible", visible);
        put(map, "customeStyles", customeStyles);
        if (style != null) {
            Map<String, Object> styleMap = new LinkedHashMap<>();
            put(styleMap, "margin", sides(style.getMargin().getTop(), style.getMargin().getRight(),
                style.getMargin().getBottom(), style.getMargin().getLeft()));
            put(styleMap, "padding", sides(style.getPadding().getTop(), style.getPadding().getRight(),
                style.getPadding().getBottom(), style.getPadding().getLeft()));
            put(styleMap, "border", sides(style.getBorder().getTop(), style.getBorder().getRight(),
                style.getBorder().getBottom(), style.getBorder().getLeft()));
            put(map, "style", styleMap.isEmpty() ? null : styleMap);
        }
        return map;
    }

    /** A new runtime control for this description, with its key and lock. */
    public Control buildRuntimeControl() {
        T control = createRuntimeControl();
        control.setKey(key);
        control.setLock(lock);
        return control;
    }

    protected abstract T createRuntimeControl();

    protected static void put(Map<String, Object> map, String name, Object value) {
        if (value != null) {
            map.put(name, value);
        }
    }

    private static Map<String, Object> sides(String top, String right, String bottom, String left) {
        Map<String, Object> map = new LinkedHashMap<>();
        put(map, "top", top);
        put(map, "right", right);
        put(map, "bottom", bottom);
        put(map, "left", left);
        return map.isEmpty() ? null : map;
    }
}
