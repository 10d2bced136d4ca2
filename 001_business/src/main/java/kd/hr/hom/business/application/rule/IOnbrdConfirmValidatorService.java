/*
 * Declares the checks run around confirming onboarding. They cover loading bills for checking,
 * copying confirm-page input onto a bill, field validity and consistency checks, eligibility
 * checks in single and batch forms, certificate count checks and a final recheck. Batch forms take
 * a DynamicObject array and return maps keyed by bill id. getInstance resolves the implementation
 * through ServiceFactory.
 */
package kd.hr.hom.business.application.rule;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hom.business.domain.service.ServiceFactory;

public interface IOnbrdConfirmValidatorService {

    static IOnbrdConfirmValidatorService getInstance() {
        return ServiceFactory.getService(IOnbrdConfirmValidatorService.class);
    }

    /**
     * 必填字段的实体编码与显示名称
     */
    Map<String, String> getRequiredFieldNameMap();

    DynamicObject[] getOnbrdBillForCheckValid(Collection<Long> onbrdBillIds);

    /**
     * description: 确认入职时，将确认入职页面录入的信息拷贝至入职单对应的业务数据中
     * @param confirmPageInfo  确认入职页面录入的信息集合
     * @param targetOnbrdBillInfo 入职单数据
     */
    void takeConfirmPageInfoToTargetObject(DynamicObject confirmPageInfo, DynamicObject targetOnbrdBillInfo);

    boolean checkIfInvalidWithField(DynamicObject onbrdBillInfo, String fieldName);

    /**
     * description: 确认入职后，对单据是否一致性校验，存在主数据失效的情况
     * @param onbrdBillSimpleInfo 需要校验的入职单业务数据
     * @return 校验提示信息
     */
    String checkOnbrdBillInfo(DynamicObject onbrdBillSimpleInfo);

    /**
     * Returns a String per bill id rather than an Optional, unlike the eligibility checks below.
     */
    Map<Long, String> checkEnableForDoComfirm(DynamicObject[] onbrdBillDetailInfos, String operateKey);

    /**
     * Takes a result map as a parameter, so details can reach the caller through it as well as
     * through the Boolean return.
     */
    Boolean checkInvalidForDoComfirm(DynamicObject onbrdBillDetailInfo, Map<String, Object> resultMap);

    /**
     * 校验入职单是否满足入职条件
     * @param onbrdBillInfo 入职单数据
     * @return 校验不通过时的提示信息
     */
    Optional<String> checkIfIsEligibleOnboard(DynamicObject onbrdBillInfo, String operateKey);

    Map<Long, Optional<String>> checkIfIsEligibleOnboard(DynamicObject[] onbrdBillInfos, String operateKey);

    /**
     * The base checks add an isMobile flag to the eligibility signature, again in array and single
     * forms.
     */
    Map<Long, Optional<String>> baseCheckIfIsEligible(DynamicObject[] onbrdBillInfos, String operateKey, boolean isMobile);

    Optional<String> baseCheckIfIsEligible(DynamicObject onbrdBillInfo, String operateKey, boolean isMobile);

    boolean checkCertCountForOnbrdConfirm(IFormView formView, int count, String operateKey);

    boolean checkCertCountForConfirmNoTips(int count, String operateKey);

    /**
     * 确认入职前的二次校验
     */
    Map<Long, Map<String, Object>> reCheck(DynamicObject[] onbrdBillDetailInfoList, String operateKey);
}

