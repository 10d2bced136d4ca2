/*
 * Reads, saves and deletes onboarding bills through repository helpers, answers status questions
 * such as whether a bill is enrolled or audited, and checks that a certificate number, phone or
 * email entered on a form is not already used. Each uniqueness check runs in two stages. First it
 * compares the value against other in-progress onboarding bills. Then it sends a scratch copy of
 * the bill base to IHomToHrpiAppService.validOnePersonWithTip. The first stage that fails shows a
 * tip on the passed form view and stops the check. The class also marks bills as waiting for
 * check-in from check-in activity status and collects cadre import errors; it keeps no mutable
 * state.
 */
package kd.hr.hom.business.domain.service.impl.onbrd;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.repository.HcfRepository;
import kd.hr.hom.business.domain.repository.OnbrdBillRepository;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.constant.OnbrdPersonFieldConstants;
import kd.hr.hom.common.entity.DataDiv;
import kd.hr.hom.common.enums.ActivityStatusEnum;
import kd.hr.hom.common.enums.BillStatusEnum;
import kd.hr.hom.common.enums.CheckinStatusEnum;
import kd.hr.hom.common.enums.OnbrdStatusEnum;
import kd.hr.hom.common.enums.SynchStatusEnum;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * description: 入职档案单据领域服务
 *
 */
public class OnbrdBillDomainService implements IOnbrdBillDomainService {

	/**
	 * Result codes returned by certInfoUniqCheck: 0 means both stages passed, 2 means an
	 * in-progress onboarding bill already holds the certificate, and 4 means the person-data check
	 * rejected it.
	 */
	private static final int CERT_VALIDATE = 0;
	private static final int CERT_VALUE_ERROR = 2;
	private static final int CERT_PERSON_VALUE_ERROR = 4;




	@Override
	public DynamicObject findOnbrdBillById(String selectProperties, Object pk) {
		return OnbrdBillRepository.findOnbrdBillById(selectProperties, pk);
	}

	@Override
	public DynamicObject[] findOnbrdBills(String selectProperties, QFilter[] filters) {
		return OnbrdBillRepository.findOnbrdBills(selectProperties, filters);
	}

	@Override
	public DynamicObject findOnbrdBill(String selectProperties, QFilter[] filters) {
		// When several bills match, the first element in the order the repository returns them is
		// used; no match gives null.
		DynamicObject[] onbrdBills = this.findOnbrdBills(selectProperties, filters);
		if (HRArrayUtils.isEmpty(onbrdBills)) {
			return null;
		}
		return onbrdBills[0];
	}

	@Override
	public Object saveOnbrdBillInfo(DynamicObject dynamicObject) {
		return OnbrdBillRepository.saveOnbrdBillInfo(dynamicObject);
	}

	@Override
	public Object[] saveOnbrdBillInfos(DynamicObject[] dynamicObjects) {
		return OnbrdBillRepository.saveOnbrdBillInfos(dynamicObjects);
	}

	@Override
	public int deleteByCandidateIds(Collection<Long> candidateIds) {
		// An empty collection returns 0 deleted rows without calling the repository.
		if (CollectionUtils.isEmpty(candidateIds)) {
			return 0;
		}
		return OnbrdBillRepository.deleteByCandidateIds(candidateIds);
	}

	@Override
	public int deleteByPkIds(Collection<Long> onbrdBillIds) {
		if (CollectionUtils.isEmpty(onbrdBillIds)) {
			return 0;
		}
		return OnbrdBillRepository.deleteByPkIds(onbrdBillIds);
	}

	@Override
	public boolean isEnrolled(Long onbrdId) {
		// Only enrollstatus is loaded; a bill that cannot be found counts as not enrolled.
		DynamicObject onbrdBillInfo = this.findOnbrdBillById("enrollstatus", onbrdId);

		if (!HRObjectUtils.isEmpty(onbrdBillInfo)) {
			String enrollStatus = onbrdBillInfo.getString("enrollstatus");
			// Both HAS_ONBRD and BREAK_UP count as enrolled, compared by the enum's toString form.
			return HRStringUtils.equals(OnbrdStatusEnum.HAS_ONBRD.toString(), enrollStatus)
					|| HRStringUtils.equals(OnbrdStatusEnum.BREAK_UP.toString(), enrollStatus);
		}

		return false;
	}



