/*
 * Checks that an imported language certificate belongs to the language given on the same row.
 */
package kd.hr.hom.business.application.impl.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;

/**
 * 多实体导入：语言能力信息（hcf_canlgability）校验，重复的语言证书由通用校验判断
 */
public class HcfLgabilityValidator extends HcfMultiRowCommonValidator {

    @Override
    protected void validateRow(String optionCode, MultiEntityRowData rowData, ImportLogger importLogger) {
        DynamicObject lgability = rowData.getOpEntity();
        DynamicObject language = lgability.getDynamicObject("language");
        DynamicObject certificate = lgability.getDynamicObject("certificate");
        // If either reference is missing there is nothing to compare, so the row passes this
        // check.
        if (language == null || certificate == null) {
            return;
        }
        // 语言证书须属于所填语言
        DynamicObject languageType = certificate.getDynamicObject("languagetype");
        // A certificate with no language type passes. Otherwise its language type id must equal
        // the row's language id; for example, a certificate of type 5 on a row with language 7 is
        // logged.
        if (languageType != null && languageType.getLong("id") != language.getLong("id")) {
            importLogger.log(rowData.getRownum(), ResManager.loadKDString("语言证书与语言不匹配",
                "HcfLgabilityValidator_0", "hr-hom-business", new Object[0]));
        }
    }
}
