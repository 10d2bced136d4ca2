/*
 * Serves the onboarding bill: lookups, creation, status changes, and two checks for other modules.
 * createOnboardBill wraps createHandle in a map with result, desc and optionally data.
 * createHandle only generates a bill when the candidate has none open. It then runs format checks,
 * duplicate checks and a license-count check in that order. It saves and post-processes the bill
 * inside one transaction. updateOnboardBillStatus picks an executor bean by the target status, and
 * validAgainOnboards judges each employee by their newest bill among three statuses.
 */
package kd.hr.hom.business.domain.service.impl.onbrd;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hbpm.IHrmpExternalService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.application.rule.IOnbrdCommonValidator;
import kd.hr.hom.business.application.tsc.IOnbrdBillService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillExecuteService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdService;
import kd.hr.hom.common.entity.HomCommonWrapper;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.sdk.hr.common.entity.ValidResult;
import kd.sdk.hr.common.enums.TipTypeEnum;

public class OnbrdServiceImpl implements IOnbrdService {
    private static final Log LOGGER = LogFactory.getLog(OnbrdServiceImpl.class);

    @Override
    public DynamicObject getOnbrdBillByCandidateId(Long candidateId) {
        IOnbrdBillService onbrdBillService = IOnbrdBillService.getInstance();
        return onbrdBillService.getOnbrdBillByCandidateId(candidateId);
    }

    /**
     * selectProperties is passed unchanged to the domain service to limit which fields are loaded.
     */
    @Override
    public DynamicObject getOnbrdBillById(String selectProperties, Long onbrdId) {
        IOnbrdBillDomainService onbrdBillService = IOnbrdBillDomainService.getInstance();
        return onbrdBillService.findOnbrdBillById(selectProperties, onbrdId);
    }

    @Override
    public DynamicObject getOnbrdBillByBillNo(String billNo) {
        IOnbrdBillService onbrdBillService = IOnbrdBillService.getInstance();
        return onbrdBillService.getOnbrdBillByBillNo(billNo);
    }

    @Override
    public Map<String, Object> createOnboardBill(Map<String, Object> requestMap) {
        Map<String, Object> result = new HashMap<>();
        try {
            // A validation failure from createHandle becomes "fail" with its own message. Any
            // exception, including the one rethrown after a rollback, becomes "fail" with a
            // generic message and is logged.
            Tuple<Boolean, String> res = createHandle(requestMap);
            if (res.item1) {
                result.put("result", "success");
                result.put("desc", ResManager.loadKDString("创建入职单成功", "OnbrdServiceImpl_3", "hr-hom-business", new Object[0]));
                // On success, data holds the new bill's id as a string.
                result.put("data", res.item2);
            } else {
                result.put("result", "fail");
                result.put("desc", res.item2);
            }
        } catch (Exception ex) {
            result.put("result", "fail");
            result.put("desc", ResManager.loadKDString("创建入职单失败", "OnbrdServiceImpl_4", "hr-hom-business", new Object[0]));
            LOGGER.error("createOnboardBill error -> ", ex);
        }
        return result;
    }

    @Override
    public Map<String, Object> updateOnboardBillStatus(Long onbrdId, String status, String remark) {
        Map<String, Object> result = new HashMap<>();
        // 查询入职单
        IOnbrdBillDomainService onbrdBillService = IOnbrdBillDomainService.getInstance();
        // An empty select string is passed, and the loaded bill is handed to the executor below.
        DynamicObject onbrdDy = onbrdBillService.findOnbrdBillById("", onbrdId);
        if (HRObjectUtils.isEmpty(onbrdDy)) {
            result.put("result", "fail");
            result.put("desc", ResManager.loadKDString("入职单据不存在或者已经删除！", "OnbrdServiceImpl_0", "hr-hom-business", new Object[0]));
            return result;
        }
        // 需要根据入职的状态去选择执行哪一个对应的实现类
        Map<String, String> beanName = new HashMap<>();
        // Maps the target status to an executor key: has-onboarded uses "confirm" and break-up
        // uses "breakup". Any other status, including null, falls back to "default".
        beanName.put(OnbrdStatusEnum.HAS_ONBRD.getValue(), "confirm");
        beanName.put(OnbrdStatusEnum.BREAK_UP.getValue(), "breakup");
        String key = beanName.getOrDefault(status, "default");
        IOnbrdBillExecuteService instance =
                ServiceFactory.getImplService(IOnbrdBillExecuteService.class, key);
        // Validation runs before execution, and its failure returns without executing, with the
        // validator's message as desc.
        Tuple<Boolean, String> valid = instance.validateOnbrdBill(onbrdDy);
        if (!valid.item1) {
            result.put("result", "fail");
            result.put("desc", valid.item2);
            return result;
        }
        Tuple<Boolean, String> executeRes = instance.executeOnbrdBill(onbrdDy, remark);
        result.put("result", executeRes.item1 ? "success" : "fail");
        result.put("desc", executeRes.item2);
        return result;
    }

