// Stands in for the platform class kd.hr.hbp.common.util.HRStringUtils.
package kd.hr.hbp.common.util;

/**
 * 字符串工具
 */
public class HRStringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
    }

    /**
     * 空值时返回默认串，否则返回其字符串形式
     */
    public static String cnulls(Object obj, String defaultStr) {
        return obj == null ? defaultStr : obj.toString();
    }

    /**
     * 依次用参数替换模板中的 {}
     */
    public static String format(String pattern, Object... args) {
        if (pattern == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        int start = 0;
        int pos;
        while ((pos = pattern.indexOf("{}", start)) >= 0 && args != null && argIndex < args.length) {
            sb.append(pattern, start, pos).append(args[argIndex++]);
            start = pos + 2;
        }
        sb.append(pattern.substring(start));
        return sb.toString();
    }
}
