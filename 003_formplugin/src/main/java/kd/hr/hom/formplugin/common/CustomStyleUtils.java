/*
 * Validates onboarding information-group data before submission and builds the error messages
 * shown to the user. The desktop path, checkFieldList with a view, reads values from the form
 * model: "field"+id for single-row groups and the "entryap"+group-number entry for multi-row
 * groups. The mobile path, checkFieldListMob, reads saved bill and candidate records by each
 * field's page key. Both paths count required non-attachment fields against filled ones, make a
 * group not marked must-input fully required once any of its fields has a value, and then check
 * required attachments by group number. Per-row hidden-field lists for the S003, S004 and S007
 * groups keep hidden fields out of these checks, and the failing group names are joined with "、"
 * into one localized message, where an empty string means everything passed.
 */
package kd.hr.hom.formplugin.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.impl.page.EduPageServiceImpl;
import kd.hr.hom.business.application.page.IEduPageService;
import kd.hr.hom.business.domain.repository.OnbrdBillRepository;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.repository.common.HomConfigRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;
import kd.hr.hom.business.domain.service.collect.ICollectFieldVerifyService;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.common.constant.HcfCandidateConstants;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.enums.InfoGroupEnum;
import kd.hr.hom.common.enums.InfoGroupFieldTypeEnum;
import kd.sdk.hr.hom.common.InfoGroupEntity;
import kd.sdk.hr.hom.common.InfoGroupEntity.InfoGroupField;

public class CustomStyleUtils {

	private static final Log LOGGER = LogFactory.getLog(CustomStyleUtils.class);

	/**
	 * Page-key markers matched with contains, not startsWith. A key holding "hom_" is read from
	 * the onboarding bill and one holding "hcf_" from candidate data; a key holding both is
	 * handled under both rules.
	 */
	private static final String ENTITY_NUMBER_HOM = "hom_";
	private static final String ENTITY_NUMBER_HCF = "hcf_";

	/**
	 * Wraps inline CSS in a small JSON object and Base64-encodes it. For example, "a{color:red}"
	 * becomes the Base64 of a JSON text with type "0" and that CSS as content.
	 */
	public static String getStyleToBase64(String customCss) {
		JSONObject customStyleMap = new JSONObject();
		// 0--内部css 1--css文件
		customStyleMap.put("type", "0");
		customStyleMap.put("content", customCss);

		// getBytes uses the platform default charset, so any non-ASCII CSS is encoded according to
		// the running JVM's setting.
		return Base64.getEncoder().encodeToString(customStyleMap.toJSONString().getBytes());
	}

	/**
	 * Shows an OK/Cancel confirm warning that submitting nothing clears the record. The answer
	 * comes back through listener, and customParam is passed along with it so the callback can
	 * tell this prompt apart from others.
	 */
	public static void nothingInputConfirm(IFormView view, String title, ConfirmCallBackListener listener,
                                           String customParam) {
		String confirm = ResManager.loadKDString("您没有填写任何信息，系统会清空这条数据，是否继续？", "CustomStyleUtils_0", "hr-hom-formplugin", new Object[0]);

		// Custom captions are keyed by MessageBoxResult value, giving the Cancel and Yes results
		// localized labels.
		HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
				ResManager.loadKDString("取消", "InfoGroupDynViewMobilePlugin_7", "hr-hom-formplugin", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(),
				ResManager.loadKDString("确认", "InfoGroupDynViewMobilePlugin_8", "hr-hom-formplugin", new Object[0]));
		view.showConfirm(title, confirm, MessageBoxOptions.OKCancel, ConfirmTypes.Default, listener, btnNameMaps,
				customParam);
	}

	// 采集必录校验

	public static List<InfoGroupField> checkFieldList(List<String> visibleFiledList,
													  List<InfoGroupField> infoGroupFields, IFormView view, AtomicBoolean allEmpty) {
		// Returns the fields that fail the must-input check, in input order. Any field whose
		// "field"+id key appears in visibleFiledList is skipped entirely.
		List<InfoGroupField> fieldStatusVerifyList = new ArrayList<>();
		ICollectFieldVerifyService collectService = ServiceFactory.getService(ICollectFieldVerifyService.class);
		infoGroupFields.forEach(field -> {
			// 字段是否可见
			if (visibleFiledList.contains("field" + field.getFieldId())) {
				return;
			}
			// allEmpty is only ever cleared here and never set to true, so the caller must set it
			// beforehand. After the loop it is still true only if every checked field was empty.
			if (!collectService.fieldIsEmpty(field, view)) {
				allEmpty.set(false);
			}
			if (collectService.fieldVerifyMustInput(field, view)) {
				fieldStatusVerifyList.add(field);
			}
		});
		return fieldStatusVerifyList;
	}

	/**
	 * 自定义字段校验
	 *
	 * @param visibleFiledList 隐藏字段列表
	 * @param infoGroupFields 自定义字段
	 * @return 自定义字段校验失败列表
	 */
	@Deprecated
	public static List<String> checkFieldDescList(List<String> visibleFiledList,
												  List<InfoGroupField> infoGroupFields, IFormView view, AtomicBoolean allEmpty) {
		// Collects "name:message" strings from the format check. A field's message is kept only
		// when fieldVerifyMustInput returns false for that field.
		List<String> fieldStatusVerifyDescList = new ArrayList<>();
		ICollectFieldVerifyService collectService = ServiceFactory.getService(ICollectFieldVerifyService.class);
		infoGroupFields.forEach(field -> {
			// 字段是否可见
			if (visibleFiledList.contains("field" + field.getFieldId())) {
				return;
			}
			if (!collectService.fieldIsEmpty(field, view)) {
				allEmpty.set(false);
			}
			String fieldVerify = collectService.fieldVerify(field, view, infoGroupFields);
			if (!collectService.fieldVerifyMustInput(field, view) && HRStringUtils.isNotEmpty(fieldVerify)) {
				fieldStatusVerifyDescList.add(field.getFieldName() + ":" + fieldVerify);
			}
		});
		return fieldStatusVerifyDescList;
	}

	/*
	 * 拼装未按照要求完成之类的提示信息
	 *
	 * @param fieldStatusVerifyList 字段校验列表
	 * @return StringBuilder
	 */
	public static StringBuilder getErrorMessage(List<InfoGroupField> fieldStatusVerifyList, IFormView view) {
		// 响应错误信息
		StringBuilder stringBuilder = new StringBuilder();
		// Fills the localized template with the failing field names joined by "、". For example,
		// names A and B give "A、B"; an empty list still yields the prefix with nothing after it.
		stringBuilder.append(String.format(
				ResManager.loadKDString("有内容未按要求填写：%s", "AbstractCollectDynViewPlugin_0", "hr-hom-formplugin", new Object[0]),
				fieldStatusVerifyList.stream().map(InfoGroupField::getFieldName).collect(Collectors.joining("、"))));
		return stringBuilder;
	}

	/**
	 * Joins the items with errorSeparator in iteration order. An empty collection gives an empty
	 * string, which every caller here treats as no error.
	 */
	public static String getFormatStr(Collection<String> coll, String errorItemFormat, String errorSeparator) {
		return coll.stream().collect(Collectors.joining(errorSeparator));

	}

