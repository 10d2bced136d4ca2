/*
 * Serves the education-experience page. One check tells whether a record's education level id is
 * in the configured set of lower-level education ids. One lookup turns an education number into
 * its id string through hbss_education.
 */
package kd.hr.hom.business.application.impl.page;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.page.IEduPageService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;

/**
 * 教育经历页面服务
 */
public class EduPageServiceImpl implements IEduPageService {

    /**
     * 配置项：高中及以下学历的id
     */
    private static final String CONFIG_LOWER_EDU_ID = "lower_edu_id";

    @Override
    public boolean checkEduIsHighSchool(DynamicObject eduExp) {
        // A missing record or a missing education level counts as not lower-level.
        if (eduExp == null) {
            return false;
        }
        DynamicObject education = eduExp.getDynamicObject("educationid");
        if (education == null) {
            return false;
        }
        // The config key is passed as both arguments after a null first one. The set holds ids as
        // strings, so the education id is read as a string before the lookup.
        Set<String> lowerEduIds = ServiceFactory.getService(IHomConfigDomainService.class)
            .getConfigSet(null, CONFIG_LOWER_EDU_ID, CONFIG_LOWER_EDU_ID);
        return lowerEduIds != null && lowerEduIds.contains(education.getString("id"));
    }

    @Override
    public String educationNumberToId(String educationNumber) {
        // An empty number, or a number with no match, yields an empty string rather than null.
        if (HRStringUtils.isEmpty(educationNumber)) {
            return "";
        }
        DynamicObject education =
            HomCommonRepository.queryDynamicObjectByNumber("hbss_education", "id,number", educationNumber);
        return education == null ? "" : education.getString("id");
    }
}
