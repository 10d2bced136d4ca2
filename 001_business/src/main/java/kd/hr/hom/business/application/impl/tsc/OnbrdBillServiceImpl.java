/*
 * Serves the recruitment-to-onboarding integration with lookups, creation and updates of
 * onboarding bills. Lookups by candidate or by bill number query the repository and keep the
 * newest bill, ordered by create time and then by id. generateOnbrdBill builds a bill object from
 * a field map without saving it, fills in missing defaults and runs the integration
 * initialization. Saving and updating are handed to the create-bill domain service.
 * initRoleAndJobInfoHandle wraps one bill and fills in role and job data on it.
 */
package kd.hr.hom.business.application.impl.tsc;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.impl.rule.OnbrdCommonValidator;
import kd.hr.hom.business.application.tsc.IOnbrdBillService;
import kd.hr.hom.business.domain.repository.OnbrdBillRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdInfoInitService;
import kd.hr.hom.business.domain.service.tsc.ICreateOnbrdBillDomainService;
import kd.hr.hom.common.entity.HomCommonWrapper;
import kd.hr.hom.common.enums.BillStatusEnum;
import kd.hr.hom.common.enums.InitTypeEnum;

/**
 * 招聘转入职：入职单服务
 */
public class OnbrdBillServiceImpl implements IOnbrdBillService {

    private static final Log LOGGER = LogFactory.getLog(OnbrdBillServiceImpl.class);

    /**
     * Entity used to create the empty bill in generateOnbrdBill.
     */
    private static final String ENTITY_ONBRD_BILL = "hom_onbrdinfo";

    /**
     * @return 候选人最近创建的入职单，没有时为 null
     */
    @Override
    public DynamicObject getOnbrdBillByCandidateId(Long candidateId) {
        if (candidateId == null || candidateId == 0L) {
            return null;
        }
        DynamicObject[] onbrdBills =
            OnbrdBillRepository.findOnbrdBills("", new QFilter[] {new QFilter("candidate", "=", candidateId)});
        return latest(onbrdBills);
    }

    @Override
    public DynamicObject getOnbrdBillByBillNo(String billNo) {
        if (HRStringUtils.isEmpty(billNo)) {
            return null;
        }
        DynamicObject[] onbrdBills =
            OnbrdBillRepository.findOnbrdBills("", new QFilter[] {new QFilter("billno", "=", billNo)});
        return latest(onbrdBills);
    }

    /**
     * 请求参数的键为入职单字段，"字段_id" 为基础资料字段的id；按招聘集成新增初始化单据
     */
    @Override
    public DynamicObject generateOnbrdBill(Map<String, Object> requestMap) {
        DynamicObject onbrdBill = new HRBaseServiceHelper(ENTITY_ONBRD_BILL).generateEmptyDynamicObject();
        // Each map entry is set as given, so the keys must be property names of the bill entity.
        // The defaults below apply only where the map left a field empty.
        requestMap.forEach(onbrdBill::set);
        if (HRObjectUtils.isEmpty(onbrdBill.get("createtime"))) {
            onbrdBill.set("createtime", new Date());
        }
        if (HRObjectUtils.isEmpty(onbrdBill.get("creator"))) {
            onbrdBill.set("creator", RequestContext.get().getCurrUserId());
        }
        if (HRStringUtils.isEmpty(onbrdBill.getString("billstatus"))) {
            onbrdBill.set("billstatus", BillStatusEnum.SAVE.getCode());
        }
        // Initialization runs after the defaults are set, so it sees the final create time,
        // creator and status.
        IOnbrdInfoInitService.getInstance().initFieldValue(new DynamicObject[] {onbrdBill},
            InitTypeEnum.ONBRD_NEW_INTEGERATE_TSC.getValue());
        return onbrdBill;
    }

    @Override
    public void createOnbrdBill(DynamicObject onbrdBill) {
        ServiceFactory.getService(ICreateOnbrdBillDomainService.class).createOnbrdBill(onbrdBill);
    }

    /**
     * 岗位带出工作角色，职位带出职位序列、职种、职类等任职信息
     */
    @Override
    public void initRoleAndJobInfoHandle(DynamicObject onbrdBill) {
        if (onbrdBill == null) {
            LOGGER.info("initRoleAndJobInfoHandle: no onbrd bill");
            return;
        }
        // The helpers work on lists of wrappers, so the bill is wrapped in an immutable
        // one-element list.
        List<HomCommonWrapper> wrappers = Collections.singletonList(new HomCommonWrapper(onbrdBill));
        new OnbrdCommonValidator().initRoleByAposition(wrappers);
        IOnbrdInfoInitService.getInstance().initJobInfos(wrappers, InitTypeEnum.ONBRD_NEW_INTEGERATE_TSC.getValue());
    }

    @Override
    public void updateOnbrdBill(DynamicObject onbrdBill) {
        ServiceFactory.getService(ICreateOnbrdBillDomainService.class).updateOnbrdBill(onbrdBill);
    }

    private static DynamicObject latest(DynamicObject[] onbrdBills) {
        if (HRArrayUtils.isEmpty(onbrdBills)) {
            return null;
        }
        // The latest create time wins, and a null create time ranks below any date. Ties go to the
        // larger id; for example, two bills with the same time and ids 10 and 12 return 12.
        return Arrays.stream(onbrdBills)
            .max(Comparator.comparing((DynamicObject onbrdBill) -> onbrdBill.getDate("createtime"),
                Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(onbrdBill -> onbrdBill.getLong("id")))
            .orElse(null);
    }
}