	/**
	 * 信息组必录校验
	 *
	 * @param mustInputMap 选择信息组到本环节采集， 是否必填
	 * @param collectId    采集活动ID
	 * @return String 返回信息组未填写的错误信息
	 */
	@Deprecated
	public static String getGroupInputErrorInfo(Map<String, String> mustInputMap, Long collectId) {

		// Loads the collect-activity status record, whose infogroupentry rows give each
		// information group's id and status.
		DynamicObject collectGroupDyn = HomCommonRepository.queryDynamicObject(
				"hom_collectgroupstatus",
				"infogroupentry.infogroupstatus,infogroupentry.infogroup",
				new QFilter[]{ new QFilter("collectactivity", "=", collectId) });

		// Keeps groups with status "0" and turns each into a "mustinput"+groupId key. Only keys
		// present in mustInputMap are kept, and their values become the listed names. For example,
		// group 100 in status "0" with {"mustinput100":"Education"} yields ["Education"].
		List<String> errorFieldNameList = collectGroupDyn.getDynamicObjectCollection("infogroupentry")
				.stream().filter(dy -> HRStringUtils.equals("0", dy.getString("infogroupstatus")))
				.map(dy -> "mustinput" + dy.getLong("infogroup.id")).filter(mustInputMap::containsKey)
				.map(mustInputMap::get).collect(Collectors.toList());

		String errorItemFormat = "";
		String errorSeparator = "、";
		String errorGroup = getFormatStr(errorFieldNameList, errorItemFormat, errorSeparator);
		// An empty join means no group failed. Locale.ROOT keeps the formatting independent of the
		// server locale.
		if (HRStringUtils.isNotEmpty(errorGroup)) {
			String errorPrefix = ResManager.loadKDString("请填写必填信息组：%s", "CollectActivityPlugin_1", "hr-hom-formplugin", new Object[0]);
			return String.format(Locale.ROOT, errorPrefix, errorGroup);
		}

		return "";
	}

	/**
	 * 根据信息组的字段情况，拼装是否必录提示信息
	 *
	 * @param infoGroupEntityList 字段采集，录入，必录设置
	 * @param onboardBill 入职申请单
	 * @return String
	 */
	@Deprecated
	public static String getGroupInputCheckInfo(List<InfoGroupEntity> infoGroupEntityList,
												DynamicObject onboardBill) {

		List<String> groupNameList = new ArrayList<>();
		// Checks only groups marked must-input that have at least one field. The first field's
		// page key decides where the group's data is looked up.
		infoGroupEntityList.stream().filter(InfoGroupEntity::getMustInput)
				.filter(infoGroupEntity -> HRCollUtil.isNotEmpty(infoGroupEntity.getInfoGroupFieldList()))
				.forEach(infoGroupEntity -> {
					String infoGroupName = infoGroupEntity.getInfoGroupName();
					String pageKey = infoGroupEntity.getInfoGroupFieldList().get(0).getPageKey();
					// Reloads the bill by the given bill's primary key; the group fails only when
					// no bill is found.
					if (pageKey.contains(ENTITY_NUMBER_HOM)) {
						DynamicObject onboard = OnbrdBillRepository.findOnbrdBillById(null,
								onboardBill.getPkValue());
						if (onboard == null) {
							groupNameList.add(infoGroupName);
						}
					}
					// A candidate-side group fails when the candidate has no rows for that page
					// key (multi-row groups) or an empty single row (single-row groups).
					if (pageKey.contains(ENTITY_NUMBER_HCF)) {
						long candidateId = onboardBill.getLong("candidate_id");
						if (infoGroupEntity.isMultipleEntity()) {
							DynamicObjectCollection hisMultiRowEntity = IHomToHcfAppService.getInstance()
									.getHisMultiRowEntity(candidateId, pageKey);
							if (hisMultiRowEntity == null || hisMultiRowEntity.isEmpty()) {
								groupNameList.add(infoGroupName);
							}
						} else {
							DynamicObject singleRowEntity = IHomToHcfAppService.getInstance()
									.getSingleRowEntity(candidateId, pageKey);
							if (HRObjectUtils.isEmpty(singleRowEntity)) {
								groupNameList.add(infoGroupName);
							}
						}
					}
				});
		String errorItemFormat = "";
		String errorSeparator = "、";
		String errorGroup = getFormatStr(groupNameList, errorItemFormat, errorSeparator);
		if (HRStringUtils.isNotEmpty(errorGroup)) {
			String errorPrefix = ResManager.loadKDString("以下信息组内存在必填信息为空，请补充：%s", "CollectActivityPlugin_1", "hr-hom-formplugin",
					new Object[0]);
			return String.format(Locale.ROOT, errorPrefix, errorGroup);
		}
		return "";
	}

	/**
	 * 必录校验，收集未填项
	 *
	 * @param infoGroupEntityList 字段采集，录入，必录设置
	 * @param view 表单视图
	 * @param onboard 入职申请单
	 *
	 * @return 返回信息组未填写的错误信息
	 */
	public static String checkFieldList(List<InfoGroupEntity> infoGroupEntityList,
										IFormView view, DynamicObject onboard) {
		// Routes each group by isMultipleEntity and collects every non-empty group name returned.
		// The result is a localized message listing those names, or an empty string when all
		// groups pass.
		List<String> groupNameList = new ArrayList<>();
		for (InfoGroupEntity infoGroupEntity : infoGroupEntityList) {
			String errorGroupName;
			if (infoGroupEntity.isMultipleEntity()) {
				errorGroupName = getErrorGroupNameMultiple(infoGroupEntity,view,onboard);
			} else {
				errorGroupName = getErrorGroupNameSingle(infoGroupEntity, view, onboard);
			}
			if(HRStringUtils.isNotEmpty(errorGroupName)) {
				groupNameList.add(errorGroupName);
			}
		}
		String errorItemFormat = "";
		String errorSeparator = "、";
		String errorGroup = getFormatStr(groupNameList, errorItemFormat, errorSeparator);
		if (HRStringUtils.isNotEmpty(errorGroup)) {
			String errorPrefix = ResManager.loadKDString("以下信息组内存在必填信息为空，请补充：%s", "CollectActivityPlugin_1", "hr-hom-formplugin",
					new Object[0]);
			return String.format(Locale.ROOT, errorPrefix, errorGroup);
		}
		return "";
	}

