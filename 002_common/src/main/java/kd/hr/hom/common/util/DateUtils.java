/*
 * Converts between dates and text, shifts dates by days, and measures spans in hours,
 * days-and-hours or months. It also derives the expected regular-employment date from an entity's
 * probation fields. Null dates or entities give empty text, null or zero instead of an exception.
 */
package kd.hr.hom.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 日期工具：格式化与解析、日期加减、时长计算、预计转正日期
 */
public class DateUtils {

    /**
     * This is 3,600,000 ms. Dividing a millisecond span by it truncates toward zero, so 90 minutes
     * counts as 1 hour.
     */
    private static final long MILLIS_OF_HOUR = 60L * 60 * 1000;

    /** 试用期单位：月 */
    private static final String PROBATION_UNIT_MONTH = "1";

    /** 试用期单位：周 */
    private static final String PROBATION_UNIT_WEEK = "2";

    /** 试用期单位：日 */
    private static final String PROBATION_UNIT_DAY = "3";

    /** 识别出的日期文本可能的格式，按顺序尝试 */
    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMdd",
        "yyyy年MM月dd日", "yyyy-MM", "yyyy/MM", "yyyy.MM", "yyyy年MM月", "yyyy年", "yyyy"};

    private DateUtils() {
    }

    /**
     * @param pattern 格式，如 yyyy-MM-dd
     * @param date 日期
     * @return 格式化后的日期，日期为空时为空串
     */
    public static String getDateString(String pattern, Date date) {
        if (date == null) {
            return "";
        }
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. An invalid
        // pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 解析日期文本，支持年月日、年月、年等常见写法
     *
     * @param dateStr 日期文本
     * @return 日期，无法解析时为空
     */
    public static Date parseDate(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }
        String text = dateStr.trim();
        for (String pattern : PARSE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them
            // into the next year.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // The index check rejects partial matches, so text with a trailing time matches no
            // pattern. Fields a pattern lacks default to January and day 1.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * @param date 日期
     * @param days 加减的天数
     * @return 日期加上天数后的日期
     */
    public static Date selDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 两个时间之间的时长，如“2天3小时”；结束早于开始时为负的时长
     */
    public static String getDayAndHour(Date start, Date end) {
        if (start == null || end == null) {
            return "";
        }
        long hours = (end.getTime() - start.getTime()) / MILLIS_OF_HOUR;
        long days = hours / 24;
        long restHours = hours % 24;
        String sign = "";
        // Division truncates toward zero, so both parts carry the sign of hours; they are made
        // positive and the sign is printed once. For example, -27 hours gives -1天3小时, and a span
        // under an hour gives 0天0小时.
        if (hours < 0) {
            sign = "-";
            days = -days;
            restHours = -restHours;
        }
        return String.format(ResManager.loadKDString("%1$s%2$s天%3$s小时", "DateUtils_0", "hr-hom-common",
            new Object[0]), sign, days, restHours);
    }

    /**
     * @return 两个时间之间的整小时数，任一为空时为 0
     */
    public static long getHour(Date start, Date end) {
        if (start == null || end == null) {
            return 0L;
        }
        return (end.getTime() - start.getTime()) / MILLIS_OF_HOUR;
    }

    /**
     * 两个日期之间的月数
     *
     * @param start 开始日期
     * @param end 结束日期
     * @param roundUp 不满一个月的部分是否按一个月计
     * @return 月数，任一为空或结束早于开始时为 0
     */
    public static int getMonths(Date start, Date end, boolean roundUp) {
        if (start == null || end == null || end.before(start)) {
            return 0;
        }
        Calendar from = Calendar.getInstance();
        from.setTime(start);
        Calendar to = Calendar.getInstance();
        to.setTime(end);
        // Counts month boundaries crossed, ignoring day and time. For example, day 20 of one month
        // to day 10 two months later gives 2 here.
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
            + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        Calendar afterMonths = (Calendar) from.clone();
        afterMonths.add(Calendar.MONTH, months);
        // In that example, start plus 2 months lands on day 20, after the end, so the count drops
        // to 1. With roundUp the leftover part brings it back to 2.
        if (afterMonths.after(to)) {
            months--;
            afterMonths = (Calendar) from.clone();
            afterMonths.add(Calendar.MONTH, months);
        }
        if (roundUp && afterMonths.before(to)) {
            months++;
        }
        return months;
    }

    /**
     * 预计转正日期：生效日期加上试用期（probationtime，单位 perprobationtime：1 月、2 周、3 日）
     *
     * @param dataEntity 入职单或预入职分录
     * @return 预计转正日期，无试用期或未填生效日期时为空
     */
    public static Date setTransDate(DynamicObject dataEntity) {
        if (dataEntity == null) {
            return null;
        }
        Date effectDate = dataEntity.getDate("effectdate");
        if (effectDate == null || !dataEntity.getBoolean("isprobation")) {
            return null;
        }
        int probationTime = dataEntity.getInt("probationtime");
        if (probationTime <= 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(effectDate);
        String unit = dataEntity.getString("perprobationtime");
        if (PROBATION_UNIT_MONTH.equals(unit)) {
            calendar.add(Calendar.MONTH, probationTime);
        } else if (PROBATION_UNIT_WEEK.equals(unit)) {
            // Each week adds 7 days, so 3 in unit "2" adds 21 days. Month additions clamp to the
            // last day when the target month is shorter.
            calendar.add(Calendar.WEEK_OF_YEAR, probationTime);
        } else if (PROBATION_UNIT_DAY.equals(unit)) {
            calendar.add(Calendar.DAY_OF_MONTH, probationTime);
        } else {
            return null;
        }
        return calendar.getTime();
    }
}