	@Override
	public boolean isCanOperate(Long onbrdId) {
		// Applies the same test as isEnrolled(Long): true only for a found bill whose status is
		// HAS_ONBRD or BREAK_UP.
		DynamicObject onbrdBillInfo = this.findOnbrdBillById("enrollstatus", onbrdId);

		if (!HRObjectUtils.isEmpty(onbrdBillInfo)) {
			String enrollStatus = onbrdBillInfo.getString("enrollstatus");
			return HRStringUtils.equals(OnbrdStatusEnum.HAS_ONBRD.toString(), enrollStatus)
					|| HRStringUtils.equals(OnbrdStatusEnum.BREAK_UP.toString(), enrollStatus);
		}

		return false;
	}



	@Override
	public boolean isEnrolled(Object[] onbrdIds) {
		// The answer is true if any one of the listed bills is enrolled.
		QFilter onbrdIdsFilter = new QFilter("id", "in", onbrdIds);
		DynamicObject[] onbrdBills = this.findOnbrdBills("enrollstatus", new QFilter[] { onbrdIdsFilter });
		Set<String> enrollStatusSet = new HashSet<>(onbrdBills.length);
		enrollStatusSet.add(OnbrdStatusEnum.HAS_ONBRD.toString());
		enrollStatusSet.add(OnbrdStatusEnum.BREAK_UP.toString());

		for (DynamicObject onbrdBill : onbrdBills) {
			enrollStatusSet.contains(onbrdBill.getString("enrollstatus"));
		}
		// findAny stops at the first bill whose status is in the set; when no bills are loaded the
		// stream is empty and the result is false.
		return Arrays.stream(onbrdBills)
				.filter(onbrdBill -> enrollStatusSet.contains(onbrdBill.getString("enrollstatus"))).findAny()
				.isPresent();
	}

	/**
	 * @Description 查出已入职的单据列表
	 */
	@Override
	public DynamicObject[] isEnrolledInfos(Object[] onbrdIds) {
		// The status test is pushed into the query as a second "in" filter ANDed with the id
		// filter, so only enrolled bills are returned, each carrying just enrollstatus.
		QFilter onbrdIdsFilter = new QFilter("id", "in", onbrdIds);
		Set<String> enrollStatusSet = new HashSet<>(2);
		enrollStatusSet.add(OnbrdStatusEnum.HAS_ONBRD.toString());
		enrollStatusSet.add(OnbrdStatusEnum.BREAK_UP.toString());
		QFilter enrollStatusFilter = new QFilter("enrollstatus", "in", enrollStatusSet);
		return this.findOnbrdBills("enrollstatus", new QFilter[] { onbrdIdsFilter.and(enrollStatusFilter) });
	}