	/**
	 * Checks a single-row group against the form model, where each field is stored under
	 * "field"+fieldId. Returns the group name on failure and an empty string on success.
	 */
	private static String getErrorGroupNameSingle(InfoGroupEntity infoGroupEntity,
												  IFormView view, DynamicObject onboard) {
		int size = infoGroupEntity.getInfoGroupFieldList().size();
		List<String> mustInputList = new ArrayList<>(size);
		List<String> notEmptyList = new ArrayList<>(size);
		// 是否存在记录
		boolean existRecord = false;
		List<InfoGroupField> mustAttachList = new ArrayList<>();
		//遍历所有信息组字段
		for (InfoGroupField infoGroupField : infoGroupEntity.getInfoGroupFieldList()) {
			// existRecord is set by any field with a value, required or not. Filling an optional
			// field can therefore make the group's required fields mandatory.
			DynamicObject dataEntity = view.getModel().getDataEntity();
			Object obj = null;
			if (dataEntity.containsProperty("field" + infoGroupField.getFieldId())) {
				obj = dataEntity.get("field" + infoGroupField.getFieldId());
				// 存在记录
				if (!existRecord && !HRObjectUtils.isEmpty(obj)) {
					existRecord = true;
				}
			}
			if(!infoGroupField.isFieldMustInput()){
				continue;
			}
			// Attachment-type fields are not read from the model. They are collected and checked
			// later against stored attachments.
			if (InfoGroupFieldTypeEnum.ATTACH.getFieldType().equals(String.valueOf(infoGroupField.getFieldType()))) {
				mustAttachList.add(infoGroupField);
			} else {
				// mustInput:字段必填 fieldTitle:字段名称
				mustInputList.add(infoGroupField.getFieldName());
				// 对应信息组字段在单据体中fieldId：对应的字段名称 没有为空则记录下
				if (!HRObjectUtils.isEmpty(obj)) {
					notEmptyList.add(infoGroupField.getFieldName());
				}
			}
		}
		// 信息组存在必填项为空
		if(infoGroupEntity.getMustInput()){
			// Compares counts rather than names. For example, three required non-attachment fields
			// with two filled gives 3 != 2, so the group fails. A group not marked must-input
			// fails this way only when existRecord is true, so a fully blank optional group
			// passes.
			if(mustInputList.size() != notEmptyList.size()){
				LOGGER.info(" mustinput checksingle fail,{},{},{}",infoGroupEntity.getInfoGroupName(),mustInputList,notEmptyList);
				// 记录对应信息组
				return infoGroupEntity.getInfoGroupName();
			}
		}else{
			// 如果存在任一字段不为空，则全部字段必填
			if (existRecord && mustInputList.size() != notEmptyList.size()) {
				LOGGER.info(" not mustinput checksingle fail,{},{},{}",infoGroupEntity.getInfoGroupName(),mustInputList,notEmptyList);
				return infoGroupEntity.getInfoGroupName();
			}
		}

		// Reached only when the value checks pass; the attachment check then decides the final
		// result.
		return getAttachmentResult(existRecord, infoGroupEntity, onboard, mustAttachList);
	}

	/**
	 * 获取附件校验结果
	 *
	 * @param existRecord 是否存在记录
	 * @param infoGroupEntity 信息组实体
	 * @param onboard 入职申请单
	 * @param mustAttachList 必录附件列表
	 * @return 返回校验结果
	 */
	private static String getAttachmentResult(boolean existRecord, InfoGroupEntity infoGroupEntity,
											  DynamicObject onboard, List<InfoGroupField> mustAttachList) {

		//校验数据库中是否存在
		boolean success=checkAttachment(infoGroupEntity,onboard,mustAttachList);
		// checkAttachment returns true when there is nothing to check, so a false result means a
		// required attachment is missing. A must-input group then fails, while an optional group
		// fails only if it already holds some value.
		if(!success){
			if(infoGroupEntity.getMustInput()){
				// 记录对应信息组
				return infoGroupEntity.getInfoGroupName();
			}else{
				// 如果存在任一字段不为空，则整个组必填
				return existRecord ? infoGroupEntity.getInfoGroupName() : "";
			}
		}

		return "";
	}

	/**
	 * Multi-row desktop check over the entry "entryap"+lower-cased group number; for example,
	 * group S004 reads entry "entryaps004". A must-input group with no rows fails at once.
	 */
	private static String getErrorGroupNameMultiple(InfoGroupEntity infoGroupEntity,
													IFormView view,DynamicObject onboard){
		//判断信息组是否必填，如果必填则至少存在一条数据
		DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
		if (infoGroupEntity.isMultipleEntity()) {
			dynamicObjectCollection = view.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryap" + infoGroupEntity.getInfoGroupNumber().toLowerCase());
			if(infoGroupEntity.getMustInput()){
				if(dynamicObjectCollection == null || dynamicObjectCollection.size() <1){
					return infoGroupEntity.getInfoGroupName();
				}
			}
		}
		// 存在记录
		boolean existRecord = false;
		List<InfoGroupField> mustAttachList = new ArrayList<>();
		int size = infoGroupEntity.getInfoGroupFieldList().size();
		List<String> mustInputList = new ArrayList<>(size);
		List<String> notEmptyList = new ArrayList<>(size);
		// The lists accumulate across all rows. With two rows of three required fields,
		// mustInputList has six entries, and one blank cell in any row makes the counts differ.
		for (DynamicObject dy : dynamicObjectCollection) {
			// 找到当前行被隐藏的字段
			List<String> invisibleFieldList = invisibleField(infoGroupEntity.getInfoGroupNumber(), view, dy);
			for (InfoGroupField infoGroupField : infoGroupEntity.getInfoGroupFieldList()) {
				// 被隐藏的字段，直接跳过，不进行校验
				final long count = invisibleFieldList.stream().filter(
						invisibleField -> invisibleField.contains(String.valueOf(infoGroupField.getFieldId())))
						.count();
				// A field counts as hidden when any hidden key contains its id as a substring.
				// Hidden fields neither set existRecord nor count as required.
				if (count > 0) {
					continue;
				}
				Object obj = null;
				if (dy.containsProperty("entryfield" + infoGroupField.getFieldId())) {
					obj = dy.get("entryfield" + infoGroupField.getFieldId());
					if (!existRecord && !HRObjectUtils.isEmpty(obj)) {
						existRecord = true;
					}
				}
				if (!infoGroupField.isFieldMustInput()) {
					continue;
				}
				if (InfoGroupFieldTypeEnum.ATTACH.getFieldType().equals(String.valueOf(infoGroupField.getFieldType()))) {
					mustAttachList.add(infoGroupField);
				} else {
					// mustInput:字段必填 fieldTitle:字段名称
					mustInputList.add(infoGroupField.getFieldName());
					// 对应信息组字段在单据体中fieldId：对应的字段名称 没有为空则记录下
					if(infoGroupField.getFieldId().equals(InfoGroupFieldConstants.RSM_PTDATA)){
						Object startDate = dy.get("entryfield" + infoGroupField.getFieldId() + "_ptstartdate");
						Object pendingDate = dy.get("entryfield" + infoGroupField.getFieldId() + "_ptendingdate");
						if (!HRObjectUtils.isEmpty(startDate) && !HRObjectUtils.isEmpty(pendingDate)) {
							// 记录对应信息组
							notEmptyList.add(infoGroupField.getFieldName());
						}
					}else if (!HRObjectUtils.isEmpty(obj)) {
						// 记录对应信息组
						notEmptyList.add(infoGroupField.getFieldName());
					}
				}
			}
		}
		if(infoGroupEntity.getMustInput()){
			// 信息组存在必填项为空
			if(mustInputList.size() != notEmptyList.size()){
				LOGGER.info(" mustinput checkmultiple fail,{},{},{}",infoGroupEntity.getInfoGroupName(),mustInputList,notEmptyList);
				// 记录对应信息组
				return infoGroupEntity.getInfoGroupName();
			}
		}else{
			// 如果存在任一字段不为空，则全部字段必填
			if (existRecord && mustInputList.size() != notEmptyList.size()) {
				LOGGER.info("not mustinput checkmultiple fail,{},{},{}", infoGroupEntity.getInfoGroupName(),mustInputList,notEmptyList);
				// 记录对应信息组
				return infoGroupEntity.getInfoGroupName();
			}
		}

		return getAttachmentResult(existRecord, infoGroupEntity, onboard, mustAttachList);

	}

