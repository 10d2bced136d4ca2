/*
 * Declares the confirm-onboarding operations. The confirm entry point has a single-bill form
 * returning one result map and an array form returning a list of maps. Alongside it sit a
 * follow-up step that works on a caller-supplied result list, page loading and display, an
 * error-message lookup, and position adjustments on bills. getInstance resolves the implementation
 * through ServiceFactory.
 */
package kd.hr.hom.business.application.onbrd;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.hr.hom.business.domain.service.ServiceFactory;

public interface IOnbrdConfirmAppService {

    static IOnbrdConfirmAppService getInstance() {
        return ServiceFactory.getService(IOnbrdConfirmAppService.class);
    }

    Map<String, Object> doComfirmWithSimpleInfo(Long userId, DynamicObject onbrdBillSimpleInfo, String operateKey);

    List<Map<String, Object>> doComfirmWithSimpleInfo(Long userId, DynamicObject[] onbrdBillSimpleInfoList, String operateKey);

    Map<String, Object> getPersonInfoFeedbackMap(DynamicObject onbrdBillInfo);

    /**
     * Returns void and takes operationResultList, so anything it reports reaches the caller
     * through that list.
     */
    void doSomethinsForOnboarding(Long userId, List<DynamicObject> canConfirmSimpleList, List<Map<String, Object>> operationResultList, String operateKey);

    DynamicObject[] getOnbrdBillsForShowPage(Long[] onbrdBillIdArray);

    void showOnBrdConfirmPageWithOneData(IFormView formView, DynamicObject onbrdBillInfo, CloseCallBack closeCallBack, String operateKey);

    Optional<String> getOnbrdConfirmErrorMsg(DynamicObject onbrdBillInfo, String operateKey);

    void changeBoidToVid(DynamicObject onbrdBillInfo);

    void upgradeDarkPosition(List<DynamicObject> datas);
}

