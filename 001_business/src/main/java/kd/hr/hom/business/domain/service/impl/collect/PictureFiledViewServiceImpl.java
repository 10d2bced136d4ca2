/*
 * Supplies the dynamic-form pieces for an image field: a picture field definition, a picture data
 * property and a picture edit control bound to the plugin's view. Some certificate and bank-card
 * field ids get a background image path looked up by field id, and every picture field gets a
 * maximum image size of 25. The two static tables are keyed by the same six ids, so the set
 * decides whether a background is used and the map supplies which one.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.sdk.hr.hom.business.collect.IDynamicFiledViewService;
import kd.sdk.hr.hom.common.InfoGroupEntity;

public class PictureFiledViewServiceImpl implements IDynamicFiledViewService {

	/**
	 * 需要添加背景图的字段集合
	 */
	public static final Set<Long> CERTIFICATE_BACK_FILED = ImmutableSet.of(InfoGroupFieldConstants.FACE_IMAGE, InfoGroupFieldConstants.FACE_REVERSE,
			InfoGroupFieldConstants.FACE_IMAGE_PASSPORT, InfoGroupFieldConstants.FACEIMAGE_ID,
			InfoGroupFieldConstants.REVERSEIMAGE_ID, InfoGroupFieldConstants.BANK_CARDFACE);

	/**
	 * 图片背景映射
	 */
	public static final Map<Long, String> BACK_IMAGE = new ImmutableMap.Builder<Long, String>()
			// 银行卡正面
			.put(InfoGroupFieldConstants.BANK_CARDFACE, "/images/mobile/business_pic/yhk_295_160.png")
			.put(InfoGroupFieldConstants.FACE_IMAGE, "/images/mobile/business_pic/sfzfm_295_160.png")
			.put(InfoGroupFieldConstants.FACE_REVERSE, "/images/mobile/business_pic/sfzzm_295_160.png")
			// 护照首页
			.put(InfoGroupFieldConstants.FACE_IMAGE_PASSPORT, "/images/mobile/business_pic/hzsy_295_160.png")
			// 台胞证反面
			.put(InfoGroupFieldConstants.REVERSEIMAGE_ID, "/images/mobile/business_pic/twgaowlndtxzfm_295_160.png")
			// 台胞证正面
			.put(InfoGroupFieldConstants.FACEIMAGE_ID, "/images/mobile/business_pic/twgaowlndtxzzm_295_160.png").build();


	@Override
	public Field<?> buildField(IDataEntityProperty entityProperty, InfoGroupEntity.InfoGroupField infoGroupField, String suffix) {
		PictureField pictureField = new PictureField();
		// Every id in CERTIFICATE_BACK_FILED also has an entry in BACK_IMAGE, so for a member of
		// the set the lookup below never returns null; any other id leaves the background unset.
		Long fieldId = infoGroupField.getFieldId();
		// 添加背景图
		if (CERTIFICATE_BACK_FILED.contains(fieldId)) {
			pictureField.setBackgroundImgKey(BACK_IMAGE.get(fieldId));
		}
		// Set for every picture field, with or without a background.
		pictureField.setMaxImgSize(25);
		return pictureField;
	}

	@Override
	public void registerDynamicProps(DynamicObjectType mainType, String fieldName, IDataEntityProperty entityProperty, String displayName, InfoGroupEntity.InfoGroupField field) {
		// A fresh PictureProp is registered; nothing from the source property is copied onto it
		// here, so only what addFieldProp takes from entityProperty carries over.
		PictureProp pictureProp = new PictureProp();
		addFieldProp(mainType, fieldName, entityProperty, pictureProp, displayName, field);
	}

	/**
	 * Builds a picture edit with the caller's key and the plugin's current view.
	 */
	public Control getControl(String key, AbstractFormPlugin plugin, InfoGroupEntity.InfoGroupField infoGroupField) {
		PictureEdit pictureEdit = new PictureEdit();
		pictureEdit.setKey(key);
		pictureEdit.setView(plugin.getView());
		return pictureEdit;
	}

}
