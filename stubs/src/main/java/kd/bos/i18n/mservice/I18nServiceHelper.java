// Stands in for the platform class kd.bos.i18n.mservice.I18nServiceHelper.
package kd.bos.i18n.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.i18n.api.model.TelephoneParseResult;

/**
 * 国际化电话号码服务。号码形如 “+区号-号码” 或 “号码”（按中国大陆处理）。
 */
public class I18nServiceHelper {

    private static final Map<String, String> COUNTRY_BY_CODE = new HashMap<>(8);

    static {
        COUNTRY_BY_CODE.put("86", "CN");
        COUNTRY_BY_CODE.put("852", "HK");
        COUNTRY_BY_CODE.put("853", "MO");
        COUNTRY_BY_CODE.put("886", "TW");
        COUNTRY_BY_CODE.put("1", "US");
        COUNTRY_BY_CODE.put("65", "SG");
    }

    public static TelephoneParseResult parseTelephone(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return new TelephoneParseResult(false, phone, new ArrayList<>());
        }
        String text = phone.trim().replace(" ", "");
        String country = "CN";
        String number = text;
        if (text.startsWith("+")) {
            int sep = text.indexOf('-');
            if (sep < 0) {
                return new TelephoneParseResult(false, phone, new ArrayList<>());
            }
            country = COUNTRY_BY_CODE.get(text.substring(1, sep));
            number = text.substring(sep + 1);
        }
        boolean success = country != null && !number.isEmpty() && number.chars().allMatch(Character::isDigit);
        List<String> countries = country == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(country));
        return new TelephoneParseResult(success, number, countries);
    }

    /**
     * 中国大陆手机号为 1 开头的 11 位数字，其他地区为 5 到 15 位数字
     *
     * @return code 为 "true"/"false"，msg 为说明
     */
    public static Map<String, String> verifyTelephoneNumberFormat(String telephone, String[] countries) {
        Map<String, String> result = new HashMap<>(4);
        boolean valid = telephone != null && telephone.chars().allMatch(Character::isDigit);
        if (valid) {
            boolean mainland = countries == null || countries.length == 0 || Arrays.asList(countries).contains("CN");
            valid = mainland ? telephone.length() == 11 && telephone.startsWith("1")
                : telephone.length() >= 5 && telephone.length() <= 15;
        }
        result.put("code", String.valueOf(valid));
        result.put("msg", valid ? "" : "invalid telephone number");
        return result;
    }
}
