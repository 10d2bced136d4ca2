/*
 * Declares staff-use operations on onboarding bills. Queries return a StaffQueryOutParam for one
 * bill, or a map of them keyed by bill id. Other methods build StaffUseParam values for TCC, pair
 * old and new bills by changed dimensions, send messages for activity, confirm and break-up, and
 * validate by bill id. getInstance resolves the implementation through ServiceFactory.
 */
package kd.hr.hom.business.application.staff;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffUseParam;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;

public interface IStaffUseService {

    static IStaffUseService getInstance() {
        return ServiceFactory.getService(IStaffUseService.class);
    }

    StaffQueryOutParam queryStaffUseInfo(DynamicObject onbrdBill, String opCode);

    Map<Long, StaffQueryOutParam> queryStaffUseInfos(DynamicObject[] onbrdBills, String opCode);

    StaffUseParam getStaffUseParamsForTCC(DynamicObject[] onbrdBills, String opCode);

    /**
     * Returns old and new bills as Tuples. judgeIfChangedWithDimension compares one such pair
     * against a dimension set of the kind getDimensionSet returns.
     */
    List<Tuple<DynamicObject, DynamicObject>> getBillListChanged(DynamicObject[] oldOnbrdBills, DynamicObject[] newOnbrdBills);

    Set<String> getDimensionSet();

    Set<String> getMapFieldSet();

    String getSelectProperties();

    boolean judgeIfChangedWithDimension(DynamicObject oldOnbrdBill, DynamicObject newOnbrdBill, Set<String> dimensionSet);

    void sendMsgForOnbrdActivity(Map<Long, List<String>> onbrdActivityNumberMap);

    void sendMsgForOnbrdConfirm(List<PerChgBizResult> perChgBizResults);

    void sendMsgForOnbrdBreakUp(List<Long> onbrdBillIds);

    StaffUseParam getStaffUseParamTCCBeforeOnbrd(List<Long> onbrdBillIds);

    /**
     * Lists KDBizException in its throws clause, so callers may receive it on failure.
     */
    List<Map<String, String>> queryStaffDynamicdimension() throws KDBizException;

    Map<Long, Optional<String>> validateStaffUse(Collection<Long> onbrdBillIds, String opCode);

    String getErrorTipWithException(Exception exception);
}

