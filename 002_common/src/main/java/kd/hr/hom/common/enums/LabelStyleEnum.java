/*
 * Maps a status number to the foreground, background and border colours of a status label.
 * CreateLabelApUtils applies these colours, and getEnumByStatusNumber resolves a number to its
 * style.
 */
package kd.hr.hom.common.enums;

/**
 * 状态标签样式（按 statusNumber）
 */
public enum LabelStyleEnum {

    /** 进行中 */
    BLUE("1", "#55A0F5", "#F2F9FF", "#55A0F5"),

    /** 已完成/通过 */
    GREEN("2", "#26B175", "#F2FFF5", "#26B175"),

    /** 不通过/驳回 */
    RED("3", "#FD6C6A", "#FFF2F4", "#FD6C6A"),

    /** 待处理 */
    ORANGE("4", "#FF991C", "#FFF8F0", "#FF991C"),

    /** 已终止 */
    GRAY("5", "#999999", "#F5F5F5", "#999999");

    private final String statusNumber;

    private final String foreColor;

    private final String backColor;

    /**
     * In every constant the border colour equals the foreground colour.
     */
    private final String borderColor;

    LabelStyleEnum(String statusNumber, String foreColor, String backColor, String borderColor) {
        this.statusNumber = statusNumber;
        this.foreColor = foreColor;
        this.backColor = backColor;
        this.borderColor = borderColor;
    }

    public String getStatusNumber() {
        return statusNumber;
    }

    public String getForeColor() {
        return foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public static LabelStyleEnum getEnumByStatusNumber(String v) {
        for (LabelStyleEnum value : values()) {
            // A null v throws NullPointerException. A number outside "1" to "5" returns null, and
            // CreateLabelApUtils then changes only the label text.
            if (v.equals(value.getStatusNumber())) {
                return value;
            }
        }
        return null;
    }
}
