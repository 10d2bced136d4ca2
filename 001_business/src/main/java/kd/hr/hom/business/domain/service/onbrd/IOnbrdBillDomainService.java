/*
 * Declares the onboarding-bill operations that other code calls through getInstance. It covers
 * reads by primary key or by QFilter arrays with a chosen property list, single and batch saves,
 * deletes by candidate ids or bill ids that return an int, and status checks on a bill or its id.
 * It also covers uniqueness checks on certificate, phone and email values against a form view, and
 * a validation of imported cadre data that returns a DataDiv.
 */
package kd.hr.hom.business.domain.service.onbrd;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.common.entity.DataDiv;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 入职单领域服务
 */
public interface IOnbrdBillDomainService {

    /**
     * Resolves the implementation through ServiceFactory by this interface type, so callers depend
     * only on the interface and need not construct an implementation.
     */
    static IOnbrdBillDomainService getInstance() {
        return ServiceFactory.getService(IOnbrdBillDomainService.class);
    }

    DynamicObject findOnbrdBillById(String selectProperties, Object pk);

    DynamicObject[] findOnbrdBills(String selectProperties, QFilter[] filters);

    DynamicObject findOnbrdBill(String selectProperties, QFilter[] filters);

    Object saveOnbrdBillInfo(DynamicObject dynamicObject);

    Object[] saveOnbrdBillInfos(DynamicObject[] dynamicObjects);

    int deleteByCandidateIds(Collection<Long> candidateIds);

    int deleteByPkIds(Collection<Long> onbrdBillIds);

    boolean isEnrolled(Long onbrdId);

    boolean isCanOperate(Long onbrdId);

    /**
     * Overloads the single-id check with an Object array of ids; isEnrolledInfos takes the same
     * array but returns a DynamicObject array instead of a flag.
     */
    boolean isEnrolled(Object[] onbrdIds);

    DynamicObject[] isEnrolledInfos(Object[] onbrdIds);

    boolean generateViewForEnrollStatus(Long onbrdId, IFormView view, String... btnStrs);

    Map<Long, DynamicObject> queryByCandidateId(Collection<Long> candidateIds, String properties);

    Optional<String> validateCertNum(Long applicationId, String certType, String certNum);

    void setWaitCheckin(DynamicObject[] dynamicObjects);

    int certInfoUniqCheck(String fieldcerttype, String fieldcertvalue, Long onboardId, IFormView view);

    boolean phoneAndEmailUniqCheck(InfoGroupEntity currentInfoGroup, long onboardId, IFormView view);

    boolean isAuditPass(DynamicObject bill);

    boolean isSaveStatus(DynamicObject bill);

    int getCount(QFilter[] qFilter);

    DataDiv<Object> validateImportCadreInfo(boolean isCadre, JSONObject cadreType, String appDispatchNum);
}