	/**
	 * Chooses the attachment check by group number. S009 is checked against the onboarding bill
	 * id, the other listed groups against the candidate's records, and any other group number
	 * passes.
	 */
	private static boolean checkAttachment(InfoGroupEntity infoGroupEntity, DynamicObject onboard,
										   List<InfoGroupField> mustAttachList) {
		long candidateId = onboard.getLong("candidate_id");
		long onboardId = onboard.getLong("id");
		switch (infoGroupEntity.getInfoGroupNumber()) {
			case "S003":
				return checkAttachmentCert(candidateId,mustAttachList);
			case "S004":
				return checkAttachmentEdu(candidateId,mustAttachList);
			case "S007":
				return checkAttachmentLang(candidateId,mustAttachList);
			case "S008":
				return checkAttachmentPreWorkExp(candidateId,mustAttachList);
			case "S009":
				return checkAttachmentPhysical(onboardId,mustAttachList);
			case "S010":
				return checkAttachmentRsmpatinv(candidateId,mustAttachList);
			default:
				return true;
		}
	}

	private static boolean checkAttachmentRsmpatinv(long candidateId, List<InfoGroupField> mustAttachList) {
		return checkAttachmentCandidateMultiple("hcf_rsmpatinv", candidateId, mustAttachList);
	}

	private static boolean checkAttachmentPreWorkExp(long candidateId, List<InfoGroupField> mustAttachList) {
		return checkAttachmentCandidateMultiple("hcf_canprework", candidateId, mustAttachList);
	}

	private static boolean checkAttachmentLang(long candidateId, List<InfoGroupField> mustAttachList) {
		return checkAttachmentCandidateMultiple("hcf_canlgability", candidateId, mustAttachList);
	}

	private static boolean checkAttachmentCert(long candidateId, List<InfoGroupField> mustAttachList) {
		return checkAttachmentCandidateMultiple("hcf_cancre", candidateId, mustAttachList);
	}

	private static boolean checkAttachmentPhysical(long onboardId, List<InfoGroupField> mustAttachList) {
		return checkAttachmentByOnboard(onboardId, mustAttachList);
	}

