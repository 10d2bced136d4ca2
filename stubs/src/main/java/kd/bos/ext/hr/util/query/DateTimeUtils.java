// Stands in for the platform class kd.bos.ext.hr.util.query.DateTimeUtils.
package kd.bos.ext.hr.util.query;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期解析
 */
public class DateTimeUtils {

    /**
     * 按 yyyy-MM-dd 解析
     */
    public static Date parseDate(String dateStr) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
    }
}