    /**
     * 校验人员是否已有在途或已完成的再入职单据，用于判断能否撤回离职
     * @param employeeIds 要处理的人员的idList
     * @return 以人员id为key，校验结果对象为value的map
     */
	@Override
	public Map<Long, ValidResult> validAgainOnboards(List<Long> employeeIds) {
		// employeeIds must be non-null, since its size is read next. Every id gets exactly one
		// entry in the returned map.
		LOGGER.info("###validAgainOnboards-params {}", employeeIds);
		List<ValidResult> results = Lists.newArrayListWithExpectedSize(employeeIds.size());
		// Only bills in waiting-to-onboard, has-onboarded or waiting-to-start status are loaded.
		// Bills in any other status do not block.
		QFilter filter = new QFilter("personfield", "in", employeeIds);
		filter.and("enrollstatus", "in", ImmutableList
				.of(OnbrdStatusEnum.WAIT_ONBRD.getValue(), OnbrdStatusEnum.HAS_ONBRD.getValue(),
						OnbrdStatusEnum.WAIT_START.getValue()));
		String selectProperties = "createtime,enrollstatus,personfield.id";
		// Sorting newest-first before grouping matters: groupingBy keeps encounter order in each
		// list, so index 0 is each person's latest bill.
		DynamicObject[] onbrdDys =
				HomCommonRepository.queryDynamicObjects("hom_onbrdbilltpl", selectProperties, filter);
		// 创建时间降序排列
		List<DynamicObject> sortedOnbrds = Arrays.stream(onbrdDys)
				.sorted(Comparator.comparing(dy -> dy.getDate("createtime"), Comparator.reverseOrder()))
				.collect(Collectors.toList());
		// 按人员id分组
		Map<Long, List<DynamicObject>> personfieldMap = sortedOnbrds.stream()
				.collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("personfield.id")));
		for (Long id : employeeIds) {
			List<DynamicObject> personOnbrdDys = personfieldMap.get(id);
			if (CollectionUtils.isEmpty(personOnbrdDys)){
				// An employee with no matching bill gets a result with empty type and message,
				// built by the three-argument constructor.
				results.add(new ValidResult(id, "", ""));
				continue;
			}
			// 取创建时间最近的一条数据
			DynamicObject first = personOnbrdDys.get(0);
			// Only the latest bill decides. Waiting-to-start gives the "in-progress bill" error.
			// Waiting-to-onboard and has-onboarded both give the "already re-onboarded" error.
			String status = first.getString("enrollstatus");
			if (OnbrdStatusEnum.WAIT_START.getValue().equals(status)) {
				results.add(new ValidResult(id, TipTypeEnum.ERROR.getName(),
						ResManager.loadKDString("该人员已有在途的入职单据，请终止单据后再操作撤回离职", "OnbrdServiceImpl_1", "hr-hom-business", new Object[0]),
						false));
			} else {
				results.add(new ValidResult(id, TipTypeEnum.ERROR.getName(),
						ResManager.loadKDString("人员已再入职，不允许撤回离职", "OnbrdServiceImpl_2", "hr-hom-business",
						new Object[0]), false));
			}
		}
		// A repeated id in employeeIds yields equal results, and the merge keeps the later one, so
		// toMap does not throw.
		Map<Long, ValidResult> result = results.stream().collect(Collectors.toMap(ValidResult::getId, result1 -> result1, (k1, k2) -> k2));
		LOGGER.info("###validAgainOnboards-result {}", result);
		return result;
	}

	/**
	 * 入职单生成的操作
	 * @param requestMap 入职单请求参数
	 * @return 成功时返回入职单ID，失败时返回错误信息
	 */
	private Tuple<Boolean, String> createHandle(Map<String, Object> requestMap) {
		Tuple<Boolean, String> result = Tuple.create(Boolean.TRUE, "");

		// An empty candidate_id becomes null. Otherwise the value must already be a Long, or the
		// cast throws and the caller reports a generic failure.
		Long candidateId = HRObjectUtils.isEmpty(requestMap.get("candidate_id")) ? null : (Long) requestMap.get("candidate_id");
		// 入职单的生成流程
		DynamicObject onbrdDy;

		// 先判断是否存在候选人的入职单
		IOnbrdBillService onbrdBillService = IOnbrdBillService.getInstance();
		// A new bill is generated only when there is no existing bill, or the existing one is
		// broken up or already onboarded. Any other status falls to the else branch with the
		// "valid bill exists" error.
		onbrdDy = onbrdBillService.getOnbrdBillByCandidateId(candidateId);
		// 1. 如果候选人没有对应的入职单，直接生成
		// 2. 如果有入职单的话，入职单是终止状态或者已入职，那么可以直接生成入职单
		if (null == onbrdDy || OnbrdStatusEnum.BREAK_UP.getValue().equals(onbrdDy.getString("enrollstatus")) || OnbrdStatusEnum.HAS_ONBRD.getValue().equals((onbrdDy.getString("enrollstatus")))) {
			// 生成一个新的入职单
			onbrdDy = onbrdBillService.generateOnbrdBill(requestMap);
			// 已填证件类型时，重新加载完整的证件类型数据
			long certificatetypeId = onbrdDy.getLong("certificatetype_id");
			// Reloads the full credential-type record by id only when both the id and the current
			// value are non-empty. This gives later certificate checks a complete object.
			if (certificatetypeId != 0 && !HRObjectUtils.isEmpty(onbrdDy.get("certificatetype"))){
				DynamicObject certificatetype = HomCommonRepository
						.queryDynamicObjectByPk("hbss_credentialstype", null, certificatetypeId);
				onbrdDy.set("certificatetype", certificatetype);
			}

			// Each check runs only if the previous one passed, in the order format, duplicates,
			// license. The first failure's message is returned and nothing is saved.
			result = validateHandle(onbrdDy);
			if (result.item1) {
				result = validateRepeat(onbrdDy, requestMap);
			}
			if (result.item1) {
				result = validateVerifyCertHandle();
			}
			if (result.item1) {
				// 在事务内完成单据的提交或者修改
				TXHandle txHandle = TX.required();
				// The create, the reload, the role/job initialization and the update all run in
				// one transaction.
				try {
					onbrdBillService.createOnbrdBill(onbrdDy);
					// 候选人字段可能是对象，也可能是主键
					Object candidate = onbrdDy.get("candidate");
					// The candidate field may hold a full object or just the key, so the id is
					// read in whichever form is present.
					Long candidatePkId;
					if (candidate instanceof DynamicObject) {
						candidatePkId = ((DynamicObject) candidate).getLong("id");
					} else {
						candidatePkId = onbrdDy.getLong("candidate");
					}
					// The bill is reloaded by candidate so the following steps work on the saved
					// record, including its generated id.
					DynamicObject dy = onbrdBillService.getOnbrdBillByCandidateId(candidatePkId);
					LOGGER.info("OnbrdServiceImpl.createHandle.createOnbrdBill:{}", HOMObjectUtils.toJSONString(dy));
					// 初始化入职角色信息并且生成入职岗位信息
					onbrdBillService.initRoleAndJobInfoHandle(dy);
					// 更新入职单信息
					onbrdBillService.updateOnbrdBill(dy);
					result = Tuple.create(Boolean.TRUE, dy.getString("id"));
				} catch (Exception e) {
					// Any failure marks the transaction for rollback and rethrows. The transaction
					// is then closed in finally, and createOnboardBill turns the exception into a
					// generic "fail".
					LOGGER.error(e);
					txHandle.markRollback();
					throw new RuntimeException(e);
				} finally {
					txHandle.close();
				}
			}
		} else {
			// The candidate already has a bill in some other status, for example waiting to start.
			String errorMsg = ResManager.loadKDString("候选人已存在有效入职单", "CreateOnbrdBillService_0", "hr-hom-business", new Object[0]);
			result = Tuple.create(Boolean.FALSE, errorMsg);
		}
		return result;
	}

	/**
	 * 入职名单校验许可数量
	 */
	private Tuple<Boolean, String> validateVerifyCertHandle() {
		// Asks the certificate helper whether a count of one more is allowed for the
		// onboarding-list entity. Only a FORBIDDEN result blocks, and any other info type passes.
		Map<String, String> verifyResult = HRCertCommonHelper.verifyCertCount("1WXB5G9/BL46", "hom_onbrdpersonlist", 1);
		String verifyCertInfoType = verifyResult.get("infoType");
		if (HRStringUtils.equals(HRCertPromptInfoTypeEnum.FORBIDDEN.getName(), verifyCertInfoType)) {
			String errorMsg = ResManager.loadKDString("许可数量已超，请联系管理员添加", "CreateOnbrdBillService_1", "hr-hom-business", new Object[0]);
			return Tuple.create(Boolean.FALSE, errorMsg);
		}

		return Tuple.create(Boolean.TRUE, "");
	}

	/**
	 * Collects errors on a single wrapper of the bill. The first stage checks the bill against
	 * existing employees; the second checks certificate, phone and email duplicates plus three
	 * always-run validations.
	 */
	private Tuple<Boolean, String> validateRepeat(DynamicObject dy, Map<String, Object> requestMap) {
		List<HomCommonWrapper> rowDataWrapperList = new ArrayList<>();
		HomCommonWrapper homCommonWrapper = new HomCommonWrapper(dy);
		rowDataWrapperList.add(homCommonWrapper);

		List<String> validateList = new ArrayList<>();
		// Phone and email are matched only when present in the request. Certificate type and
		// number are matched only when both are set on the bill.
		if (!HRObjectUtils.isEmpty(requestMap.get("phone"))) {
			validateList.add("phone");
		}
		if (!HRObjectUtils.isEmpty(requestMap.get("peremail"))) {
			validateList.add("peremail");
		}

		if (null != dy.getDynamicObject("certificatetype") &&
				HRStringUtils.isNotEmpty(dy.getString("certificatenumber"))) {
			validateList.add("certificatetype.id");
			validateList.add("certificatenumber");
		}

		// 校验候选人是否已经存在于员工，只需等于身份证，手机和邮箱中的其中一个就会过不了校验
		IOnbrdCommonValidator.getInstance().judgeDuplicateByHrpiRpc(rowDataWrapperList, validateList);

		LOGGER.info("CreateOnbrdBillService.validateRepeat.judgeDuplicateByHrpiRpc -> {}", rowDataWrapperList.get(0));

		// Any error after the employee lookup means a match on one of the listed fields. It is
		// reported as "candidate is a current employee".
		if (!CollectionUtils.isEmpty(rowDataWrapperList) && null != rowDataWrapperList.get(0) && 0 != rowDataWrapperList.get(0).getErrorMsgNum()) {
			String errorMsg = ResManager.loadKDString("候选人为在职员工", "CreateOnbrdBillService_2", "hr-hom-business", new Object[0]);
			return Tuple.create(Boolean.FALSE, errorMsg);
		}

		// 校验证件
		if (null != dy.get("certificatetype") && !HRObjectUtils.isEmpty(requestMap.get("certificatenumber"))) {
			IOnbrdCommonValidator.getInstance().judgeCertificateIfDuplicate(rowDataWrapperList);
		}
		// 校验手机号
		if (!HRObjectUtils.isEmpty(requestMap.get("phone"))) {
			IOnbrdCommonValidator.getInstance().judgePhoneIfDuplicate(rowDataWrapperList);
		}
		// 校验邮箱
		if (!HRObjectUtils.isEmpty(requestMap.get("peremail"))) {
			IOnbrdCommonValidator.getInstance().judgeEmailIfDuplicate(rowDataWrapperList);
		}
		// These three checks run on every call, whatever fields were supplied.
		IOnbrdCommonValidator.getInstance().validPreOnbrd(rowDataWrapperList);
		IOnbrdCommonValidator.getInstance().validateVirtuallyOrg(rowDataWrapperList);
		IOnbrdCommonValidator.getInstance().validateDepartPerson(rowDataWrapperList);
		LOGGER.info("CreateOnbrdBillService.validateRepeat.judgeCertificatePhoneEmail -> {}", rowDataWrapperList.get(0).getErrorMsgs());
		// The first stage returned on any error, so errors here come from the second stage. All of
		// them are reported with the single "valid bill exists" message.
		if (!CollectionUtils.isEmpty(rowDataWrapperList) && null != rowDataWrapperList.get(0) && 0 != rowDataWrapperList.get(0).getErrorMsgNum()) {
			String errorMsg = ResManager.loadKDString("候选人已存在有效入职单", "CreateOnbrdBillService_0", "hr-hom-business", new Object[0]);
			return Tuple.create(Boolean.FALSE, errorMsg);
		}

		return Tuple.create(Boolean.TRUE, "");
	}

	/**
	 * Checks run in the order certificate, phone, email, and each only when its value is present.
	 * The first failing check's message is returned.
	 */
	private Tuple<Boolean, String> validateHandle(DynamicObject dy) {
		String phone = dy.getString("phone");
		String email = dy.getString("peremail");
		DynamicObject certificatetype = dy.getDynamicObject("certificatetype");
		String certificatenumber = dy.getString("certificatenumber");
		IOnbrdCommonAppService instance = IOnbrdCommonAppService.getInstance();
		Optional<String> validateResult;
		// 校验证件
		if (null != certificatetype && HRStringUtils.isNotEmpty(certificatenumber)) {
			validateResult = instance.validateCertificateNum(certificatetype, certificatenumber);
			if (validateResult.isPresent()) {
				return Tuple.create(Boolean.FALSE, validateResult.get());
			}
		}
		// 校验手机号
		if (HRStringUtils.isNotEmpty(phone)) {
			validateResult = instance.validatePhone(phone);
			if (validateResult.isPresent()) {
				return Tuple.create(Boolean.FALSE, validateResult.get());
			}
		}
		// 校验邮箱
		if (HRStringUtils.isNotEmpty(email)) {
			validateResult = instance.validateEmail(email);
			if (validateResult.isPresent()) {
				return Tuple.create(Boolean.FALSE, validateResult.get());
			}
		}

		return Tuple.create(Boolean.TRUE, "");
	}

    @Override
	public Map<String, Boolean> validateVirtuallyOrg(List<Long> adminOrgIds, Date effectDate) {
		IHrmpExternalService hrmpService = IHrmpExternalService.getInstance();
        Map<String, Map<String, Object>> adminOrgMap = hrmpService.invokeAdminOrgInfoQuery(adminOrgIds, effectDate);
        Map<String, Boolean> result = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> m : adminOrgMap.entrySet()) {
            Object isVirtuallyOrg = m.getValue().get("isvirtualorg");
            // An org counts as virtual only when isvirtualorg is non-empty and its string parses
            // as true, case-insensitively. An org missing from the query result gets no entry.
            result.put(m.getKey(), !HRObjectUtils.isEmpty(isVirtuallyOrg) && Boolean.parseBoolean(isVirtuallyOrg.toString()));
        }
        return result;
    }
}
