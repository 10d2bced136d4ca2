// Stands in for the platform class kd.hr.hbp.common.util.DatePattern.
package kd.hr.hbp.common.util;

/**
 * 日期格式
 */
public class DatePattern {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
}
