// Stands in for the platform class kd.bos.i18n.api.model.TelephoneParseResult.
package kd.bos.i18n.api.model;

import java.util.List;

/**
 * 电话号码解析结果：是否成功、号码与可能的国家/地区
 */
public class TelephoneParseResult {

    private final boolean success;

    private final String telephone;

    private final List<String> countryList;

    public TelephoneParseResult(boolean success, String telephone, List<String> countryList) {
        this.success = success;
        this.telephone = telephone;
        this.countryList = countryList;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getTelephone() {
        return telephone;
    }

    public List<String> getCountryList() {
        return countryList;
    }
}
