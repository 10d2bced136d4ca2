/*
 * Validates a Chinese resident ID number and extracts its birth date and gender, returning null
 * for anything invalid; getBirthDay is a thin wrapper over parse.
 */
package kd.hr.hom.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.hr.hom.common.entity.IDCardInfo;

/**
 * 中国居民身份证号码：校验并读出出生日期与性别。
 * 18 位号码校验出生日期与校验码；15 位旧号码的出生年份按 19xx 处理。
 */
public class IDCardUtils {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    private IDCardUtils() {
    }

    /**
     * @param idCardNumber 身份证号码
     * @return 号码有效时为出生日期与性别，否则为空
     */
    public static IDCardInfo parse(String idCardNumber) {
        if (idCardNumber == null) {
            return null;
        }
        // Upper-casing lets a lowercase 'x' check digit match the 'X' in CHECK_CODES.
        String number = idCardNumber.trim().toUpperCase();
        String birth;
        char genderDigit;
        if (number.length() == 18) {
            // The first 17 characters must be digits, and the 18th must equal the computed check
            // code.
            if (!number.substring(0, 17).matches("\\d{17}") || checkCode(number) != number.charAt(17)) {
                return null;
            }
            birth = number.substring(6, 14);
            genderDigit = number.charAt(16);
        } else if (number.length() == 15) {
            if (!number.matches("\\d{15}")) {
                return null;
            }
            // A 15-digit number stores a two-digit year at positions 6-12, e.g. '850101' becomes
            // '19850101'.
            birth = "19" + number.substring(6, 12);
            genderDigit = number.charAt(14);
        } else {
            return null;
        }
        Date birthDay = parseBirth(birth);
        // Impossible dates and dates in the future are rejected.
        if (birthDay == null || birthDay.after(new Date())) {
            return null;
        }
        // An odd gender digit such as '3' means male; an even one, including '0', means female.
        boolean male = (genderDigit - '0') % 2 == 1;
        return new IDCardInfo(birthDay, male);
    }

    /**
     * @param idCardNumber 身份证号码
     * @return 出生日期，号码无效时为空
     */
    public static Date getBirthDay(String idCardNumber) {
        IDCardInfo info = parse(idCardNumber);
        return info == null ? null : info.getBirthDay();
    }

    private static char checkCode(String number) {
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += (number.charAt(i) - '0') * WEIGHTS[i];
        }
        // The weighted sum of the first 17 digits modulo 11 indexes CHECK_CODES, e.g. a sum of 100
        // gives index 1, which is '0'.
        return CHECK_CODES[sum % 11];
    }

    private static Date parseBirth(String birth) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient parsing rejects dates such as '19990230' instead of rolling them over; a new
        // formatter on each call avoids sharing a SimpleDateFormat, which is not thread-safe.
        format.setLenient(false);
        try {
            return format.parse(birth);
        } catch (ParseException e) {
            return null;
        }
    }
}
