/*
 * Declares operations for material acceptance: saving acceptance rows, reporting ids whose locks
 * failed on a form view, querying acceptance records of an onboarding bill, and gathering image
 * and attachment entries for an info-group config. The implementation is reached through
 * ServiceFactory.
 */
package kd.hr.hom.business.domain.service.collect;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.entity.AcceptManageEntity;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;

/**
 * 资料验收服务
 */
public interface IAcceptManageService {

    static IAcceptManageService getInstance() {
        return ServiceFactory.getService(IAcceptManageService.class);
    }

    Object[] save(DynamicObjectCollection collection);

    void showMutexMsg(IFormView formView, List<Long> failLockIds, String msg);

    DynamicObject[] queryByCollectByOnbrd(String selectProperties, Object onbrdId, String oderBy);

    /**
     * Builds the image and attachment list for one info-group config, scoped by onboarding bill,
     * candidate, collection config history and the isPass value.
     */
    List<AcceptManageEntity> getImgAndAttachList(InfoGroupConfigEntity infoConfig, long onbrdId, long canidateId,
        long collectConfigHisId, String isPass);

    /**
     * Has no return value. It receives the acceptlist being built together with one field's name,
     * key, count, type and recheck standard.
     */
    void queryImgAndAttach(long onbrdId, long canidateId, long collectConfigHisId, String isPass,
        List<AcceptManageEntity> acceptlist, String fieldName, String fieldKey, int fieldCount, int fieldType,
        String fieldRecheckStand, Long eduId, String entityKey, String pageKey);
}
