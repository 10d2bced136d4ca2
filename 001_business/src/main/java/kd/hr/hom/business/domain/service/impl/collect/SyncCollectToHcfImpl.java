/*
 * Copies what a candidate entered on an info-collection form into candidate archive entities (page
 * keys containing "hcf_") and onboarding entities, and marks the info groups as collected.
 * saveCollectToHcf marks each group complete and sends single-row groups to
 * saveCollectToHcfByInfoGroup. That method validates the fields, then routes archive fields to
 * saveHcfSingleData (address rows through saveAddress) and other fields to saveHcfHomData.
 * Multi-row groups go through saveMultiEntityByInfoGroup. It deletes archive rows that are gone
 * from the page, rebuilds the rest through saveInfoGroupData, and writes education certificates
 * last through saveEducertificateInfoGroupData, using the row-index-to-id map filled earlier. The
 * page-cache entries "cacheAttach" and "removeUid" carry uploaded and removed attachments between
 * the form and these methods.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LogPrivacyUtil;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;
import kd.hr.hom.business.domain.service.collect.ICollectFieldVerifyService;
import kd.hr.hom.business.domain.service.collect.ICollectGroupStatusService;
import kd.hr.hom.business.domain.service.collect.ISyncCollectToHcf;
import kd.hr.hom.business.domain.service.common.IHomConfigService;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.entity.InfoGroupAttachEntity;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.hr.hom.common.enums.InfoGroupEnum;
import kd.hr.hom.common.enums.InfoGroupFieldTypeEnum;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * @describe 同步数据采集信息至基础档案
 */
public class SyncCollectToHcfImpl implements ISyncCollectToHcf {

	private static final Log LOGGER = LogFactory.getLog(SyncCollectToHcfImpl.class);
	// 忽略属性，不Copy
	private static final Set<String> IGNORE_FIELD = Sets.newHashSet("id", "sourcevid");

	/**
	 * Walks every group in the config and marks it complete against dataEntity's id. Single-row
	 * groups are then saved with onboard.id, and the status string returned by
	 * saveCollectToHcfByInfoGroup is discarded. The flag passed is a fresh AtomicBoolean(false),
	 * and the callee only ever sets it to false, so the "nothing entered" exit ("2") is never
	 * taken on this path.
	 */
	@Override
	public void saveCollectToHcf(InfoGroupConfigEntity infoGroupConfig, IFormView formView, DynamicObject dataEntity) {
		infoGroupConfig.getInfoGroupEntityList().forEach(infoGroupEntity -> {
			// 标记信息组采集完成
			ServiceFactory.getService(ICollectGroupStatusService.class)
					.completeCollectGroup(Collections.singletonList(infoGroupEntity.getInfoGroupId()), dataEntity.getLong("id"));

			// Multi-row groups are only marked complete here; this method does not write their
			// rows.
			if (infoGroupEntity.isMultipleEntity()) {
				return;
			}
			// 单表信息采集信息补充并返回采集结果
			saveCollectToHcfByInfoGroup(infoGroupConfig, formView, dataEntity.getLong("onboard.id"),
					infoGroupEntity.getInfoGroupNumber(), new AtomicBoolean(false));
		});
	}

