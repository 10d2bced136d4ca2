/*
 * Checks the emergency contact phone of each imported row through the onboarding common service
 * and logs any returned message at that row.
 */
package kd.hr.hom.business.application.impl.rule;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;

/**
 * 多实体导入：紧急联系人信息（hcf_cancontact）校验
 */
public class HcfContactValidator extends HcfMultiRowCommonValidator {

    @Override
    protected void validateRow(String optionCode, MultiEntityRowData rowData, ImportLogger importLogger) {
        String phone = rowData.getOpEntity().getString("emrgphone");
        // The localized label goes to validatePhone along with the number, and any message it
        // returns is logged unchanged.
        String fieldName = ResManager.loadKDString("紧急联系人电话", "HcfContactValidator_0", "hr-hom-business",
            new Object[0]);
        Optional<String> phoneResult = IOnbrdCommonAppService.getInstance().validatePhone(phone, fieldName);
        phoneResult.ifPresent(errorMsg -> importLogger.log(rowData.getRownum(), errorMsg));
    }
}
