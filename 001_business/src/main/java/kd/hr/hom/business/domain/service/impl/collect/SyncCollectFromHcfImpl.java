/*
 * Fills an info-group page in a child form with values already stored for the candidate. It reads
 * the onboarding and candidate ids from the parent form and groups the group's fields by page key
 * into hcf pages (key containing "hcf_") and hom pages, skipping the standard-field page. It then
 * loads one record per page and writes each field into the form field "field"+fieldId. The
 * contact-address page is handled on its own: its rows are spread over fields by address type
 * using ADDRESS_ID_MAP, which is first merged with a JSON map from configuration. Attachment
 * fields are pushed to the client as attachment lists instead of being set as model values.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.collect.ISyncCollectFromHcf;
import kd.hr.hom.business.domain.service.collect.ISyncCollectToHcf;
import kd.hr.hom.business.domain.service.common.IHomConfigService;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.InfoGroupFieldTypeEnum;
import kd.sdk.hr.hom.common.InfoGroupEntity;

public class SyncCollectFromHcfImpl implements ISyncCollectFromHcf {

	@Override
	public void getCollectFromHcfByInfoGroup(IFormView iFormView, InfoGroupConfigEntity infoGroupConfigData, String infogroupnumber) {
		// The parent view's data entity must carry an onboard reference; this id keys the hom
		// records.
		long onboardId =iFormView.getParentView().getModel().getDataEntity().getLong("onboard.id");
		Map<String, List<InfoGroupEntity.InfoGroupField>> hcfSingleMap = Maps.newHashMapWithExpectedSize(3);
		Map<String, List<InfoGroupEntity.InfoGroupField>> homEntityMap = Maps.newHashMapWithExpectedSize(3);
		List<InfoGroupEntity> infoGroupEntityList = infoGroupConfigData.getInfoGroupEntityList();
		// Group numbers are compared case-insensitively, and findFirst().get() throws
		// NoSuchElementException when no group matches.
		InfoGroupEntity infoGroupEntity = infoGroupEntityList.stream().filter(
				infoGroup -> infoGroup.getInfoGroupNumber().equalsIgnoreCase(infogroupnumber)).findFirst().get();
		// Each field is handed to fillEntityMap with its page key; the maps are later walked one
		// page key at a time, so each page's record is loaded once for all its fields.
		infoGroupEntity.getInfoGroupFieldList().forEach(field -> {
			String pageKey = field.getPageKey();
			// Fields on hom_standardfield go into neither map and so are not filled here.
			if("hom_standardfield".equals(pageKey)) {
				return;
			}
			// This uses contains, not startsWith, so any key with "hcf_" anywhere in it is treated
			// as an hcf page.
			if (pageKey.contains("hcf_")) {
				// hcf单行信息组
				ServiceFactory.getService(ISyncCollectToHcf.class).fillEntityMap(hcfSingleMap, field, pageKey);
			} else {
				// hom信息组
				ServiceFactory.getService(ISyncCollectToHcf.class).fillEntityMap(homEntityMap, field, pageKey);
				}
			});
		// 候选人id
		Long candidateId = iFormView.getParentView().getModel().getDataEntity().getLong("onboard.candidate.id");
		for (Map.Entry<String, List<InfoGroupEntity.InfoGroupField>> stringListEntry : hcfSingleMap.entrySet()) {
			String pageKey = stringListEntry.getKey();
			// Contact addresses are multi-row, so they are read as a row collection instead of
			// through getHcfSingleData.
			if (  "hcf_canaddress".equals(pageKey)) {
				// 联系地址单独处理
				DynamicObjectCollection canAddressDynamicObject = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, pageKey);
				// 联系地址字段id挂载界面;
				String confVal = ServiceFactory.getService(IHomConfigService.class).getConfVal("ADDRESS_ID_MAP", "");
				// An empty config value leaves the map unchanged; a non-empty one is merged in,
				// replacing values under the same keys, and because the map is a shared static,
				// the merge stays for later calls.
				if (HRStringUtils.isNotEmpty(confVal)) {
					Map map = JSONObject.parseObject(confVal, Map.class);
					InfoGroupFieldConstants.ADDRESS_ID_MAP.putAll(map);
				}
				// Every mapped address field is cleared first, so an address type with no row ends
				// up empty rather than keeping an old value.
				InfoGroupFieldConstants.ADDRESS_ID_MAP.values().forEach(value->setValue(iFormView, value, null));
				canAddressDynamicObject.forEach(dynamicObject -> {
					String addressType = dynamicObject.getString("addresstype.id");
					for (Map.Entry<String, Long> stringLongEntry : InfoGroupFieldConstants.ADDRESS_ID_MAP.entrySet()) {
						String key = stringLongEntry.getKey();
						// Map keys have the form <address type id>_<property>; for example, key
						// "A_city" with a row whose address type is "A" copies that row's "city"
						// value into the mapped field id.
						if(!key.startsWith(addressType)) {
							continue;
						}
						String replaceKey = key.replace(addressType + "_", "");
						setValue(iFormView, stringLongEntry.getValue(), dynamicObject.get(replaceKey));
					}
				});
				// The address page skips the single-row load below.
				continue;
			}
			getHcfSingleData(iFormView, pageKey, candidateId, stringListEntry.getValue());
		}
		for (Map.Entry<String, List<InfoGroupEntity.InfoGroupField>> stringListEntry : homEntityMap.entrySet()) {
			String pageKey = stringListEntry.getKey();
			getHcfHomData(iFormView, pageKey, onboardId, stringListEntry.getValue());
		}
	}

	/**
	 * Writes a value into form field "field"+fieldId only if the form's entity type has that
	 * property; null or empty values clear the field. For basedata properties the companion "_id"
	 * entry is set from the object's id first, which needs the object to be a DynamicObject.
	 */
	private void setValue(IFormView formView, Long fieldId, Object object) {
		IDataEntityProperty iDataEntityProperty = formView.getModel().getDataEntityType().getProperties().get("field" + fieldId);
		if(HRObjectUtils.isEmpty(iDataEntityProperty)) {
			return;
		}
		if (object == null || HRStringUtils.isEmpty(object.toString()) || HRObjectUtils.isEmpty(object)) {
			formView.getModel().setValue("field" + fieldId, null);
			return;
		}
		if (iDataEntityProperty instanceof BasedataProp) {
			formView.getModel().getDataEntity().set("field" + fieldId + "_id", ((DynamicObject)object).get("id"));
		}
		formView.getModel().setValue("field" + fieldId, object);
	}

	@Override
	public void getHcfSingleData(IFormView iFormView, String pageKey, Long candidateId, List<InfoGroupEntity.InfoGroupField> fieldList) {
		// When the candidate has no record for this page, a new in-memory one with the candidate
		// set is used, so the reads below give empty values instead of failing on null.
		DynamicObject singleRowEntity = IHomToHcfAppService.getInstance()
				.getSingleRowEntity(candidateId, pageKey);
		if(HRObjectUtils.isEmpty(singleRowEntity)) {
			singleRowEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType(pageKey));
			singleRowEntity.set("candidate",candidateId);
		}
		for (InfoGroupEntity.InfoGroupField infoGroupField : fieldList){
			// Attachments are not model values: they are read by page key, record id and field key
			// and sent straight to the client as the panel's "v" property.
			if(infoGroupField.getFieldType()==Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH.getFieldType()))
			{
				// The control under this key must be an AttachmentPanel or the cast fails.
				AttachmentPanel attachmentPanel = (AttachmentPanel) iFormView.getControl("field"+infoGroupField.getFieldId());
				List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(infoGroupField.getPageKey(), singleRowEntity.getLong("id"),
						infoGroupField.getFieldKey());
				IClientViewProxy proxy = attachmentPanel.getView().getService(IClientViewProxy.class);

				proxy.setFieldProperty(attachmentPanel.getKey(), "v", attachments);
			}else {
				// The value is set first; for basedata fields the "_id" entry is then set too, and
				// when the reference is empty the field is only refreshed before moving to the
				// next field.
				iFormView.getModel().setValue("field"+infoGroupField.getFieldId(),
						singleRowEntity.get(infoGroupField.getFieldKey()));
				IDataEntityProperty iDataEntityProperty = singleRowEntity.getDataEntityType().getProperties().get(infoGroupField.getFieldKey());
				if(iDataEntityProperty instanceof BasedataProp) {
					DynamicObject dynamicObject = singleRowEntity.getDynamicObject(infoGroupField.getFieldKey());
					if(HRObjectUtils.isEmpty(dynamicObject)) {
						iFormView.updateView("field" + infoGroupField.getFieldId());
						continue;
					}
					iFormView.getModel().getDataEntity().set("field"+infoGroupField.getFieldId() + "_id",
							dynamicObject.getLong("id"));
				}
			}
		}
	}

	@Override
	public void getHcfHomData(IFormView iFormView, String pageKey, Long onboardId, List<InfoGroupEntity.InfoGroupField> fieldList) {
		// The record is looked up by the onboarding id read again from the parent form, not by the
		// onboardId parameter.
		DynamicObject homEntity = HomCommonRepository.queryDynamicObjectByPk(pageKey,"",iFormView.getParentView().getModel().getDataEntity().getLong("onboard.id"));
		for (InfoGroupEntity.InfoGroupField infoGroupField : fieldList) {
			if(infoGroupField.getFieldType()==Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH.getFieldType()))
			{
				AttachmentPanel attachmentPanel = (AttachmentPanel) iFormView.getControl("field"+infoGroupField.getFieldId());
				// Hom attachments are keyed by the onboarding id, whereas the hcf path uses the
				// loaded record's own id.
				List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(infoGroupField.getPageKey(), onboardId,
						infoGroupField.getFieldKey());
				IClientViewProxy proxy = attachmentPanel.getView().getService(IClientViewProxy.class);

				proxy.setFieldProperty(attachmentPanel.getKey(), "v", attachments);
			}else {
				iFormView.getModel().setValue("field"+infoGroupField.getFieldId(),
						homEntity.get(infoGroupField.getFieldKey()));
				IDataEntityProperty iDataEntityProperty = homEntity.getDataEntityType().getProperties().get(infoGroupField.getFieldKey());
				if(iDataEntityProperty instanceof BasedataProp) {
					DynamicObject dynamicObject = homEntity.getDynamicObject(infoGroupField.getFieldKey());
					if(HRObjectUtils.isEmpty(dynamicObject)) {
						iFormView.updateView("field" + infoGroupField.getFieldId());
						continue;
					}
					iFormView.getModel().getDataEntity().set("field"+infoGroupField.getFieldId() + "_id",
							dynamicObject.getLong("id"));
				}
			}
		}
	}
}
