/*
 * Cleans an imported bank card number by removing spaces and writes it back to the row, then logs
 * any error message the onboarding common service returns for it.
 */
package kd.hr.hom.business.application.impl.rule;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;

/**
 * 多实体导入：银行卡信息（hcf_canbankcard）校验
 */
public class HcfBankValidator extends HcfMultiRowCommonValidator {

    @Override
    protected void validateRow(String optionCode, MultiEntityRowData rowData, ImportLogger importLogger) {
        DynamicObject bankCard = rowData.getOpEntity();
        String account = bankCard.getString("account");
        // Rows without an account skip both the cleanup and the check.
        if (HRStringUtils.isEmpty(account)) {
            return;
        }
        // 银行卡号去除空格后校验
        String trimmedAccount = account.replaceAll(" ", "");
        // Because the value is written back, the duplicate key that HcfMultiRowCommonValidator
        // builds after validateRow uses the cleaned number. For example, "6222 0000 1234" becomes
        // "622200001234"; only plain spaces are removed.
        bankCard.set("account", trimmedAccount);
        Optional<String> accountResult = IOnbrdCommonAppService.getInstance().checkAccount(trimmedAccount);
        accountResult.ifPresent(errorMsg -> importLogger.log(rowData.getRownum(), errorMsg));
    }
}
