/*
 * Declares the mobile-side onboarding operations. Most of them take an IFormView plus a Long
 * onboarding bill id and act on that view, returning nothing. A few return data instead: a logo
 * string, a tip string, a privacy id, a city object and a boolean check. getInstance resolves the
 * implementation through ServiceFactory, so callers hold only this interface.
 */
package kd.hr.hom.business.application.mobile;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.entity.AcceptManageEntity;
import kd.hr.hom.common.entity.GuideEntity;

public interface IMobCommonAppService {

    /**
     * Looks the implementation up through ServiceFactory.getService, keyed by this interface's
     * class.
     */
    static IMobCommonAppService getInstance() {
        return ServiceFactory.getService(IMobCommonAppService.class);
    }

    void showPageWithOnbrdId(IFormView formView, Long onbrdId, String entityNum);

    void showPageWithOnbrdId(IFormView formView, Long onbrdId, String entityNum, String caption);

    void showPageNoBackWithOnbrdId(IFormView formView, Long onbrdId, String entityNum, String caption);

    void showHomePage(IFormView formView, Long onbrdId);

    void showReservationPage(IFormView formView, Long onbrdId);

    /**
     * Same as the two-argument form, but the caller also passes the OperationStatus for the opened
     * page.
     */
    void showReservationPage(IFormView formView, Long onbrdId, OperationStatus operationStatus);

    void showCheckinPage(IFormView formView, Long onbrdId);

    void shwowAcceptView(IFormView formView, List<AcceptManageEntity> imgAndAttachList, String acceptStatus, Long onbrdId);

    void showClickInfo(IFormView formView, Long onbrdId);

    void doCheckinConfirm(IFormView formView, Long onbrdId, String errType);

    void showViewByDyos(String flexPanel, IFormView formView, Long onbrdId, DynamicObjectCollection coll);

    void showNavigationbarView(IFormView formView, Long onbrdId, String panelKey);

    void showGuideDetail(IFormView formView, GuideEntity entity, Long onbrdId);

    String getNavigationBarLogo(Long onbrdId);

    String getTipByHRCS(IFormView formView, Long id, String key);

    Long getLastestVersionPrivacyId(Long onbrdBillId);

    void showPrivacyContent(IFormView formView, Long onbrdId, String targetPanelKey);

    DynamicObject getOnbrdtCity(Long onbrdBillId);

    boolean checkUserIdAndPhone(String userId, String phone);
}