	/**
	 * Queries attachments on the onboarding bill once per required field. The first field with no
	 * attachments fails the check, and an empty list passes.
	 */
	private static boolean checkAttachmentByOnboard(long onboardId, List<InfoGroupField> mustAttachList) {
		if (HRCollUtil.isEmpty(mustAttachList)) {
			return true;
		}
		for (InfoGroupField mustAttach : mustAttachList) {
			Map<String, List<Map<String, Object>>> attachmentMap = AttachmentServiceHelper
					.getAttachments(mustAttach.getPageKey(), new Object[]{onboardId},
							mustAttach.getFieldKey(), true);
			if (attachmentMap.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shared check for candidate multi-row groups. It loads the candidate's rows of entityNum,
	 * then fetches attachments for all row ids at once, using the first required field's page key
	 * and field key.
	 */
	private static boolean checkAttachmentCandidateMultiple(String entityNum, long candidateId,
			List<InfoGroupField> mustAttachList) {
		if (HRCollUtil.isEmpty(mustAttachList)) {
			return true;
		}
		DynamicObjectCollection hisMultiRowEntity = IHomToHcfAppService.getInstance()
				.getHisMultiRowEntity(candidateId, entityNum);
		Object[] ids = hisMultiRowEntity.stream().map(DataEntityBase::getPkValue).toArray();
		// With no rows there is nothing that could carry an attachment, so the check fails.
		if (ids.length == 0) {
			return false;
		}
		Map<String, List<Map<String, Object>>> attachmentMap = AttachmentServiceHelper
				.getAttachments(mustAttachList.get(0).getPageKey(), ids, mustAttachList.get(0).getFieldKey(), true);
		if (attachmentMap.isEmpty()) {
			return false;
		}
		// Passes only when the returned map has as many entries as there are required attachment
		// fields. For example, one required field passes with attachments found under exactly one
		// key.
		return mustAttachList.size() == attachmentMap.size();
	}

	/**
	 * Education attachments hang off certificate records linked to each education row. The check
	 * therefore goes from education rows to certificates to attachments.
	 */
	private static boolean checkAttachmentEdu(long candidateId, List<InfoGroupField> mustAttachList) {

		if (HRCollUtil.isEmpty(mustAttachList)) {
			return true;
		}
		DynamicObjectCollection hisMultiRowEntity = IHomToHcfAppService.getInstance()
				.getHisMultiRowEntity(candidateId, "hcf_caneduexp");
		List<Object> eduIds = hisMultiRowEntity.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
		if (HRCollUtil.isEmpty(eduIds)) {
			return false;
		}
		// Certificates are matched to the candidate's education ids by their edu reference;
		// finding no certificates fails the check.
		QFilter cerFilter = new QFilter("edu.id", "in", eduIds);
		DynamicObject[] dys = IHcfDataDomainService.getInstance()
				.queryHcfAttachedData("hcf_educertificate", "id,edu,certtype", new QFilter[]{ cerFilter });
		if (dys == null || dys.length < 1) {
			return false;
		}
		Object[] certificateIds = new Object[dys.length];
		// certificateMap lets each attachment-map key, a certificate id string, be traced back to
		// its certificate type.
		Map<String,DynamicObject> certificateMap = Maps.newHashMapWithExpectedSize(dys.length);
		for(int i=0; i<dys.length; i++){
			DynamicObject certificate = dys[i];
			certificateIds[i] = certificate.getPkValue();
			certificateMap.put(certificate.getString("id"), certificate);
		}
		//获取附件
		Map<String, List<Map<String, Object>>> attachmentMap = AttachmentServiceHelper
				.getAttachments(mustAttachList.get(0).getPageKey(), certificateIds, mustAttachList.get(0).getFieldKey(),
						true);
		if (attachmentMap.isEmpty()) {
			return false;
		}
		//按证书类型，统计证书数量
		Map<String,Integer> certTypeMap = new HashMap<>();
		// Counts, per certificate type, how many certificates have attachments. Attachment keys
		// with no matching certificate are ignored.
		attachmentMap.forEach((certificateId,attachment) -> {
			DynamicObject certificate = certificateMap.get(certificateId);
			if(certificate != null){
				// computeIfAbsent yields the current count or 0, and the incremented value is
				// stored back. Two attached certificates of the same type give a count of 2.
				int count = certTypeMap.computeIfAbsent(certificate.getString("certtype.id"), val -> 0);
				certTypeMap.put(certificate.getString("certtype.id"),++count);
			}
		});

		//至少一种证书时，所有必录项都要上传附件；eduIds是教育经历的数量。
		for(InfoGroupField infoGroupField : mustAttachList){
			// Each required attachment field maps to a certificate type. The check fails unless
			// that type's attached count equals the number of education rows; for example, two
			// education rows need two attached certificates of that type.
			String certType = InfoGroupFieldConstants.EDU_CERTIFICATE_MAP.get(infoGroupField.getFieldId());
			Integer count = certTypeMap.get(certType);
			if(count == null || eduIds.size() != count){
				return false;
			}
		}
		return true;
	}

	/**
	 * 字段校验
	 *
	 * @param infoGroupEntityList 字段采集，录入，必录设置
	 * @param view 表单视图
	 *
	 * @return 字段校验失败描述列表
	 */
	public static List<String> checkFieldDescList(List<InfoGroupEntity> infoGroupEntityList,
												  IFormView view) {
		// Format check for single-row groups only. Values are read as "field"+fieldId from the
		// form model, fields absent from the model or left empty are skipped, and each failure
		// becomes "name:message".
		ICollectFieldVerifyService collectService = ServiceFactory.getService(ICollectFieldVerifyService.class);
		List<String> fieldStatusVerifyDescList = new ArrayList<>();
		infoGroupEntityList.forEach(infoGroupEntity -> {
			if (infoGroupEntity.isMultipleEntity()) {
				// 多行信息组不校验
				return;
			}
			List<InfoGroupField> infoGroupFieldList = infoGroupEntity.getInfoGroupFieldList();
			infoGroupFieldList.forEach(infoGroupField -> {
				if(!view.getModel().getDataEntity().containsProperty("field" + infoGroupField.getFieldId())){
					return;
				}
				Object obj = view.getModel().getDataEntity().get("field" + infoGroupField.getFieldId());
				//未填值的字段，不判断格式
				if (HRObjectUtils.isEmpty(obj)) {
					return;
				}
				String fieldVerify = collectService.fieldVerify(infoGroupField, view, infoGroupFieldList);
				if (HRStringUtils.isNotEmpty(fieldVerify)) {
					fieldStatusVerifyDescList.add(infoGroupField.getFieldName() + ":" + fieldVerify);
				}
			});
		});
		return fieldStatusVerifyDescList;

	}

	/**
	 * Returns the hidden field keys for one entry row of group S003, S004 or S007. Any other group
	 * has no hidden fields.
	 */
	private static List<String> invisibleField(String infoGroupNumber,
											   IFormView formView, DynamicObject dy) {
		switch (infoGroupNumber) {
			case "S003":
				return getCertInvisibleField(formView, dy);
			case "S004":
				return getEduInvisibleField(formView, dy);
			case "S007":
				return getLangInvisibleField(dy);
			default:
				return new ArrayList<>();
		}
	}

	/**
	 * Starts with every field named in the cached config as hidden, then removes the fields
	 * configured for the row's certificate type. Types missing from the config fall back to the
	 * "9999" entry.
	 */
	private static List<String> getCertInvisibleField(IFormView formView, DynamicObject dy) {
		List<String> invisibleFieldList = new ArrayList<>();
		// With no certificate type chosen, nothing is hidden.
		if (!dy.containsProperty("entryfieldcert")
				|| HRObjectUtils.isEmpty(dy.getString("entryfieldcert"))) {
			return invisibleFieldList;
		}
		// The page cache key "certConfigMap" holds JSON mapping each certificate type to the field
		// keys shown for it.
		Map<String, List<String>> infoGroupConfigFieldCertMap = JSON.parseObject(
				formView.getPageCache().get("certConfigMap"),Map.class);
		Collection<List<String>> values = infoGroupConfigFieldCertMap.values();
		values.forEach(invisibleFieldList::addAll);
		String fieldCertType = dy.getString("entryfieldcert");
		// 在配置表中找到对应证书类型的字段，如果没找到，使用9999的配置进行校验
		List<String> showFiledList = infoGroupConfigFieldCertMap.getOrDefault(fieldCertType,
				infoGroupConfigFieldCertMap.get("9999"));
		// Example: config {"A":["f1","f2"],"B":["f1","f3"]} with type A gives [f1,f2,f1,f3] minus
		// [f1,f2], leaving [f3]. removeAll drops every copy of a key.
		if (!CollectionUtils.isEmpty(showFiledList)) {
			if (dy.containsProperty("entryfield" + InfoGroupFieldConstants.CERT_ISPERMANENT)) {
				// When the row is marked permanent, the expiration-date key leaves the shown list,
				// so it stays hidden and is not checked. This edits the freshly parsed list, which
				// is rebuilt from the cache on each call.
				if (dy.getBoolean("entryfield" + InfoGroupFieldConstants.CERT_ISPERMANENT)) {
					showFiledList.remove("field" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE);
				}
			}
			invisibleFieldList.removeAll(showFiledList);
		}
		return invisibleFieldList;
	}

	/**
	 * Hides the other-school field unless the chosen school is the OTHER_SCHOOL_ID entry, then
	 * adds the fields hidden by education level. With no school chosen (id 0), nothing is hidden.
	 */
	private static List<String> getEduInvisibleField(IFormView formView, DynamicObject dy) {
		List<String> invisibleFieldList = new ArrayList<>();
		if (!dy.containsProperty("entryfield" + InfoGroupFieldConstants.EDU_SCHOOLNAME)) {
			return invisibleFieldList;
		}
		long eduSchoolNameId = dy.getLong(
				"entryfield" + InfoGroupFieldConstants.EDU_SCHOOLNAME + "_id");
		if (0L == eduSchoolNameId) {
			return invisibleFieldList;
		}
		if (!InfoGroupFieldConstants.OTHER_SCHOOL_ID.equals(eduSchoolNameId)) {
			invisibleFieldList.add("entryfield" + InfoGroupFieldConstants.OTHER_SCHOOL);
		}
		List<String> eduLevelInvisibleFields = getEduLevelInvisibleField(formView, dy);
		invisibleFieldList.addAll(eduLevelInvisibleFields);
		return invisibleFieldList;
	}

	/**
	 * Hides the other-certificate field unless the language type equals OTHER_LANGCERT_ID. It is
	 * also hidden when the type property is missing or unset (id 0).
	 */
	public static List<String> getLangInvisibleField(DynamicObject dy) {
		List<String> invisibleFieldList = new ArrayList<>();
		if (!dy.containsProperty("entryfield" + InfoGroupFieldConstants.LANGUAGE_TYPE)) {
			invisibleFieldList.add("entryfield" + InfoGroupFieldConstants.LANG_OTHER_CERT);
			return invisibleFieldList;
		}
		long otherCertTypeId = dy.getLong(
				"entryfield" + InfoGroupFieldConstants.LANGUAGE_TYPE + "_id");
		if (0L == otherCertTypeId) {
			invisibleFieldList.add("entryfield" + InfoGroupFieldConstants.LANG_OTHER_CERT);
			return invisibleFieldList;
		}

		if (!InfoGroupFieldConstants.OTHER_LANGCERT_ID.equals(otherCertTypeId)) {
			invisibleFieldList.add("entryfield" + InfoGroupFieldConstants.LANG_OTHER_CERT);
		}
		return invisibleFieldList;
	}

	/**
	 * If the row's education level maps to an id in the "lower_edu_id" config set, every field in
	 * EDU_FIELD_SET is hidden, with keys built as "entryfield"+field. No level chosen means
	 * nothing is hidden.
	 */
	public static List<String> getEduLevelInvisibleField(IFormView formView, DynamicObject dy) {
		List<String> invisibleFieldList = new ArrayList<>();
		if (!dy.containsProperty("entryfield" + InfoGroupFieldConstants.EDUCATIONID)) {
			return invisibleFieldList;
		}
		long eduLevelId = dy.getLong("entryfield" + InfoGroupFieldConstants.EDUCATIONID + "_id");
		if (0L == eduLevelId) {
			return invisibleFieldList;
		}
		List<String> fieldList = InfoGroupFieldConstants.EDU_FIELD_SET.stream()
				.map(field -> "entryfield" + field).collect(Collectors.toList());
		String educationNumber = dy.getString("entryfield" + InfoGroupFieldConstants.EDUCATIONID + ".number");
		IEduPageService service = new EduPageServiceImpl();
		// The level number is converted to an id through the education page service, since the id
		// is what gets compared with the config set.
		String educationId = service.educationNumberToId(educationNumber);
		Set<String> configSet = ServiceFactory.getService(IHomConfigDomainService.class).getConfigSet(formView,
				"lower_edu_id", "lower_edu_id");
		if (configSet.contains(educationId)) {
			invisibleFieldList.addAll(fieldList);
		}
		return invisibleFieldList;
	}

	// 移动端校验
	public static String checkFieldListMob(List<InfoGroupEntity> infoGroupEntityList,
										   DynamicObject onboard) {
		// Same shape as the desktop checkFieldList, but it reads saved records instead of the form
		// model, so only the onboarding bill is needed.
		List<String> groupNameList = new ArrayList<>();
		for (InfoGroupEntity infoGroupEntity : infoGroupEntityList) {
			String errorGroupName;
			if (infoGroupEntity.isMultipleEntity()) {
				errorGroupName = getErrorGroupNameMultipleMob(infoGroupEntity,onboard);
			} else {
				errorGroupName = getErrorGroupNameSingleMob(infoGroupEntity, onboard);
			}
			if(HRStringUtils.isNotEmpty(errorGroupName)) {
				groupNameList.add(errorGroupName);
			}
		}
		String errorItemFormat = "";
		String errorSeparator = "、";
		String errorGroup = getFormatStr(groupNameList, errorItemFormat, errorSeparator);
		if (HRStringUtils.isNotEmpty(errorGroup)) {
			String errorPrefix = ResManager.loadKDString("以下信息组内存在必填信息为空，请补充：%s", "CollectActivityPlugin_1", "hr-hom-formplugin",
					new Object[0]);
			return String.format(Locale.ROOT, errorPrefix, errorGroup);
		}
		return "";
	}

	/**
	 * Loads one record per distinct page key of the required fields, caching by page key so each
	 * source is read once. Optional fields' page keys are not loaded, "hom_" keys reload the bill,
	 * "hcf_" keys read the candidate's single row, and a null result is not stored.
	 */
	private static Map<String,DynamicObject> getDataByPageKeySingle(InfoGroupEntity infoGroupEntity,
																		   DynamicObject onboard){
		Map<String,DynamicObject> dyMap = Maps.newHashMapWithExpectedSize(infoGroupEntity.getInfoGroupFieldList().size());
		//pageKey获取所有单据，然后赋值过去
		for(InfoGroupField infoGroupField : infoGroupEntity.getInfoGroupFieldList()){
			if(!infoGroupField.isFieldMustInput()){
				continue;
			}
			String pageKey = infoGroupField.getPageKey();
			DynamicObject dy = null;
			if(dyMap.get(pageKey) != null){
				continue;
			}
			if(pageKey.contains(ENTITY_NUMBER_HOM)){
				dy = OnbrdBillRepository.findOnbrdBillById(null, onboard.getPkValue());
			}
			if(pageKey.contains(ENTITY_NUMBER_HCF)){
				dy = IHomToHcfAppService.getInstance().getSingleRowEntity(onboard.getLong("candidate_id"),pageKey);
			}
			if(dy != null){
				dyMap.put(pageKey,dy);
			}
		}
		return dyMap;
	}

	/**
	 * Applies to contact-info fields on "hcf_canaddress". The loaded single row may hold another
	 * address type, so the row whose type matches the field (communication, household or personal)
	 * is fetched; every other case returns dy unchanged.
	 */
	private static DynamicObject getHcfAddress(DynamicObject dy,InfoGroupEntity infoGroupEntity,
			InfoGroupField infoGroupField) {
		try {
			if (HRObjectUtils.isEmpty(dy)) {
				return dy;
			}
			if (!InfoGroupEnum.CONTACT_INFO.getNumber().equals(infoGroupEntity.getInfoGroupNumber())) {
				return dy;
			}
			if (!"hcf_canaddress".equals(infoGroupField.getPageKey())) {
				return dy;
			}
			// A field matching none of the three id pairs keeps addresstypeId 0 and is looked up
			// with that value.
			long addresstypeId = 0;
			if (InfoGroupFieldConstants.ADDRESSTYPE_COMMU_CONYNTRY.equals(infoGroupField.getFieldId())
					|| InfoGroupFieldConstants.ADDRESSTYPE_COMMU_INFO.equals(infoGroupField.getFieldId())) {
				addresstypeId = HcfCandidateConstants.ADDRESSTYPE_CN_COMMUID;
			}
			if(InfoGroupFieldConstants.ADDRESSTYPE_HUKOU_CONYNTRY.equals(infoGroupField.getFieldId())
					|| InfoGroupFieldConstants.ADDRESSTYPE_HUKOU_INFO.equals(infoGroupField.getFieldId())){
				addresstypeId = HcfCandidateConstants.ADDRESSTYPE_CN_HUKOUID;
			}
			if(InfoGroupFieldConstants.ADDRESSTYPE_PERSON_CONYNTRY.equals(infoGroupField.getFieldId())
					|| InfoGroupFieldConstants.ADDRESSTYPE_PERSON_INFO.equals(infoGroupField.getFieldId())){
				addresstypeId = HcfCandidateConstants.ADDRESSTYPE_CN_PERSONID;
			}
			// 第一次获取到的信息不是对应信息的话重新获取一次
			if (dy.containsProperty("addresstype") && addresstypeId == dy.getLong("addresstype.id")) {
				return dy;
			}
			LOGGER.info(" get IHomToHcfAppService hcf_canaddress param:{},{}",addresstypeId,dy.getLong("candidate.id"));
            QFilter qFilter = new QFilter("addresstype", "=", addresstypeId);
            DynamicObjectCollection entities = IHomToHcfAppService.getInstance()
						.getHisMultiRowEntity(dy.getLong("candidate.id"), "hcf_canaddress", new QFilter[]{qFilter});

			// Returning null here makes the caller treat the field as having no data.
			if (entities == null || entities.size() < 1) {
				// 未找到对应类型的地址
				return null;
			}
			return entities.get(0);
		}catch (Exception e){
			LOGGER.error("get IHomToHcfAppService hcf_canaddress error", e);
			return dy;
		}
	}

	/**
	 * Mobile single-row check. It uses the same counting rule as the desktop version, but reads
	 * each field's value by its field key from the record loaded for its page key.
	 */
	private static String getErrorGroupNameSingleMob(InfoGroupEntity infoGroupEntity,
													 DynamicObject onboard){
		// 按页面标识获取数据
		Map<String,DynamicObject> dyMap = getDataByPageKeySingle(infoGroupEntity,onboard);
		// 防止扩容消耗性能
		int size = infoGroupEntity.getInfoGroupFieldList().size();
		List<String> mustInputList = new ArrayList<>(size);
		List<String> notEmptyList = new ArrayList<>(size);
		List<InfoGroupField> mustAttachList = new ArrayList<>();
		// 存在记录
		boolean existRecord = false;
		//遍历所有信息组字段
		for (InfoGroupField infoGroupField : infoGroupEntity.getInfoGroupFieldList()) {
			DynamicObject dy = dyMap.get(infoGroupField.getPageKey());
			// 移动端兼容逻辑，适用于通讯、个人、户籍地址
			dy = getHcfAddress(dy, infoGroupEntity, infoGroupField);
			// 存在记录
			if (!existRecord && dy != null && dy.containsProperty(infoGroupField.getFieldKey())
					&& !HRObjectUtils.isEmpty(dy.get(infoGroupField.getFieldKey()))) {
				existRecord = true;
			}
			if (!infoGroupField.isFieldMustInput()) {
				continue;
			}
			// 开启了必填，但是都不存在，记录为空
			if (dy == null && infoGroupEntity.getMustInput()) {
				// 记录对应信息组
				return infoGroupEntity.getInfoGroupName();
			}
			if (InfoGroupFieldTypeEnum.ATTACH.getFieldType().equals(String.valueOf(infoGroupField.getFieldType()))) {
				mustAttachList.add(infoGroupField);
			} else {
				// mustInput:字段必填 fieldTitle:字段名称
				mustInputList.add(infoGroupField.getFieldName());
				// 对应信息组字段在单据体中fieldId：对应的字段名称 没有为空则记录下
				if (dy != null && dy.containsProperty(infoGroupField.getFieldKey())
						&& !HRObjectUtils.isEmpty(dy.get(infoGroupField.getFieldKey()))) {
					// 记录对应信息组
					notEmptyList.add(infoGroupField.getFieldName());
				}
			}
		}
		if (infoGroupEntity.getMustInput()) {
			if (mustInputList.size() != notEmptyList.size()) {
				LOGGER.info(" mustinput checksinglemob fail,{},{},{}",infoGroupEntity.getInfoGroupName(),mustInputList,notEmptyList);
				// 记录对应信息组
				return infoGroupEntity.getInfoGroupName();
			}
		} else {
			// 如果存在任一字段不为空，则全部字段必填
			if (existRecord && mustInputList.size() != notEmptyList.size()) {
				LOGGER.info(" not mustinput checksinglemob fail,{},{},{}",infoGroupEntity.getInfoGroupName(),mustInputList,notEmptyList);
				return infoGroupEntity.getInfoGroupName();
			}
		}

		return getAttachmentResult(existRecord, infoGroupEntity, onboard, mustAttachList);

	}

	/**
	 * Loads all rows per distinct "hcf_" page key of the required fields. Keys without "hcf_" and
	 * empty results are left out, so a missing map entry means no rows.
	 */
	private static Map<String,DynamicObjectCollection> getDataByPageKeyMultiple(InfoGroupEntity infoGroupEntity,
																				DynamicObject onboard){
		//防止扩容消耗资源
		Map<String,DynamicObjectCollection> dyMap = Maps.newHashMapWithExpectedSize(infoGroupEntity.getInfoGroupFieldList().size());
		//按pageKey获取所有实体数据
		for(InfoGroupField infoGroupField : infoGroupEntity.getInfoGroupFieldList()){
			if(!infoGroupField.isFieldMustInput()){
				continue;
			}
			String pageKey = infoGroupField.getPageKey();
			if(dyMap.get(pageKey) != null){
				continue;
			}
			if(pageKey.contains(ENTITY_NUMBER_HCF)){
				DynamicObjectCollection dys = IHomToHcfAppService.getInstance().getHisMultiRowEntity(onboard.getLong("candidate_id"),pageKey);
				if(dys != null && dys.size() > 0){
					dyMap.put(pageKey, dys);
				}
			}
		}
		return dyMap;
	}

	/**
	 * Mobile multi-row check. A must-input group fails first if any required field's page key has
	 * no rows.
	 */
	private static String getErrorGroupNameMultipleMob(InfoGroupEntity infoGroupEntity,
													   DynamicObject onboard){
		//pageKey获取所有实体
		Map<String,DynamicObjectCollection> dysMap = getDataByPageKeyMultiple(infoGroupEntity,onboard);
		//判断信息组是否必填，如果必填则至少存在一条数据
		if(infoGroupEntity.getMustInput()){
			for(InfoGroupField infoGroupField : infoGroupEntity.getInfoGroupFieldList()) {
				if(!infoGroupField.isFieldMustInput()){
					continue;
				}
				DynamicObjectCollection dys = dysMap.get(infoGroupField.getPageKey());
				//对应的信息组至少有一条数据
				if(dys == null || dys.size() == 0){
					return infoGroupEntity.getInfoGroupName();
				}
			}
		}
		// 存在记录
		boolean existRecord = false;
		List<InfoGroupField> mustAttachList = new ArrayList<>();
		int size = infoGroupEntity.getInfoGroupFieldList().size();
		List<String> mustInputList = new ArrayList<>(size);
		List<String> notEmptyList = new ArrayList<>(size);
		// 遍历信息组实体
		for(Map.Entry<String,DynamicObjectCollection> entry : dysMap.entrySet()){
			DynamicObjectCollection dys = entry.getValue();
			if( dys == null || dys.size() == 0 ){
				continue;
			}
			String pageKey = entry.getKey();
			// 对每个实体的每行数据处理
			for (DynamicObject dy : dys) {
				// 处理公式隐藏字段
				List<String> invisibleFieldList = invisibleFieldMob(infoGroupEntity,dy);
				for (InfoGroupField infoGroupField : infoGroupEntity.getInfoGroupFieldList()) {
					if(!infoGroupField.getPageKey().equals(pageKey)){
						continue;
					}
					// 被隐藏的字段，直接跳过，不进行校验
					long count = invisibleFieldList.stream()
							.filter(invisibleField -> invisibleField.contains(String.valueOf(infoGroupField.getFieldId())))
							.count();
					if (count > 0) {
						continue;
					}
					Object fieldValue = null;
					if (dy.containsProperty(infoGroupField.getFieldKey())) {
						fieldValue = dy.get(infoGroupField.getFieldKey());
						if (!existRecord && !HRObjectUtils.isEmpty(fieldValue)) {
							existRecord = true;
						}
					}
					if (!infoGroupField.isFieldMustInput()) {
						continue;
					}
					if (InfoGroupFieldTypeEnum.ATTACH.getFieldType().equals(String.valueOf(infoGroupField.getFieldType()))) {
						mustAttachList.add(infoGroupField);
					} else {
						// mustInput:字段必填 fieldTitle:字段名称
						mustInputList.add(infoGroupField.getFieldName());
						// 对应信息组字段在单据体中fieldId：对应的字段名称 没有为空则记录下
						if (!HRObjectUtils.isEmpty(fieldValue)) {
							// 记录对应信息组
							notEmptyList.add(infoGroupField.getFieldName());
						}
					}
				}
			}

		}
		if (infoGroupEntity.getMustInput()) {
			// 信息组存在必填项为空
			if (mustInputList.size() != notEmptyList.size()) {
				LOGGER.info(" mustinput checkmultiplemob fail,{},{},{}", infoGroupEntity.getInfoGroupName(), mustInputList, notEmptyList);
				// 记录对应信息组
				return infoGroupEntity.getInfoGroupName();
			}
		} else {
			// 如果存在任一字段不为空，则全部字段必填
			if (existRecord && mustInputList.size() != notEmptyList.size()) {
				LOGGER.info(" not mustinput checkmultiplemob fail,{},{},{}",infoGroupEntity.getInfoGroupName(), mustInputList, notEmptyList);
				// 记录对应信息组
				return infoGroupEntity.getInfoGroupName();
			}
		}

		return getAttachmentResult(existRecord, infoGroupEntity, onboard, mustAttachList);

	}
	// 获取被隐藏的字段
	private static List<String> invisibleFieldMob(InfoGroupEntity infoGroupEntity,
												  DynamicObject dy) {
		switch (infoGroupEntity.getInfoGroupNumber()) {
			case "S003":
				return getCertInvisibleFieldMob(infoGroupEntity.getInfoGroupFieldList(),dy);
			case "S004":
				return getEduInvisibleFieldMob(infoGroupEntity.getInfoGroupFieldList(),dy);
			case "S007":
				return getLangInvisibleFieldMob(infoGroupEntity.getInfoGroupFieldList(),dy);
			default:
				return new ArrayList<>();
		}
	}

	/**
	 * Reads the certificate config from the repository on each call. Each entityvalue is split on
	 * commas into a LinkedList so entries can later be removed from it.
	 */
	private static List<String> getCertInvisibleFieldMob(List<InfoGroupField> infoGroupFieldList,
														 DynamicObject dy) {
		List<String> invisibleFieldList = new ArrayList<>();

		// 读取各证件类型需显示字段的配置
		DynamicObjectCollection infoGroupConfigFieldCert = HomConfigRepository.queryConfigEntityByBusinessKey("info_group_config_fieldCert");
		if(CollectionUtils.isEmpty(infoGroupConfigFieldCert)){
			return invisibleFieldList;
		}
		Map<String,List<String>> certConfigMap = new HashMap<>();
		infoGroupConfigFieldCert.forEach(config -> {
			String entityValue = config.getString("entityvalue");
			List<String> list = new LinkedList<>(CollectionUtils.arrayToList(entityValue.split(",")));
			String entityKey = config.getString("entitykey");
			certConfigMap.put(entityKey,list);
		});

		// Only the certificate-type field drives hiding, and only when the row has a
		// "credentialstype" property.
		for(InfoGroupField infoGroupField : infoGroupFieldList){
			//证件类型字段，证件号不必录字段从 配置表中取。
			if(!InfoGroupFieldConstants.CERT_TYPE.equals(infoGroupField.getFieldId())){
				continue;
			}
			if (!dy.containsProperty("credentialstype")) {
				continue;
			}
			Collection<List<String>> values = certConfigMap.values();
			values.forEach(invisibleFieldList::addAll);
			// 如果所选择的证件类型不在后台配置中，使用9999的配置进行校验。
			String certType = dy.getString(infoGroupField.getFieldKey() + "_id");
			// When no type is chosen, every configured field stays hidden, whereas the desktop
			// version hides nothing in that case.
			if (HRStringUtils.isEmpty(certType)){
				continue;
			}
			// Unknown types fall back to the "9999" entry. A true ispermanent removes the
			// expiration date from the shown list, so it stays hidden.
			List<String> showFiledList = certConfigMap.getOrDefault(certType, certConfigMap.get("9999"));
			if (!CollectionUtils.isEmpty(showFiledList)) {
				// 如果选择了长期有效，失效日期不参与校验
				if (dy.containsProperty("ispermanent") && dy.getBoolean("ispermanent")){
					showFiledList.remove("field" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE);
				}
				invisibleFieldList.removeAll(showFiledList);
			}

		}
		return invisibleFieldList;
	}

	/**
	 * Same rule as getEduInvisibleField, triggered by the school-name field in the group's list
	 * and read by its field key plus "_id".
	 */
	private static List<String> getEduInvisibleFieldMob(List<InfoGroupField> infoGroupFieldList,
														DynamicObject dy) {
		List<String> invisibleFieldList = new ArrayList<>();
		infoGroupFieldList.stream().filter(infoGroupField -> InfoGroupFieldConstants.EDU_SCHOOLNAME
				.equals(infoGroupField.getFieldId())).forEach(infoGroupField -> {
			if (!dy.containsProperty(infoGroupField.getFieldKey())) {
				return;
			}
			long eduSchoolNameId = dy.getLong(infoGroupField.getFieldKey() + "_id");
			if (0L == eduSchoolNameId) {
				return;
			}
			if (!InfoGroupFieldConstants.OTHER_SCHOOL_ID.equals(eduSchoolNameId)) {
				invisibleFieldList.add("entryfield" + InfoGroupFieldConstants.OTHER_SCHOOL);
			}
			List<String> eduLevelInvisibleFields = getEduLevelInvisibleFieldMob(infoGroupFieldList,dy);
			invisibleFieldList.addAll(eduLevelInvisibleFields);
		});

		return invisibleFieldList;
	}

	/**
	 * Same rule as getEduLevelInvisibleField, except the config set is read with a null view and
	 * the level is read by the field key plus ".number".
	 */
	public static List<String> getEduLevelInvisibleFieldMob(List<InfoGroupField> infoGroupFieldList,
															DynamicObject dy) {
		List<String> invisibleFieldList = new ArrayList<>();
		infoGroupFieldList.stream().filter(infoGroupField -> InfoGroupFieldConstants.EDUCATIONID
				.equals(infoGroupField.getFieldId())).forEach(infoGroupField -> {
			if (!dy.containsProperty(infoGroupField.getFieldKey())) {
				return;
			}
			long eduLevelId = dy.getLong(infoGroupField.getFieldKey() + "_id");
			if (0L == eduLevelId) {
				return;
			}
			List<String> fieldList = InfoGroupFieldConstants.EDU_FIELD_SET.stream()
					.map(field -> "entryfield" + field).collect(Collectors.toList());
			String educationNumber = dy.getString(infoGroupField.getFieldKey()+".number");
			IEduPageService service = new EduPageServiceImpl();
			String educationId = service.educationNumberToId(educationNumber);
			Set<String> configSet = ServiceFactory.getService(IHomConfigDomainService.class).getConfigSet(null,
					"lower_edu_id", "lower_edu_id");
			if (configSet.contains(educationId)) {
				invisibleFieldList.addAll(fieldList);
			}
		});

		return invisibleFieldList;
	}

	/**
	 * Same rule as getLangInvisibleField, triggered by the language-type field. A missing
	 * property, an unset type (id 0) or any type other than OTHER_LANGCERT_ID hides the
	 * other-certificate field.
	 */
	public static List<String> getLangInvisibleFieldMob(List<InfoGroupField> infoGroupFieldList,
														DynamicObject dy) {
		List<String> invisibleFieldList = new ArrayList<>();
		infoGroupFieldList.stream().filter(infoGroupField -> InfoGroupFieldConstants.LANGUAGE_TYPE
				.equals(infoGroupField.getFieldId())).forEach(infoGroupField -> {
			if (!dy.containsProperty(infoGroupField.getFieldKey())) {
				invisibleFieldList.add("entryfield" + InfoGroupFieldConstants.LANG_OTHER_CERT);
				return;
			}
			long otherCertTypeId = dy.getLong(infoGroupField.getFieldKey() + "_id");
			if (0L == otherCertTypeId) {
				invisibleFieldList.add("entryfield" + InfoGroupFieldConstants.LANG_OTHER_CERT);
				return;
			}
			if (!InfoGroupFieldConstants.OTHER_LANGCERT_ID.equals(otherCertTypeId)) {
				invisibleFieldList.add("entryfield" + InfoGroupFieldConstants.LANG_OTHER_CERT);
			}
		});
		return invisibleFieldList;
	}

}
