// Stands in for the platform class kd.hr.hbp.common.util.HRDateTimeUtils.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具：格式化、解析、按天比较与加减
 */
public class HRDateTimeUtils {

    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"};

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 依次按常用格式解析，均不匹配时抛出 ParseException
     */
    public static Date parseDate(String dateStr) throws ParseException {
        if (dateStr == null) {
            throw new ParseException("null", 0);
        }
        String str = dateStr.trim();
        for (String pattern : PARSE_PATTERNS) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            sdf.setLenient(false);
            try {
                Date date = sdf.parse(str);
                if (sdf.format(date).length() == str.length()) {
                    return date;
                }
            } catch (ParseException e) {
                // 尝试下一个格式
            }
        }
        throw new ParseException(dateStr, 0);
    }

    /**
     * 去掉时分秒
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 日期（yyyy-MM-dd）字符串
     */
    public static String getTrancateDateFromDate(Date date) {
        return format(date, DatePattern.YYYY_MM_DD);
    }

    /**
     * date1 的日期在 date2 之后
     */
    public static boolean dayAfter(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        return truncateDate(date1).after(truncateDate(date2));
    }

    /**
     * date1 的日期在 date2 之前
     */
    public static boolean dayBefore(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        return truncateDate(date1).before(truncateDate(date2));
    }

    public static boolean dayEquals(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        return truncateDate(date1).equals(truncateDate(date2));
    }

    public static Date addDay(Date date, long days) {
        return add(date, Calendar.DAY_OF_MONTH, (int) days);
    }

    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }
}
