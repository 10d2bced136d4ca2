/*
 * Declares the import-time validation steps for onboarding rows. They cover must-input, default
 * values, job info, data and certificate format, duplicates by several fields, staff use,
 * effective date, cadre, blacklist and organization checks. Every method takes a
 * List<HomCommonWrapper> and returns void, so no outcome comes back through the return value.
 * getInstance resolves the implementation through ServiceFactory.
 */
package kd.hr.hom.business.application.rule;

import java.util.List;

import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.entity.HomCommonWrapper;

public interface IOnbrdCommonValidator {

    static IOnbrdCommonValidator getInstance() {
        return ServiceFactory.getService(IOnbrdCommonValidator.class);
    }

    void validateImportMustInput(List<HomCommonWrapper> rowDataWrapperList);

    void setDefaultValueBeforeValidate(List<HomCommonWrapper> rowDataWrapperList);

    void initAndCheckJobInfo(List<HomCommonWrapper> rowDataWrapperList);

    void validateDataFormat(List<HomCommonWrapper> rowDataWrapperList);

    void validateFormatWithCertificate(List<HomCommonWrapper> rowDataWrapperList);

    /**
     * 判断是否存在重复数据，同时判断导入数据之间和已有单据
     */
    void judgeIfDuplicate(List<HomCommonWrapper> rowDataWrapperList);

    /**
     * 判断证件信息是否重复
     */
    void judgeCertificateIfDuplicate(List<HomCommonWrapper> rowDataWrapperList);

    /**
     * Phone, employee number and email each have their own duplicate check next to the certificate
     * one, all with the same row-list signature.
     */
    void judgePhoneIfDuplicate(List<HomCommonWrapper> rowDataWrapperList);

    void judgeEmployeenoIfDuplicate(List<HomCommonWrapper> rowDataWrapperList);

    void judgeEmailIfDuplicate(List<HomCommonWrapper> rowDataWrapperList);

    /**
     * The only method here with an extra argument, a list of field names, besides the row list.
     */
    void judgeDuplicateByHrpiRpc(List<HomCommonWrapper> rowDataWrapperList, List<String> fieldList);

    void checkChgevent(List<HomCommonWrapper> rowDataWrapperList);

    void checkEmpgroup(List<HomCommonWrapper> rowDataWrapperList);

    /**
     * 编制占用校验
     */
    void validateStaffUse(List<HomCommonWrapper> rowDataWrapperList);

    void validateEffectDate(List<HomCommonWrapper> rowDataWrapperList);

    void validNumber(List<HomCommonWrapper> rowDataWrapperList);

    void validExtendEmployeeno(List<HomCommonWrapper> validatePassList);

    void validateCadre(List<HomCommonWrapper> rowDataWrapperList);

    void validIsInBlackList(List<HomCommonWrapper> rowDataWrapperList);

    void validPreOnbrd(List<HomCommonWrapper> rowDataWrapperList);

    void validateVirtuallyOrg(List<HomCommonWrapper> rowDataWrapperList);

    void validateDepartPerson(List<HomCommonWrapper> rowDataWrapperList);

    void validAjobScmOrgPermission(List<HomCommonWrapper> rowDataWrapperList);
}