	@Override
	public boolean generateViewForEnrollStatus(Long onbrdId, IFormView view, String... btnStrs) {
		// When the bill is enrolled, every given button is hidden; the return value tells the
		// caller whether that happened.
		boolean isEnroll = IOnbrdBillDomainService.getInstance().isEnrolled(onbrdId);
		if (isEnroll) {
			view.setVisible(Boolean.FALSE, btnStrs);
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public Map<Long, DynamicObject> queryByCandidateId(Collection<Long> candidateIds, String properties) {
		// The result is keyed by candidate id. When two bills share a candidate, the merge
		// function keeps the later one in array order, and no match gives a new empty map.
		QFilter qFilter = new QFilter("candidate", "in", candidateIds);

		DynamicObject[] onbrdBills = this.findOnbrdBills(properties, new QFilter[]{qFilter});
		if (HRArrayUtils.isEmpty(onbrdBills)) {
			return new HashMap<>();
		}

		return Stream.of(onbrdBills).collect(
				Collectors.toMap(onbrdBill -> onbrdBill.getLong("candidate.id"), onbrdBill -> onbrdBill, (oldValue, newValue) -> newValue));
	}

	/**
	 * 校验证件号是否已经被候选人占用
	 *
	 * @param certType 证件类型
	 * @param certNum  证件号码
	 * @return 校验结果信息
	 */
	@Override
	public Optional<String> validateCertNum(Long applicationId, String certType, String certNum) {
		//无证件信息无需校验
		if (HRStringUtils.isEmpty(certNum) || HRStringUtils.isEmpty(certType)) {
			return Optional.empty();
		}
		// certType must parse as a Long id, or Long.valueOf throws NumberFormatException.
		QFilter qFilters = new QFilter("credentialstype.id", "=", Long.valueOf(certType))
				.and(new QFilter("number", "=", certNum));
		// Finds candidate certificate records with exactly this type and number; if there are
		// none, no candidate holds the number.
		DynamicObject[] attachData = HcfRepository.queryHcfAttachedData("hcf_cancre",
				"candidate,credentialstype,number", new QFilter[]{qFilters});
		if (HRArrayUtils.isEmpty(attachData)) {
			//证件号码未被候选人占用
			return Optional.empty();
		}
		//校验证件号码是否被正在入职的人占用
		List<String> enrollStatusSet = Arrays.asList(OnbrdStatusEnum.WAIT_ONBRD.getValue(),
				OnbrdStatusEnum.HAS_ONBRD.getValue(),
				OnbrdStatusEnum.WAIT_START.getValue());
		// Only in-progress bills count: enrollstatus is WAIT_ONBRD, HAS_ONBRD or WAIT_START and
		// synchstatus is not SYNCH_SUCCESS.
		QFilter filter=new QFilter("enrollstatus",
				"in",
				enrollStatusSet).and("synchstatus","!=",SynchStatusEnum.SYNCH_SUCCESS.getValue());
		DynamicObject[] dynamicObjects = HomCommonRepository.queryDynamicObjects("hom_onbrdbilltpl",
				"phone,candidate",filter);
		// The bill whose id equals applicationId is dropped so the edited bill cannot conflict
		// with itself; applicationId must be non-null, because equals is called on it.
		Set<Long> candidateIdList = Arrays.stream(dynamicObjects)
				.filter(dynamicObject -> !applicationId.equals(dynamicObject.getLong("id")))
				.map(dynamicObject -> dynamicObject.getLong("candidate.id"))
				.collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(candidateIdList)) {
			//无人占用此证件号码
			return Optional.empty();
		}
		//获取占用该证件号码的候选人编号
		String certificateOfCandidateNumber = Arrays.stream(attachData)
				.filter(dynamicObject -> candidateIdList.contains(dynamicObject.getLong("candidate.id")))
				.map(dynamicObject -> dynamicObject.getString("candidate.number"))
				.collect(Collectors.joining(" "));
		// The candidate numbers holding the certificate that also have an in-progress bill are
		// joined with spaces, for example two matches give "C001 C002"; a blank string means there
		// is no overlap and the check passes.
		if (StringUtils.isBlank(certificateOfCandidateNumber)) {
			return Optional.empty();
		}
		// The localized template's %s is filled with the joined candidate numbers.
		return Optional.of(String.format(ResManager.loadKDString("您填写的数据与候选人编号为%s的“证件号码”存在重复，请仔细核对",
				"OnbrdBillDomainService_3",
				"hr-hom-business",
				new Object[0]), certificateOfCandidateNumber));
	}

	/**
	 * description: 设置待报到(无签到节点)状态
	 *
	 * @param dynamicObjects
	 * @return void
	 */
	@Override
	public void setWaitCheckin(DynamicObject[] dynamicObjects) {
		// Check-in statuses are fetched once for the whole array; only bills present in the map
		// get checkinstatus written, and the others keep their value.
		Map<Long, String> checkinMap = getCheckinMap(dynamicObjects);
		for(DynamicObject dynamicObject : dynamicObjects){
			long onbrdId = dynamicObject.getLong("id");
			if(checkinMap.get(onbrdId)!=null){
				dynamicObject.set("checkinstatus",checkinMap.get(onbrdId));
			}
		}
	}

	@Override
	public int certInfoUniqCheck(String fieldcerttype,String fieldcertvalue, Long onboardId, IFormView view) {
		// Stage one: a conflict with an in-progress bill shows the tip and returns 2 without
		// running the person check.
		Optional<String> certNumInfo = validateCertNum(onboardId,fieldcerttype, fieldcertvalue);
		if(certNumInfo.isPresent()){
			view.showTipNotification(certNumInfo.get());
			return CERT_VALUE_ERROR;
		}

		// Stage two runs only when both the type and the value are non-blank.
		if(StringUtils.isNotBlank(fieldcerttype)&&StringUtils.isNotBlank(fieldcertvalue)){
			// A scratch object of type hom_onbrdbillbase receives the stored fields of the bill
			// when it exists; the entered certificate number then overrides the stored one, so the
			// person check sees the new value.
			DynamicObject dy = new DynamicObject(MetadataServiceHelper.getDataEntityType("hom_onbrdbillbase"));
			DynamicObject onbrdBillInfo = HomCommonRepository.queryDynamicObjectByPk("hom_onbrdbillbase",
					"certificatenumber,certificatetype,peremail,phone,name,viewtype,employeeno,candidatenumber",onboardId);
			if(!HRObjectUtils.isEmpty(onbrdBillInfo)){
				HRDynamicObjectUtils.copy(onbrdBillInfo,dy);
			}
			dy.set("certificatenumber",fieldcertvalue);
			// The certificate type comes from the form model property "field" plus CERT_TYPE as a
			// DynamicObject, not from the fieldcerttype string.
			DynamicObject fieldcerttypes = (DynamicObject)view.getModel().getValue("field" +InfoGroupFieldConstants.CERT_TYPE);
			dy.set("certificatetype",fieldcerttypes);
			// validOnePersonWithTip checks the scratch object against person data on the
			// certificatenumber key; a present message means a conflict.
			Optional<String> personRes = IHomToHrpiAppService.getInstance()
					.validOnePersonWithTip(dy,"certificatenumber");
			if(personRes.isPresent()){
				view.showTipNotification(personRes.get());
				return CERT_PERSON_VALUE_ERROR;
			}
		}

		return CERT_VALIDATE;
	}

	@Override
	public boolean phoneAndEmailUniqCheck(InfoGroupEntity currentInfoGroup, long onboardId, IFormView view) {
		// params holds phone and/or peremail only for fields that are in the current info group
		// and have a non-blank value on the form.
		Map<String, Object> params = getParamsMap(currentInfoGroup, view);

		// Stage one checks against in-progress bills; showTipUniq returning true means a tip was
		// shown and the check failed.
		Map<String, String> resultMap = validatePhoneAndEmailHomUniq(currentInfoGroup,params,onboardId);

		if(showTipUniq(resultMap, view)){
			return true;
		}
		DynamicObject dy = new DynamicObject(MetadataServiceHelper.getDataEntityType("hom_onbrdbillbase"));
		DynamicObject onbrdBillInfo = HomCommonRepository.queryDynamicObjectByPk("hom_onbrdbillbase",
				"certificatenumber,certificatetype,peremail,phone,name,viewtype,employeeno,candidatenumber",onboardId);
		if(!HRObjectUtils.isEmpty(onbrdBillInfo)){
			HRDynamicObjectUtils.copy(onbrdBillInfo,dy);
		}
		// Stored phone and email are replaced by the entered values only when something was
		// entered.
		if(StringUtils.isNotBlank(params.get("phone"))){
			dy.set("phone",params.get("phone"));
		}
		if(StringUtils.isNotBlank(params.get("peremail"))){
			dy.set("peremail",params.get("peremail"));
		}
		// The person check uses a single key: phone if entered, else peremail. With both entered,
		// only phone is sent; with neither, the key is empty and the person check is skipped.
		String key = getKey(params);
		if(StringUtils.isNotBlank(key)) {
			Optional<String> phoneRes = IHomToHrpiAppService.getInstance()
					.validOnePersonWithTip(dy, key);
			if (phoneRes.isPresent()) {
				view.showTipNotification(phoneRes.get());
				return true;
			}
		}
		return false;
	}

	/**
	 * 校验入职档案的单据状态是否为已审核
	 */
	@Override
	public boolean isAuditPass(DynamicObject bill) {
		// A bill passes only when its billstatus string equals the AUDIT_PASS code.
		return BillStatusEnum.AUDIT_PASS.getCode().equals(bill.getString("billstatus"));
	}

	@Override
	public boolean isSaveStatus(DynamicObject bill) {
		return BillStatusEnum.SAVE.getCode().equals( bill.getString("billstatus"));
	}

	private Map<String, Object> getParamsMap(InfoGroupEntity currentInfoGroup, IFormView view){
		Map<String, Object> params = Maps.newHashMapWithExpectedSize(4);

		// The phone is read only when the info group contains the CONTACT_PHONE field; the form
		// property name is "field" followed by the field id.
		if (currentInfoGroup.getInfoGroupFieldList().stream()
				.anyMatch(infoGroupField -> InfoGroupFieldConstants.CONTACT_PHONE.equals( infoGroupField.getFieldId()))) {
			String phoneValue = view.getModel().getDataEntity().getString("field" +InfoGroupFieldConstants.CONTACT_PHONE);
			if (StringUtils.isNotBlank(phoneValue)) {
				params.put("phone", phoneValue);
			}
		}

		if (currentInfoGroup.getInfoGroupFieldList().stream()
				.anyMatch(infoGroupField -> InfoGroupFieldConstants.CONTACT_PEREMAIL.equals(infoGroupField.getFieldId()))) {
			String emailValue = view.getModel().getDataEntity().getString("field" +InfoGroupFieldConstants.CONTACT_PEREMAIL);
			if (StringUtils.isNotBlank(emailValue)) {
				params.put("peremail", emailValue);
			}
		}
		return params;
	}

	/**
	 * Phone takes priority over peremail; an empty string means neither was entered.
	 */
	private String getKey(Map<String, Object> params) {
		if(params.containsKey("phone")){
			return "phone";
		}
		if(params.containsKey("peremail")){
			return "peremail";
		}
		return "";
	}



	private String validPhone(List<DynamicObject> onBrdBillList, String phone,String phoneName) {
		// A blank phone is returned as is, meaning no message, so the caller treats it as passed.
		if(StringUtils.isBlank(phone)){
			return phone;
		}
		// The format check runs first, and its message takes precedence over the duplicate search.
		Optional<String> validPhone = IOnbrdCommonAppService.getInstance().validatePhone(phone,phoneName);
		String phoneUniqInfo;
		if (validPhone.isPresent()) {//手机号合法性校验
			phoneUniqInfo=validPhone.get();
		} else {
			// Collects the candidate numbers of in-progress bills whose phone equals the entered
			// value exactly, joined with spaces; an empty result is returned unchanged as "no
			// conflict".
			String phoneOfCandidateNumber = onBrdBillList.stream()
					.filter(dynamicObject -> StringUtils.isNotBlank(phone)
							&& (dynamicObject.getString("phone").equals(phone)))
					.map(dynamicObject -> dynamicObject.getString("candidatenumber"))
					.collect(Collectors.joining(" "));
			phoneUniqInfo=StringUtils.isBlank(phoneOfCandidateNumber)?phoneOfCandidateNumber
					:String.format(ResManager.loadKDString("您填写的数据与候选人编号为%s的“联系电话”存在重复，请仔细核对",
					"OnbrdBillDomainService_1",
					"hr-hom-business",
					new Object[0]), phoneOfCandidateNumber);
		}
		return phoneUniqInfo;
	}
	/**
	 * Mirrors validPhone for peremail: a blank value passes, a format message wins, and otherwise
	 * equal emails on in-progress bills produce the duplicate message.
	 */
	private String validEmail(List<DynamicObject> onBrdBillList, String email, String emailName) {
		if(StringUtils.isBlank(email)){
			return email;
		}
		Optional<String> validEmail = IOnbrdCommonAppService.getInstance().validateEmail(email,emailName);

		String emailUniqInfo;
		if (validEmail.isPresent()) {
			// 个人邮箱合法性校验
			emailUniqInfo=validEmail.get();
		} else {
			String emailOfCandidateNumber = onBrdBillList.stream()
					.filter(dynamicObject -> StringUtils.isNotBlank(email)
							&& (dynamicObject.getString("peremail").equals(email)))
					.map(dynamicObject -> dynamicObject.getString("candidatenumber"))
					.collect(Collectors.joining(" "));
			emailUniqInfo=StringUtils.isBlank(emailOfCandidateNumber)?emailOfCandidateNumber
					:String.format(ResManager.loadKDString("您填写的数据与候选人编号为%s的“邮箱”存在重复，请仔细核对",
					"OnbrdBillDomainService_0",
					"hr-hom-business",
					new Object[0]), emailOfCandidateNumber);
		}
		return emailUniqInfo;
	}

	/**
	 * Loads in-progress bills under the same status and sync rules as validateCertNum, with the
	 * contact and certificate fields needed for comparison.
	 */
	private List<DynamicObject>  getFilterBrdBillList(Long applicationId) {
		List<String> enrollStatusSet = Arrays.asList(OnbrdStatusEnum.WAIT_ONBRD.getValue(),
				OnbrdStatusEnum.HAS_ONBRD.getValue(),
				OnbrdStatusEnum.WAIT_START.getValue());
		QFilter filter=new QFilter("enrollstatus",
				"in",
				enrollStatusSet).and("synchstatus","!=",SynchStatusEnum.SYNCH_SUCCESS.getValue());
		// An applicationId of 0 keeps every bill; any other id excludes that bill so the edited
		// bill does not match itself.
		DynamicObject[] dynamicObjects = HomCommonRepository.queryDynamicObjects("hom_onbrdbilltpl",
				"phone,peremail,certificatetype,certificatenumber,employeeno,candidatenumber",filter);
		//查询入职中的档案
		return  Arrays.stream(dynamicObjects)
				.filter(dynamicObject -> applicationId==0 || !applicationId.equals(dynamicObject.getLong("id")))
				.collect(Collectors.toList());
	}

	private Map<String,String> validatePhoneAndEmailHomUniq(InfoGroupEntity currentInfoGroup,
																   Map<String,Object> params,
																   Long applicationId){
		// The result has keys peremail and phone, and a blank value means that field passed; empty
		// params returns an empty map without running a query.
		Map<String, String> validateHomUniqMap = Maps.newHashMapWithExpectedSize(4);
		if(CollectionUtils.isEmpty(params)){
			return validateHomUniqMap;
		}
		List<DynamicObject>  onBrdBillList = getFilterBrdBillList(applicationId);
		// The display names of the phone and email fields are looked up in the info group and
		// passed to the format validators.
		String phoneName = ServiceFactory.getService(ICollectService.class).findInfoGroupFieldById(
				currentInfoGroup.getInfoGroupFieldList(), InfoGroupFieldConstants.CONTACT_PHONE).getFieldName();
		String emailName = ServiceFactory.getService(ICollectService.class).findInfoGroupFieldById(
				currentInfoGroup.getInfoGroupFieldList(), InfoGroupFieldConstants.CONTACT_PEREMAIL).getFieldName();

		// A missing entry defaults to "", so its validator returns early with a blank result.
		String email = (String) params.getOrDefault("peremail", "");
		String emailUniqInfo = validEmail(onBrdBillList,email,emailName);
		validateHomUniqMap.put("peremail", emailUniqInfo);


		String phone = (String) params.getOrDefault("phone", "");
		String phoneUniqInfo = validPhone(onBrdBillList,phone,phoneName);
		validateHomUniqMap.put("phone", phoneUniqInfo);
		return validateHomUniqMap;
	}

	private boolean showTipUniq(Map<String, String> resultMap, IFormView view) {
		// The email message is checked before the phone message, so at most one tip is shown, with
		// email first.
		if (CollectionUtils.isEmpty(resultMap)) {
			return false;
		}
		String email = resultMap.get("peremail");
		if (StringUtils.isNotBlank(email)) {
			view.showTipNotification(email);
			return true;
		}
		String phone = resultMap.get("phone");
		if (StringUtils.isNotBlank(phone)
		) {
			view.showTipNotification(phone);
			return true;
		}
		return false;
	}

	/**
	 * description: 待报到(无签到节点)状态判断
	 *
	 * @param dynamicObjects
	 * @return Map<Long,String>
	 */
	private Map<Long, String> getCheckinMap(DynamicObject[] dynamicObjects){
		// Gathers the bill ids and queries hom_activeinfobody rows for the check-in activity on
		// those bills.
		Set<Long> onbrdIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
		QFilter activity = new QFilter("activity", "=", OnbrdPersonFieldConstants.ACTIVITY_CHECKIN_ID);
		QFilter onbrd = new QFilter("onbrdid", "in", onbrdIds);
		DynamicObject[] activityObjs = HomCommonRepository.queryDynamicObjects("hom_activeinfobody", "activityins.taskstatus,onbrdid.id", activity.and(onbrd));
		Map<Long,String> waitCheckinMap = Maps.newHashMapWithExpectedSize(activityObjs.length);
		for(DynamicObject activityObj : activityObjs){
			String taskstatus = activityObj.getString("activityins.taskstatus");
			long onbrdId = activityObj.getLong("onbrdid.id");
			// A bill is waiting for check-in when its check-in task is PROCESSING or TERMINATED;
			// other statuses leave it out of the map, and repeated rows for a bill write the same
			// value.
			if(ActivityStatusEnum.PROCESSING.getValue().equals(taskstatus)||ActivityStatusEnum.TERMINATED.getValue().equals(taskstatus)){
				waitCheckinMap.put(onbrdId,CheckinStatusEnum.WAIT_CHECKIN.getValue());
			}
		}
		return waitCheckinMap;
	}

	@Override
	public int getCount(QFilter[] qFilter) {
		return OnbrdBillRepository.getCount(qFilter);
	}

	@Override
	public DataDiv<Object> validateImportCadreInfo(boolean isCadre, JSONObject cadreType, String appDispatchNum) {
		// The DataDiv carries no data, only error messages. Each rule appends its message
		// independently, so a non-cadre with both a cadre type and a dispatch number collects two
		// messages, and a cadre without a cadre type collects one.
		DataDiv<Object> dataDiv = new DataDiv<>(null);
		if (!isCadre && !HRObjectUtils.isEmpty(cadreType)) {
			dataDiv.getErrMsgs().add(ResManager.loadKDString("员工为干部时，才允许填写干部类别;",
					"OnbrdImportInitServiceImpl_29",
					"hr-hom-business",
					new Object[0]));
		}
		if (!isCadre && !HRStringUtils.isBlank(appDispatchNum)) {
			dataDiv.getErrMsgs().add(ResManager.loadKDString("员工为干部时，才允许填写任职发文文号;",
					"OnbrdImportInitServiceImpl_30",
					"hr-hom-business",
					new Object[0]));
		}
		if (isCadre && HRObjectUtils.isEmpty(cadreType)) {
			dataDiv.getErrMsgs().add(ResManager.loadKDString("员工为干部时，干部类别必填;",
					"OnbrdImportInitServiceImpl_31",
					"hr-hom-business",
					new Object[0]));
		}
		return dataDiv;
	}

}
