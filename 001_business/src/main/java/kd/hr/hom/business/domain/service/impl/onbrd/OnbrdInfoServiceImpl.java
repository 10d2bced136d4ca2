/*
 * Checks a form view's mandatory fields and fetches rule-based codes for an entity.
 * validateFieldMandatory compares the view's required-field set against the page entity's current
 * values and returns a localized message naming every empty one. createCodeRuleHandler requests
 * codes for the entity, filters them through the entity's check service, and appends the survivors
 * to the caller's list. It calls itself until the list size equals the expected count.
 */
package kd.hr.hom.business.domain.service.impl.onbrd;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.utils.RuleCodeUtils;
import kd.hr.hom.business.domain.service.rulecode.CodeServiceFactory;
import kd.hr.hom.business.domain.service.rulecode.IRuleCodeBusinessCheckService;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.hr.hom.common.util.UpdateControlUtil;
import kd.sdk.hr.hom.service.IOnbrdInfoService;

/**
 * 主要是处理入职相关信息的实现类
 */
public class OnbrdInfoServiceImpl implements IOnbrdInfoService {
	private static final Log LOGGER = LogFactory.getLog(OnbrdInfoServiceImpl.class);

	/**
	 * Returns empty when the view declares no required fields. Otherwise it walks every property
	 * of the page entity, so the message lists fields in property order rather than in the order
	 * of the required set.
	 */
	public Optional<String> validateFieldMandatory(IFormView view) {
		Set<String> mustInputFields = UpdateControlUtil.getViewMustInputFields(view);
		if (CollectionUtils.isEmpty(mustInputFields)) {
			return Optional.empty();
		}
		DynamicObject dynamicObjectPage = view.getModel().getDataEntity();
		DataEntityPropertyCollection properties = dynamicObjectPage.getDataEntityType().getProperties();
		StringBuilder emptyFields = new StringBuilder();
		for (IDataEntityProperty property : properties) {
			String propertyName = property.getName();
			Object object = dynamicObjectPage.get(propertyName);
			// A basedata field read as a Long 0 is turned into null so the emptiness check below
			// counts it as unfilled.
			if (property instanceof BasedataProp && object instanceof Long) {
				object = ((Long)object).longValue() == 0 ? null : object;
				// 底层get基础资料类型的字段时, 有时获取到的是0，此处视为空值
				LOGGER.info("This BasedataProp value is long:{}", property.getName());
			}
			// Each empty required field's localized display name is followed by '、'. For example,
			// two empty fields give "A、B、".
			if (mustInputFields.contains(propertyName) && HOMObjectUtils.isEmpty(object)) {
				// 未按要求填写 xxxx
				emptyFields.append(property.getDisplayName().getLocaleValue()).append('、');
			}
		}
		String emptyFieldStr = emptyFields.toString();
		if (HRStringUtils.isNotEmpty(emptyFieldStr)){
			// Cuts at the last separator, so "A、B、" becomes "A、B".
			emptyFieldStr = emptyFieldStr.substring(0,emptyFieldStr.lastIndexOf('、'));
		}
		if (HRStringUtils.isNotEmpty(emptyFieldStr)) {
			// 请按要求填写 %s 。
			LOGGER.info("emptyFieldStr:{}", emptyFieldStr);
			return Optional.of(String.format(ResManager.loadKDString("请按要求填写 %s 。","OnbrdInfoEdit_10", "hr-hom-business", new Object[0]), emptyFieldStr));
		}
		return Optional.empty();
	}
    //获取入职编号
	@Override
	public void createCodeRuleHandler(DynamicObject dy, List<String> numberList, int count,
									  int expectNum) {
		// A null target list makes the call a no-op, with nothing generated.
		if (numberList == null) {
			return;
		}
		String entityId = dy.getDataEntityType().getName();
		// Asks for count codes. When none come back, the method stops, even if the list is still
		// short of expectNum.
		List<String> code = RuleCodeUtils.getCodeNo(entityId, dy, count);
		if (CollectionUtil.isEmpty(code)) {
			return;
		}
		IRuleCodeBusinessCheckService service = CodeServiceFactory.getService(entityId);
		// The check service may drop codes, so fewer than count can be appended.
		code = service.checkNumber(code);
		if (CollectionUtil.isNotEmpty(code)) {
			numberList.addAll(code);
		}
		// 编号数量满足预期后结束，否则继续补取差额
		if (numberList.size() == expectNum) {
			return;
		}
		// Requests only the shortfall. For example, expectNum 5 with 3 codes kept after the check
		// recurses with count 2.
		createCodeRuleHandler(dy, numberList, expectNum - numberList.size(), expectNum);
	}
}