	/**
	 * Builds one address row of type addressType and appends it to hisMultiRowEntity only when
	 * there is something worth saving. It starts from a copy of the first existing row of that
	 * type (collect is keyed by address-type id) or from a blank object. boid is cleared, and
	 * candidate and type are set before the form fields are copied in.
	 */
	@Override
	public void saveAddress(String pageKey, Long candidateId, IDataModel childModel, String addressType,
							DynamicObjectCollection hisMultiRowEntity, Map<String, List<DynamicObject>> collect) {
		DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(pageKey));
		List<DynamicObject> oldDys = collect.get(addressType);
		if (!CollectionUtils.isEmpty(oldDys)) {
			dyn = HOMObjectUtils.copyHcfHisDynamicObject(pageKey, oldDys.get(0));
		}
		// 不沿用原boid
		dyn.set("boid", null);
		dyn.set("candidate", candidateId);
		dyn.set("addresstype", IHcfDataDomainService.getInstance().getAddressTypeById(Long.parseLong(addressType)));
		//xxx_type_id -> hom表单 对应id
		String confVal = ServiceFactory.getService(IHomConfigService.class).getConfVal("ADDRESS_ID_MAP", "");
		// The configured JSON is merged into the shared static map, so configured keys override
		// built-in ones and remain in that map for every later call.
		if (HRStringUtils.isNotEmpty(confVal)) {
			Map map = JSONObject.parseObject(confVal, Map.class);
			InfoGroupFieldConstants.ADDRESS_ID_MAP.putAll(map);
		}
		boolean isSave = false;
		// Keys have the form "<type>_<target field>" and map to a form field id. For example, with
		// addressType "1" and key "1_city" mapping to 55, form field "field55" is copied into the
		// row's "city" property.
		for (Map.Entry<String, Long> addressIdEntry : InfoGroupFieldConstants.ADDRESS_ID_MAP.entrySet()) {
			// 只处理当前地址类型的字段
			if (!addressIdEntry.getKey().startsWith(addressType)) {
				continue;
			}
			Long infoFieldId = addressIdEntry.getValue();
			IDataEntityProperty infoDataEntityProperty = childModel.getDataEntityType().getProperties().get("field" + infoFieldId);
			// 采集页面中不存在该字段
			if (HRObjectUtils.isEmpty(infoDataEntityProperty)) {
				if (!CollectionUtils.isEmpty(oldDys)) {
					isSave = true;
				}
				continue;
			}
			String replaceKey = addressIdEntry.getKey().replace(addressType + '_', "");
			// A form field without an "_id" companion is a plain value and counts as entered when
			// its string is non-empty. Otherwise it is base data, where the id is copied and a
			// nonzero id counts as entered.
			if (HRObjectUtils.isEmpty(childModel.getDataEntityType().getProperties().get("field" + infoFieldId + "_id"))) {
				dyn.set(replaceKey, childModel.getDataEntity().get("field" + infoFieldId));
				if (HRStringUtils.isNotEmpty(childModel.getDataEntity().getString("field" + infoFieldId))) {
					isSave = true;
				}
			} else {
				long basedataId = childModel.getDataEntity().getLong("field" + infoFieldId + "_id");
				dyn.set(replaceKey, basedataId);
				// 部分字段没有_id属性
				if (dyn.getDataEntityType().getProperties().get(replaceKey + "_id") != null) {
					dyn.set(replaceKey + "_id", basedataId);
				}
				if (0 != basedataId) {
					isSave = true;
				}
			}
		}
		// A type with no entered value and no previous row adds nothing, so no empty address is
		// written.
		if (isSave) {
			hisMultiRowEntity.add(dyn);
		}
	}

	/**
	 * Groups fields by page key. A missing or empty list is replaced by a new list, the field is
	 * appended, and the list is put back, so each call adds exactly one field under pageKey.
	 */
	@Override
	public void fillEntityMap(Map<String, List<InfoGroupEntity.InfoGroupField>> entityMap,
							  InfoGroupEntity.InfoGroupField field, String pageKey) {
		List<InfoGroupEntity.InfoGroupField> fieldEntityList = entityMap.get(pageKey);
		if (fieldEntityList == null || fieldEntityList.size() == 0) {
			fieldEntityList = new ArrayList<>();
		}
		fieldEntityList.add(field);
		entityMap.put(pageKey, fieldEntityList);
	}

	@Override
	public long saveMultiEntityByInfoGroup(InfoGroupEntity infoGroupEntity, IFormView formView, Long candidateId, List<String> visibleFiledList) {
		// The same form model supplies the page rows for every archive page key in the group.
		IDataModel model = formView.getModel();
		// 用来存储单据映射以及所对应的字段实体
		Map<String, List<InfoGroupEntity.InfoGroupField>> hcfMultiMap = Maps.newHashMapWithExpectedSize(3);
		// Maps the position of a page row to the business id of the archive row written for it.
		// saveInfoGroupData fills it, and the certificate pass reads it to link certificates of
		// newly added rows.
		Map<Integer, Long> keyIndexMap = Maps.newHashMapWithExpectedSize(3);

		// Only archive page keys are collected; fields of other pages in a multi-row group are not
		// saved by this method.
		infoGroupEntity.getInfoGroupFieldList().forEach(field -> {
			String pageKey = field.getPageKey();
			// 档案单据需要处理，hom表单无需处理
			if (pageKey.contains("hcf_")) {
				fillEntityMap(hcfMultiMap, field, pageKey);
			}
		});

		// Visible-field names are reduced by deleting "entry" and "field". For example,
		// "entryfield1230" becomes "1230", which saveInfoGroupData compares with field id plus row
		// index (field 123, row 0).
		List<String> finalVisibleFiledList = visibleFiledList.stream().map(visibleField -> {
			return visibleField.replaceAll("entry", "").replaceAll("field", "");
		}).collect(Collectors.toList());

		// The cache holds a JSON list of attachment keys and their attachment maps.
		// Collectors.toMap throws IllegalStateException if two entries share a key.
		List<InfoGroupAttachEntity> cacheAttach = JSONArray.parseArray(formView.getPageCache().get("cacheAttach"), InfoGroupAttachEntity.class);
		Map<String, List<Map<String, Object>>> cacheAttachMap = cacheAttach.stream().collect(Collectors.toMap(InfoGroupAttachEntity::getKey, InfoGroupAttachEntity::getAttachments));
		LOGGER.info("InfoGroupDynViewPlugin saveMultiEntityByInfoGroup attach json : {}", SerializationUtils.toJsonString(cacheAttachMap));
		// 新增行生成的id，教育证书关联新增的教育经历时使用
		AtomicReference<Long> addId = new AtomicReference<>(0L);

		// 查询不走历史单据的表
		Set<String> noHisTable = ServiceFactory.getService(IHomConfigDomainService.class).getConfigOfSet("no_his_table");

		// One pass per archive page key. Each pass deletes vanished rows, then rebuilds and saves
		// the rest in page order.
		for (Map.Entry<String, List<InfoGroupEntity.InfoGroupField>> hcfEntry : hcfMultiMap.entrySet()) {
			String pageKey = hcfEntry.getKey();

			// 此表需要单独处理
			if ("hcf_educertificate".equals(pageKey)) {
				// Certificates are written after this loop, so the education rows they point to
				// already exist and their ids are in keyIndexMap.
				continue;
			}
			DynamicObjectCollection hisMultiRowEntity = new DynamicObjectCollection();
			// 获取字段实体
			List<InfoGroupEntity.InfoGroupField> fieldList = hcfEntry.getValue();
			Map<Long, DynamicObjectCollection> map = new HashMap<>();
			// The page collection is named "entryap" plus the lowercased group number. For
			// example, group "EDU" reads "entryapedu".
			DynamicObjectCollection dynamicObjectCollection = model.getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupEntity.getInfoGroupNumber().toLowerCase());
			// These are the archive rows already stored for the candidate. Their ids are matched
			// against the page rows' "entryid".
			DynamicObjectCollection multiRowEntity = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, pageKey);

			Map<Long, DynamicObject> dynamicObjectMap = new HashMap<>();
			// 如果当前信息为空，删除所有数据
			if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
				if (noHisTable.contains(pageKey)) {
					multiRowEntity.forEach(row -> IHomToHcfAppService.getInstance().deleteByIdNoHis(row.getLong("id"), pageKey));
				} else {
					IHomToHcfAppService.getInstance().deleteRowEntity(pageKey, new ArrayList<>(Collections.singleton(candidateId)));
				}
				// 教育经历删除这个的同时，相对应的教育附件也需要删除
				if ("hcf_caneduexp".equals(pageKey)) {
					Set<Long> deleteIdSet = Sets.newHashSet();
					multiRowEntity.forEach(dynamicObject -> deleteIdSet.add(dynamicObject.getLong("id")));
					QFilter qFilter = new QFilter("edu", "in", deleteIdSet);
					DynamicObjectCollection eduCertificate = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, "hcf_educertificate", new QFilter[]{qFilter});
					eduCertificate.forEach(dynamicObject -> {
						IHomToHcfAppService.getInstance().deleteById(dynamicObject.getLong("id"), "hcf_educertificate");
						AttachmentServiceHelper.remove("hcf_educertificate", dynamicObject.getLong("id"));
					});
				}
				continue;
			}
			// 页面中仍存在的行更新，其余行删除
			List<Long> entryIdList = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getLong("entryid")).collect(Collectors.toList());
			Set<Long> deleteIdSet = Sets.newHashSet();
			// Matched rows are kept in dynamicObjectMap so saveInfoGroupData can copy their
			// current values. Unmatched rows are deleted at once, and their ids are collected for
			// the certificate cleanup.
			multiRowEntity.forEach(dynamicObject -> {
				// 更新的数据
				if (entryIdList.contains(dynamicObject.getLong("id"))) {
					dynamicObjectMap.put(dynamicObject.getLong("id"), dynamicObject);
					// 删除的数据，记录其id，供关联删除相对应的教育经历信息使用
				} else {
					deleteIdSet.add(dynamicObject.getLong("id"));
					IHomToHcfAppService.getInstance().deleteById(dynamicObject.getLong("id"), pageKey);
				}
			});
			// 教育经历删除这个的同时，相对应的教育附件也需要删除
			if (!CollectionUtils.isEmpty(deleteIdSet) && "hcf_caneduexp".equals(pageKey)) {
				QFilter qFilter = new QFilter("edu", "in", deleteIdSet);
				DynamicObjectCollection eduCertificate = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, "hcf_educertificate", new QFilter[]{qFilter});
				eduCertificate.forEach(dynamicObject -> {
					IHomToHcfAppService.getInstance().deleteById(dynamicObject.getLong("id"), "hcf_educertificate");
					AttachmentServiceHelper.remove("hcf_educertificate", dynamicObject.getLong("id"));
				});
			}
			// 以动态数据集中的行号作为处理标识【不过多比对数据，有则更新，无则保存】
			AtomicInteger index = new AtomicInteger();
			// saveInfoGroupData advances index itself, so each page row must be handled exactly
			// once and in collection order for keyIndexMap to line up.
			dynamicObjectCollection.forEach(dyObject -> {
				saveInfoGroupData(formView, candidateId, keyIndexMap, finalVisibleFiledList, cacheAttachMap, addId, pageKey, hisMultiRowEntity, fieldList, dynamicObjectMap, index, dyObject);
			});
			map.put(candidateId, hisMultiRowEntity);
			// "no_his_table" pages are saved directly. Other pages go through
			// saveOrUpdateCandidates, where a failure is only logged and the loop continues with
			// the next page key.
			if(noHisTable.contains(pageKey)) {
				IHomToHcfAppService.getInstance().saveMultiRowEntity(map, pageKey);
			} else {
				Map<String, DynamicObjectCollection> mapParam = new HashMap<>(2);
				mapParam.put(pageKey, hisMultiRowEntity);
				List<Map<String, DynamicObjectCollection>> list = new ArrayList<>(1);
				list.add(mapParam);
				// A failure while filtering the log payload is only logged as a warning, so it
				// never stops the save.
				try {
					LOGGER.info("kd.hr.hom.business.domain.service.impl.collect.SyncCollectToHcfImpl - saveMultiEntityByInfoGroup 296" + LogPrivacyUtil.filterPrivacyProp(mapParam));
				} catch (Exception e) {
					LOGGER.warn(e);
				}
				Map<String, Object> eduMap = IHomToHcfAppService.getInstance().saveOrUpdateCandidates(list);
				if (!(Boolean) eduMap.get("success")) {
					LOGGER.error("save multi row entity fail, pageKey: " + pageKey + ", message: " + eduMap.get("message"));
				}
			}
		}

		// Each page row yields one certificate row per certificate type. All of them are gathered
		// into one collection and saved together.
		if (hcfMultiMap.containsKey("hcf_educertificate")) {
			// 先保存教育经历，再保存教育附件
			String pageKey = "hcf_educertificate";
			DynamicObjectCollection hisMultiRowEntity = new DynamicObjectCollection();
			// 获取字段实体
			List<InfoGroupEntity.InfoGroupField> fieldList = hcfMultiMap.get(pageKey);
			Map<Long, DynamicObjectCollection> map = new HashMap<>();
			DynamicObjectCollection dynamicObjectCollection = model.getDataEntity(true).getDynamicObjectCollection("entryap" + infoGroupEntity.getInfoGroupNumber().toLowerCase());
			// With no page rows, all certificates of the candidate are deleted and 0 is returned.
			// This skips the "removeUid" reset at the end of the method.
			if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
				IHomToHcfAppService.getInstance().deleteRowEntity(pageKey, new ArrayList<>(Collections.singleton(candidateId)));
				return 0L;
			}

			AtomicInteger index = new AtomicInteger();
			dynamicObjectCollection.forEach(dynamicObject -> {
				// 新增行使用新生成的教育经历id
				Long eduId = dynamicObject.getLong("entryid") == 0L ? keyIndexMap.get(index.get()) : dynamicObject.getLong("entryid");
				// Fields are grouped by the certificate-type id that EDU_CERTIFICATE_MAP gives
				// their field id. groupingBy throws if any field has no entry in that map.
				Map<String, List<InfoGroupEntity.InfoGroupField>> collect = fieldList.stream().collect(Collectors.groupingBy(field -> InfoGroupFieldConstants.EDU_CERTIFICATE_MAP.get(field.getFieldId())));

				QFilter eduFilter = new QFilter("edu", "in", eduId);
				DynamicObjectCollection eduCertificate = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, "hcf_educertificate", new QFilter[]{eduFilter});
				// Existing certificates of this education row are indexed by certificate-type id.
				// Rows without a type are left out, so a type with no match gets a new row.
				Map<String, List<DynamicObject>> certMap = eduCertificate.stream().filter(dy -> !HRObjectUtils.isEmpty(dy.get("certtype"))).collect(Collectors.groupingBy(dy -> dy.getString("certtype.id")));
				for (Map.Entry<String, List<InfoGroupEntity.InfoGroupField>> fieldEntry : collect.entrySet()) {
					saveEducertificateInfoGroupData(formView, cacheAttachMap, pageKey, hisMultiRowEntity, dynamicObject, eduId, eduCertificate, certMap, fieldEntry);
				}
				index.getAndIncrement();
			});
			map.put(candidateId, hisMultiRowEntity);
			IHomToHcfAppService.getInstance().saveMultiRowEntity(map, pageKey);
		}
		// Clearing the removal list here keeps later saves from removing the same attachment uids
		// again.
		formView.getPageCache().put("removeUid", "");
		// Returns the id generated for the last newly created row across all page keys, or 0 when
		// no row was new.
		return addId.get();
	}

	/**
	 * Turns one page row into one archive row and appends it to hisMultiRowEntity. It also records
	 * the row's business id in keyIndexMap and binds the row's attachments.
	 */
	private void saveInfoGroupData(IFormView formView, Long candidateId, Map<Integer, Long> keyIndexMap, List<String> finalVisibleFiledList, Map<String, List<Map<String, Object>>> cacheAttachMap, AtomicReference<Long> addId, String pageKey, DynamicObjectCollection hisMultiRowEntity, List<InfoGroupEntity.InfoGroupField> fieldList, Map<Long, DynamicObject> dynamicObjectMap, AtomicInteger index, DynamicObject dyObject) {
		Map<String, Object> attachFieldMap = new HashMap<>(2);
		DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(pageKey));
		// Page rows that came from the archive are found by their "entryid". A new row finds
		// nothing and is built from scratch.
		DynamicObject originDyn = dynamicObjectMap.get(dyObject.getLong("entryid"));
		// 数据存在时拷贝原数据
		long id = 0L;
		if (!HRObjectUtils.isEmpty(originDyn)) {
			// Every value except id and sourcevid is carried over, so fields not on the page keep
			// their stored values.
			HRDynamicObjectUtils.copy(originDyn, dyn, IGNORE_FIELD);
		}
		long bizId;
		// A new row gets its id up front so attachments can be bound before the row is saved.
		// addId keeps the latest such id for the caller.
		if (HRObjectUtils.isEmpty(originDyn)) {
			// 生成id,供附件信息使用
			id = ORM.create().genLongId(pageKey);
			dyn.set("id", id);
			addId.set(id);
			bizId = id;
		} else {
			// 如果已经有数据了，此时boid使用的是上一次保存的boid
			Set<String> noHisTable = ServiceFactory.getService(IHomConfigDomainService.class).getConfigOfSet("no_his_table");
			if (!noHisTable.contains(pageKey)) {
				dyn.set("boid", originDyn.get("boid"));
				dyn.set("id", 0L);
				bizId = originDyn.getLong("boid");
			} else {
				dyn.set("id", originDyn.get("id"));
				bizId = originDyn.getLong("id");
			}
		}

		for (InfoGroupEntity.InfoGroupField infoGroupField : fieldList) {
			// 可见字段列表中的字段跳过，证书类型除外
			if (!finalVisibleFiledList.contains(infoGroupField.getFieldId().toString() + index) || InfoGroupFieldConstants.CERT_TYPE.equals(infoGroupField.getFieldId())) {
			} else {
				continue;
			}
			// Field type 2 is handled as an attachment: its files are read from the page cache
			// rather than from the row.
			if (infoGroupField.getFieldType() == 2) {
				// The cache key is "field<fieldId>_<bizId>", or "_-1" for a new row. For example,
				// field 55 of a row with boid 9001 reads "field55_9001".
				String suffix = bizId + "";
				// 新增行的附件缓存key后缀为-1
				if (HRObjectUtils.isEmpty(originDyn)) {
					suffix = "-1";
				}
				List<Map<String, Object>> maps = cacheAttachMap.get("field" + infoGroupField.getFieldId() + '_' + suffix);
				if (CollectionUtils.isEmpty(maps)) {
					maps = new ArrayList<>();
				}
				// Each attachment map must have a "size" entry; its text is parsed to a Long
				// before saving.
				maps.forEach(atatchMap -> atatchMap.put("size", Long.parseLong(atatchMap.get("size").toString())));
				attachFieldMap.put(infoGroupField.getFieldKey(), maps);
				continue;
			} else if (InfoGroupFieldConstants.RSM_PTDATA.equals(infoGroupField.getFieldId())) {
				dyn.set("ptstartdate", dyObject.get("entryfield" + infoGroupField.getFieldId() + "_ptstartdate"));
				dyn.set("ptendingdate", dyObject.get("entryfield" + infoGroupField.getFieldId() + "_ptendingdate"));
				continue;
			}
			// For multi-select base data, the copied collection is emptied and refilled with one
			// entry per selected id, each loaded from cache by the property's base entity.
			if (dyObject.getDataEntityType().getProperties().get("entryfield" + infoGroupField.getFieldId()) instanceof MulBasedataProp) {
				MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) dyObject.get("entryfield" + infoGroupField.getFieldId());
				MulBasedataProp mulProp = (MulBasedataProp) dyObject.getDataEntityType().getProperties().get("entryfield" + infoGroupField.getFieldId());
				MulBasedataDynamicObjectCollection newMul = (MulBasedataDynamicObjectCollection) dyn.get(infoGroupField.getFieldKey());
				newMul.clear();
				mulBasedataDynamicObjectCollection.forEach(dynamicObject -> {
					long fbasedataid_id = dynamicObject.getLong("fbasedataid_id");
					DynamicObject newRow = newMul.addNew();
					newRow.set("fbasedataid", BusinessDataServiceHelper.loadSingleFromCache(fbasedataid_id, mulProp.getBaseEntityId()));
					newRow.set("fbasedataid_id", fbasedataid_id);
				});
			} else if (dyObject.getDataEntityType().getProperties().get("entryfield" + infoGroupField.getFieldId()) instanceof BasedataProp
					&& dyObject.getLong("entryfield" + infoGroupField.getFieldId() + "_id") != 0) {
				dyn.set(infoGroupField.getFieldKey(), dyObject.get("entryfield" + infoGroupField.getFieldId() + "_id"));
			} else {
				dyn.set(infoGroupField.getFieldKey(), dyObject.get("entryfield" + infoGroupField.getFieldId()));
			}
		}
		// 处理附件字段
		if (!attachFieldMap.isEmpty()) {
			// Existing rows bind attachments to the original row id, even when the new version's
			// id was reset to 0. New rows use the id generated above.
			if (!HRObjectUtils.isEmpty(originDyn)) {
				id = originDyn.getLong("id");
			}
			Set<String> removeUidSet = new HashSet<>();
			// "removeUid" holds a JSON set of attachment uids to remove from this row. It is not
			// cleared here, so each row of the save applies the same set.
			String removeUid = formView.getPageCache().get("removeUid");
			if (!HRStringUtils.isEmpty(removeUid)) {
				removeUidSet = SerializationUtils.fromJsonString(removeUid, Set.class);
			}
			for (String s : removeUidSet) {
				AttachmentServiceHelper.remove(pageKey, id, s);
			}

			for (Map.Entry<String, Object> attachEntry : attachFieldMap.entrySet()) {
				List<Map<String, Object>> value = (List<Map<String, Object>>) attachEntry.getValue();
				Map<String, Object> attachmentDataMap = new HashMap<>(2);
				attachmentDataMap.put(attachEntry.getKey(), value);
				// Attachments are bound per field. Each file's description is then written onto
				// the stored attachment record whose fnumber equals the file's uid.
				AttachmentServiceHelper.saveTempAttachments(pageKey, id, "hcf", attachmentDataMap);
				// 标注附件描述
				value.forEach(attach -> {
					Object description = attach.get("description");
					QFilter[] filters = {new QFilter("fnumber", "=", attach.get("uid").toString())};
					DynamicObject[] dynColl = HomCommonRepository.queryDynamicObjects("bos_attachment", "", filters);
					Arrays.stream(dynColl).forEach(dynamicObject -> {
						dynamicObject.set("fdescription", description);
					});
					SaveServiceHelper.save(dynColl);
				});
			}
		}
		// 记录行号对应的业务id
		Set<String> noHisTable = ServiceFactory.getService(IHomConfigDomainService.class).getConfigOfSet("no_his_table");
		if (noHisTable.contains(pageKey) || 0 == dyn.getLong("boid")) {
			keyIndexMap.put(index.get(), dyn.getLong("id"));
		} else {
			keyIndexMap.put(index.get(), dyn.getLong("boid"));
		}

		// 设置候选人
		dyn.set("candidate", candidateId);
		hisMultiRowEntity.add(dyn);
		// This is the only place the row index advances in the first pass.
		index.getAndIncrement();
	}

	/**
	 * Builds or reuses the certificate row for one page row and one certificate type. It reuses
	 * the last stored certificate of that type, or creates one with a fresh id when none exists.
	 */
	private void saveEducertificateInfoGroupData(IFormView formView, Map<String, List<Map<String, Object>>> cacheAttachMap, String pageKey, DynamicObjectCollection hisMultiRowEntity, DynamicObject dynamicObject, Long eduId, DynamicObjectCollection eduCertificate, Map<String, List<DynamicObject>> certMap, Map.Entry<String, List<InfoGroupEntity.InfoGroupField>> fieldEntry) {
		Map<String, Object> attachFieldMap = new HashMap<>(2);
		DynamicObject dyn;
		if (CollectionUtils.isEmpty(eduCertificate) || CollectionUtils.isEmpty(certMap.get(fieldEntry.getKey()))) {
			dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(pageKey));
			dyn.set("id", ORM.create().genLongId(pageKey));
		} else {
			List<DynamicObject> dynamicObjects = certMap.get(fieldEntry.getKey());
			dyn = dynamicObjects.get(dynamicObjects.size() - 1);
		}
		// The object is added before its fields are set; later changes still show because the
		// collection holds the same object.
		hisMultiRowEntity.add(dyn);
		dyn.set("edu", eduId);
		// The fieldEntry key is a certificate-type id as text. It is parsed to a Long to load the
		// type record, and a non-numeric key throws NumberFormatException.
		dyn.set("certtype", HomCommonRepository.queryDynamicObjectByPk("hbss_educerttype", "", Long.parseLong(fieldEntry.getKey())));
		for (InfoGroupEntity.InfoGroupField infoGroupField : fieldEntry.getValue()) {
			if (infoGroupField.getFieldType() == 2) {
				// The attachment cache key uses the page row's "entryid", or "-1" for a new row,
				// mirroring saveInfoGroupData.
				String suffix = dynamicObject.getString("entryid");
				if (dynamicObject.getLong("entryid") == 0L) {
					suffix = "-1";
				}
				List<Map<String, Object>> maps = cacheAttachMap.get("field" + infoGroupField.getFieldId() + '_' + suffix);
				if (CollectionUtils.isEmpty(maps)) {
					maps = new ArrayList<>();
				}
				maps.forEach(atatchMap -> atatchMap.put("size", Long.parseLong(atatchMap.get("size").toString())));
				attachFieldMap.put(infoGroupField.getFieldKey(), maps);
				continue;
			}
			// Certificate fields are copied as raw values, with no base-data or multi-select
			// handling.
			dyn.set(infoGroupField.getFieldKey(), dynamicObject.get("entryfield" + infoGroupField.getFieldId()));
		}

		// 处理证书附件
		if (!attachFieldMap.isEmpty()) {
			LOGGER.info("kd.hr.hom.formplugin.mobile.collect.InfoGroupDynViewMobilePlugin - saveMultiEntityByInfoGroup 351" + SerializationUtils.toJsonString(attachFieldMap));
			Set<String> removeUidSet = new HashSet<>();
			String removeUid = formView.getPageCache().get("removeUid");
			if (!HRStringUtils.isEmpty(removeUid)) {
				removeUidSet = SerializationUtils.fromJsonString(removeUid, Set.class);
			}
			for (String s : removeUidSet) {
				LOGGER.info("kd.hr.hom.formplugin.mobile.collect.InfoGroupDynViewMobilePlugin - saveMultiEntityByInfoGroup 59" + SerializationUtils.toJsonString(removeUidSet));
				AttachmentServiceHelper.remove(pageKey, dyn.getLong("id"), s);
			}

			for (Map.Entry<String, Object> attachEntry : attachFieldMap.entrySet()) {
				List<Map<String, Object>> value = (List<Map<String, Object>>) attachEntry.getValue();
				Map<String, Object> attachmentDataMap = new HashMap<>(2);
				attachmentDataMap.put(attachEntry.getKey(), value);
				LOGGER.info("kd.hr.hom.formplugin.mobile.collect.InfoGroupDynViewMobilePlugin - saveMultiEntityByInfoGroup 366" + SerializationUtils.toJsonString(attachmentDataMap));
				AttachmentServiceHelper.saveTempAttachments(pageKey, dyn.getLong("id"), "hcf", attachmentDataMap);
				value.forEach(attach -> {
					Object description = attach.get("description");
					QFilter[] filters = {new QFilter("fnumber", "=", attach.get("uid").toString())};
					DynamicObject[] dynColl = HomCommonRepository.queryDynamicObjects("bos_attachment", "", filters);
					Arrays.stream(dynColl).forEach(dy -> {
						dy.set("fdescription", description);
					});
					SaveServiceHelper.save(dynColl);
				});
			}
		}
	}

	/**
	 * 处理单个信息采集组采集信息的保存
	 *
	 * @param infoGroupConfigData 信息组配置
	 * @param formView            信息采集组视图
	 * @param onboardId           入职申请id
	 * @param infogroupnumber     信息采集组编号
	 * @param allEmpty            信息采集组下所有字段值是否为空
	 */
	@Override
	public String saveCollectToHcfByInfoGroup(InfoGroupConfigEntity infoGroupConfigData, IFormView formView,
											  Long onboardId, String infogroupnumber, AtomicBoolean allEmpty) {
		// 用来存储单据映射以及所对应的字段实体
		Map<String, List<InfoGroupEntity.InfoGroupField>> hcfSingleMap = Maps.newHashMapWithExpectedSize(3);
		// Fields of non-archive pages are grouped here by page key and saved through
		// saveHcfHomData.
		Map<String, List<InfoGroupEntity.InfoGroupField>> homEntityMap = Maps.newHashMapWithExpectedSize(3);

		// The group is found by number, ignoring case. If the config has no such group, get()
		// throws NoSuchElementException.
		List<InfoGroupEntity> infoGroupEntityList = infoGroupConfigData.getInfoGroupEntityList();
		// 信息组配置信息
		InfoGroupEntity infoGroupEntity = infoGroupEntityList.stream()
				.filter(infoGroup -> infoGroup.getInfoGroupNumber().equalsIgnoreCase(infogroupnumber))
				.findFirst().get();
		List<InfoGroupEntity.InfoGroupField> fieldStatusVerifyList = new ArrayList<>();
		Map<InfoGroupEntity.InfoGroupField, String> fieldStatusVerifyDescMap = new HashMap<>();
		// Every field is checked before any saving, so a single invalid field blocks the whole
		// group. fieldVerify is called twice for a field that reports a problem.
		infoGroupEntity.getInfoGroupFieldList().forEach(field -> {
			ICollectFieldVerifyService collectService = ServiceFactory.getService(ICollectFieldVerifyService.class);
			// 检查信息组下的所有字段为不为空
			if (!collectService.fieldIsEmpty(field, formView)) {
				allEmpty.set(false);
			}
			// 检查信息组下的必填字段为空
			if (collectService.fieldVerifyMustInput(field, formView)) {
				fieldStatusVerifyList.add(field);
			}
			// 检查界面上的状态(无效值等)，则给予对应的提示
			if (HRStringUtils.isNotEmpty(collectService.fieldVerify(field, formView, infoGroupEntity.getInfoGroupFieldList()))) {
				fieldStatusVerifyDescMap.put(field, collectService.fieldVerify(field, formView, infoGroupEntity.getInfoGroupFieldList()));
			}
			String pageKey = field.getPageKey();
			// 跳过标准信息字段
			if ("hom_standardfield".equals(pageKey)) {
				return;
			} else if (pageKey.contains("hcf_")) {
				// 如果是选择档案实体的字段统一获取
				fillEntityMap(hcfSingleMap, field, pageKey);
			} else {
				// 如果是候选人页面的字段统一获取
				fillEntityMap(homEntityMap, field, pageKey);
			}
		});
		// 以下三个不能同时存在，故使用tipNotification和return
		// 必填但未没填
		if (!CollectionUtils.isEmpty(fieldStatusVerifyList)) {
			// Return "1" means validation failed and a tip was shown. "2" means nothing was
			// entered, and "0" means the data was saved.
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(String.format(ResManager.loadKDString("以下信息为必填，请填写：%s", "AbstractCollectDynViewPlugin_2", "hr-hom-formplugin", new Object[0]),
					fieldStatusVerifyList.stream().map(InfoGroupEntity.InfoGroupField::getFieldName).collect(Collectors.joining("、"))));
			formView.showTipNotification(stringBuilder.toString());
			return "1";
		}
		// 不可用状态的数据
		if (!fieldStatusVerifyDescMap.isEmpty()) {
			// One tip is shown per field with an invalid value, then the method stops without
			// saving.
			fieldStatusVerifyDescMap.forEach((infoGroupField, desc) ->
					formView.showTipNotification(desc));
			return "1";
		}
		// 未输入任何值，不保存，直接退出
		if (allEmpty.get() && !infoGroupEntity.getInfoGroupNumber().equalsIgnoreCase(InfoGroupEnum.JOB_CARD_INFO.getNumber())) {
			// The job card group is saved even when every field is empty.
			return "2";
		}
		// 从父页面中获取的candidateId
		Long candidateId = (Long) formView.getParentView().getModel().getDataEntity().getLong("onboard.candidate.id");
		// 处理entity为档案实体的字段采集信息
		for (Map.Entry<String, List<InfoGroupEntity.InfoGroupField>> singleEntry : hcfSingleMap.entrySet()) {
			// The candidate id comes from the parent form's onboarding record, not from the
			// onboardId argument.
			String pageKey = singleEntry.getKey();
			saveHcfSingleData(formView, pageKey, candidateId, singleEntry.getValue());
		}
		// 处理entity为HOM实体的字段采集信息
		for (Map.Entry<String, List<InfoGroupEntity.InfoGroupField>> homEntry : homEntityMap.entrySet()) {
			String pageKey = homEntry.getKey();
			saveHcfHomData(formView, pageKey, onboardId, homEntry.getValue());
		}
		return "0";
	}

	/**
	 * Writes form values onto the onboarding-side record. The record is loaded by the parent
	 * form's onboard.id, while onboardId is used only to bind attachments.
	 */
	@Override
	public void saveHcfHomData(IFormView iFormView, String pageKey, Long onboardId, List<InfoGroupEntity.InfoGroupField> fieldList) {
		DynamicObject homEntity = HomCommonRepository
				.queryDynamicObjectByPk(pageKey, "", ((Long) iFormView.getParentView().getModel().getDataEntity().getLong("onboard.id")));

		for (InfoGroupEntity.InfoGroupField infoGroupField : fieldList) {
			// Attachment fields are bound to the field's page key and onboardId. Uids listed in
			// "removeUid" are then removed, and the list is cleared so later calls do not repeat
			// the removal.
			if (infoGroupField.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH.getFieldType())) {
				AttachmentPanel attachmentPanel = (AttachmentPanel) iFormView.getControl("field" + infoGroupField.getFieldId());
				List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
				// 附件大小转为Long
				attachmentData.forEach(atatchMap -> atatchMap.put("size", Long.parseLong(atatchMap.get("size").toString())));
				Map<String, Object> objectObjectHashMap = new HashMap<>(2);
				objectObjectHashMap.put(infoGroupField.getFieldKey(), attachmentData);
				LOGGER.info("kd.hr.hom.business.domain.service.impl.collect.SyncCollectToHcfImpl - saveHcfHomData" + SerializationUtils.toJsonString(objectObjectHashMap));
				AttachmentServiceHelper.saveTempAttachments(infoGroupField.getPageKey(), onboardId, "hom", objectObjectHashMap);

				// 移除附件
				Set<String> removeUidSet = Sets.newHashSetWithExpectedSize(3);
				String removeUid = iFormView.getPageCache().get("removeUid");
				if (!HRStringUtils.isEmpty(removeUid)) {
					removeUidSet = SerializationUtils.fromJsonString(removeUid, Set.class);
				}
				for (String s : removeUidSet) {
					AttachmentServiceHelper.remove(pageKey, onboardId, s);
				}
				iFormView.getPageCache().put("removeUid", "");
				continue;
			}
			IDataEntityProperty iDataEntityProperty = homEntity.getDataEntityType().getProperties().get(infoGroupField.getFieldKey());
			// 基础资料字段值为空时，按_id取值
			if (iDataEntityProperty instanceof BasedataProp && HRObjectUtils
					.isEmpty(iFormView.getModel().getValue("field" + infoGroupField.getFieldId()))) {
				homEntity.set(infoGroupField.getFieldKey(), iFormView.getModel().getDataEntity()
						.get("field" + infoGroupField.getFieldId() + "_id"));
				continue;
			}
			homEntity.set(infoGroupField.getFieldKey(),
					iFormView.getModel().getValue("field" + infoGroupField.getFieldId()));
		}
		// All field changes are written in one update after the loop.
		HomCommonRepository.updateDynamicObject(pageKey, homEntity);
	}

	/**
	 * Saves one archive page for the candidate. The address page rewrites all address rows in a
	 * transaction; any other page saves a single row built from the stored one plus the form
	 * values.
	 */
	@Override
	public void saveHcfSingleData(IFormView iFormView, String pageKey, Long candidateId, List<InfoGroupEntity.InfoGroupField> fieldList) {
		if ("hcf_canaddress".equals(pageKey)) {
			// 地址信息采集时，需要比对数据后进行处理
			DynamicObjectCollection hisMultiRowEntity = IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, pageKey);
			if (HRObjectUtils.isEmpty(hisMultiRowEntity)) {
				hisMultiRowEntity = new DynamicObjectCollection();
			}

			// 先删后存：保存失败时回滚删除，地址不丢失
			try (TXHandle txHandle = TX.required()) {
				IHomToHcfAppService.getInstance().deleteRowEntity(pageKey, new ArrayList<>(Collections.singleton(candidateId)));
				DynamicObjectCollection multiRowEntity = new DynamicObjectCollection();
				Map<String, DynamicObjectCollection> map = new HashMap<>();
				// Old rows are grouped by address-type id, and rows without a type are dropped.
				Map<String, List<DynamicObject>> collect = hisMultiRowEntity.stream().filter(dynamicObject -> !HRObjectUtils.isEmpty(dynamicObject.get("addresstype"))).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("addresstype.id")));
				// 按配置的地址类型逐个处理
				String confVal = ServiceFactory.getService(IHomConfigService.class).getConfVal("address_type_str", InfoGroupFieldConstants.ADDRESS_TYPE_DEFAULT_STR);
				// Each configured type is handled in turn. For example, "1,2" builds at most one
				// row for type "1" and one for type "2".
				String[] addressTypeArr = confVal.split(",");
				for (String addressType : addressTypeArr) {
					saveAddress(pageKey, candidateId, iFormView.getModel(), addressType, multiRowEntity, collect);
				}
				// 批量保存
				map.put(pageKey, multiRowEntity);
				List<Map<String, DynamicObjectCollection>> list = new ArrayList<>();
				list.add(map);
				Map<String, Object> saveResult = IHomToHcfAppService.getInstance().saveOrUpdateCandidates(list);
				if (!(Boolean) saveResult.get("success")) {
					txHandle.markRollback();
					LOGGER.error("save address fail, pageKey: " + pageKey + ", message: " + saveResult.get("message"));
				}
			}
		} else {
			// The stored row is copied except for id and sourcevid. Its boid and candidate are
			// carried into the new version.
			DynamicObject singleRowEntity = IHomToHcfAppService.getInstance().getSingleRowEntity(candidateId, pageKey);
			DynamicObject personBaseDyNew = null;
			personBaseDyNew = new DynamicObject(MetadataServiceHelper.getDataEntityType(pageKey));
			if (!HRObjectUtils.isEmpty(singleRowEntity)) {
				HRDynamicObjectUtils.copy(singleRowEntity, personBaseDyNew, IGNORE_FIELD);
			} else {
				singleRowEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType(pageKey));
			}
			personBaseDyNew.set("boid", HRObjectUtils.isEmpty(singleRowEntity) ? null : singleRowEntity.getLong("boid"));
			personBaseDyNew.set("candidate", HRObjectUtils.isEmpty(singleRowEntity) ? candidateId : singleRowEntity.get("candidate"));
			Map<String, Object> attach = new HashMap<>();

			for (InfoGroupEntity.InfoGroupField infoGroupField : fieldList) {
				if (infoGroupField.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH.getFieldType())) {
					AttachmentPanel attachmentPanel = (AttachmentPanel) iFormView.getControl("field" + infoGroupField.getFieldId());
					attach.put(infoGroupField.getFieldKey(), attachmentPanel.getAttachmentData());
					continue;
				}
				IDataEntityProperty iDataEntityProperty = personBaseDyNew.getDataEntityType().getProperties().get(infoGroupField.getFieldKey());
				// 基础资料字段值为空时，按_id取值
				if (iDataEntityProperty instanceof BasedataProp && HRObjectUtils.isEmpty(iFormView.getModel().getValue("field" + infoGroupField.getFieldId()))) {
					// An empty base-data value is stored through the "_id" property using the raw
					// id from the form's data entity.
					personBaseDyNew.set(infoGroupField.getFieldKey() + "_id", iFormView.getModel().getDataEntity().get("field" + infoGroupField.getFieldId() + "_id"));
				} else {
					personBaseDyNew.set(infoGroupField.getFieldKey(), iFormView.getModel().getValue("field" + infoGroupField.getFieldId()));
				}
			}
			Map<Long, DynamicObject> personMap = new HashMap<>(2);
			personMap.put(candidateId, personBaseDyNew);
			// If the save fails, the error is logged and the method returns without binding
			// attachments.
			Map<String, Object> result = IHomToHcfAppService.getInstance().saveHisSingleRowEntity(personMap, pageKey);
			if (!(Boolean) result.get("success")) {
				LOGGER.error("candidate Info Save Fail, ", result.get("message").toString());
				return;
			}
			// The row is read again after saving so attachments are bound to the id of the saved
			// version.
			AttachmentServiceHelper.saveTempAttachments(pageKey, IHomToHcfAppService.getInstance().getSingleRowEntity(candidateId, pageKey).getLong("id"), "hcf", attach);
		}
	}
}
