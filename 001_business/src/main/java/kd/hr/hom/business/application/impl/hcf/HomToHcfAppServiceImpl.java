/*
 * Copies a re-hired person's earlier data onto their new recruitment candidate record in the
 * recruitment platform (hcf), and wraps a set of remote calls to that platform's IHCFService.
 * syncCandidateInfo starts from the person's previous hcf candidate, and syncPersonInfo starts
 * from personnel data returned by the hrpi service keyed by entity name. Both walk every info
 * group, group its fields by page key, and send each page key to a single-row or multi-row copier.
 * Single-row copiers fill only fields still empty on the target. Multi-row copiers write only when
 * the target has no rows yet. Attachment files are re-staged through the temp file cache and
 * uploaded against the new record ids.
 */
package kd.hr.hom.business.application.impl.hcf;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.hrpi.IHomToHrpiAppService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.business.domain.service.impl.collect.SyncCollectToHcfImpl;
import kd.hr.hom.common.enums.InfoGroupFieldTypeEnum;
import kd.hr.hom.common.enums.ViewTypeEnum;
import kd.sdk.hr.hom.common.InfoGroupEntity;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 功能描述：入职调用招聘中台(hcf)相关接口
 */
public class HomToHcfAppServiceImpl implements IHomToHcfAppService {

    private static final Log LOGGER = LogFactory.getLog(SyncCollectToHcfImpl.class);
    /** 附件服务接口 */
    private final static HRBaseServiceHelper ATTACHEMENT_SERVICE_HELPER = new HRBaseServiceHelper("bos_attachment");
    /**
     * Field names skipped by every HRDynamicObjectUtils.copy call here, so copied rows never carry
     * the source's identity values; boid and id are then set explicitly where they are needed.
     */
    private static final Set<String> IGNORE_FIELD = Sets.newHashSet("boid", "id", "sourcevid", "purposemulbase");
    /** 招聘中台实体前缀 */
    private static final String HCF_PRE = "hcf_";
    /** 入职实体前缀 */
    private static final String HOM_PRE = "hom_";

    /**
     * Every remote wrapper in this class calls HRMServiceHelper.invokeHRMPService on app "hcf" and
     * service "IHCFService", passing its arguments in order as an Object array, and casts the
     * untyped result to the declared return type.
     */
    @Override
    public Map<String, DynamicObjectCollection> getCandidate(Long id, Map<String, String> entityFields, Long vid) {
        return (Map<String, DynamicObjectCollection>)HRMServiceHelper.invokeHRMPService("hcf", "IHCFService", "getCandidate", new Object[]{ id, entityFields, vid });
    }

    @Override
    public DynamicObject getSingleRowEntity(Long id, String entityNumber) {
        return (DynamicObject) HRMServiceHelper.invokeHRMPService("hcf", "IHCFService", "getSingleRowEntity", new Object[]{ id, entityNumber });
    }

    /**
     * The returned map is read elsewhere in this class through its "success" Boolean and, on
     * failure, its "message" entry.
     */
    @Override
    public Map<String, Object> saveHisSingleRowEntity(Map<Long, DynamicObject> personMap, String entityNumber) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hcf", "IHCFService", "saveHisSingleRowEntity",
            new Object[]{ personMap, entityNumber });
    }

    @Override
    public DynamicObjectCollection getHisMultiRowEntity(Long id, String entityNumber) {
        return (DynamicObjectCollection) HRMServiceHelper.invokeHRMPService("hcf", "IHCFService",
            "getHisMultiRowEntity", new Object[]{ id, entityNumber });
    }

    @Override
    public Map<String, Object> saveMultiRowEntityWithoutDelete(Map<Long, DynamicObjectCollection> entities,
                                                               String entityNumber) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hcf", "IHCFService",
            "saveMultiRowEntityWithoutDelete", new Object[]{ entities, entityNumber });
    }

    /**
     * Used for edu certificates and for entities listed in the no_his_table config, as opposed to
     * saveOrUpdateCandidates for the remaining multi-row entities.
     */
    @Override
    public Map<String, Object> saveMultiRowEntity(Map<Long, DynamicObjectCollection> entities,
                                                  String entityNumber) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hcf", "IHCFService",
            "saveMultiRowEntity", new Object[]{ entities, entityNumber });
    }

    @Override
    public Map<String, Object> saveHisMultiRowEntity(Map<Long, DynamicObjectCollection> entities,
                                                                               String entityNumber) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hcf", "IHCFService",
            "saveHisMultiRowEntity", new Object[]{ entities, entityNumber });
    }

    /**
     * Loads bos_attachment rows for one target id, with bill type and panel read from typeDy; a
     * null or zero id short-circuits to a new empty list without querying.
     */
    @Override
    public List<DynamicObject> queryAttach(Long targetId, DynamicObject typeDy) {
            if(targetId != null && targetId != 0){
                String entityName = typeDy.getString("entityname");
                String attachmentpanel = typeDy.getString("attachmentpanel");
                QFilter filter = new QFilter("finterid", "in", String.valueOf(targetId))
                        .and(new QFilter("fbilltype", "=", entityName).and(new QFilter("fattachmentpanel", "=", attachmentpanel)));
                DynamicObject[] dys = ATTACHEMENT_SERVICE_HELPER.loadDynamicObjectArray(new QFilter[]{ filter });
                return Lists.newArrayList(dys);
            }
            return new ArrayList<>();
    }

    /**
     * Same lookup but matching any of several panel keys; returns an empty list when the id is
     * null or 0 or the key set is empty.
     */
    @Override
    public List<DynamicObject> queryAttach(Long targetId, Set<String> attachmentpanelKeys, String entityNumber) {
        if(targetId != null && targetId != 0 && !CollectionUtils.isEmpty(attachmentpanelKeys)){
            QFilter filter = new QFilter("finterid", "=", String.valueOf(targetId))
                    .and(new QFilter("fbilltype", "=", entityNumber).and(new QFilter("fattachmentpanel", "in", attachmentpanelKeys)));
            DynamicObject[] dys = ATTACHEMENT_SERVICE_HELPER.loadDynamicObjectArray(new QFilter[]{ filter });
            return Lists.newArrayList(dys);
        }
        return new ArrayList<>();
    }

    /**
     * Batch form over many target ids for a single panel, with no guard, so it always runs the
     * query.
     */
    @Override
    public List<DynamicObject> queryAttach(Set<String> targetIds, DynamicObject typeDy, String attach) {
        String entityName = typeDy.getString("entityname");
        QFilter filter = new QFilter("finterid", "in", targetIds).and(new QFilter("fbilltype", "=", entityName).and(new QFilter("fattachmentpanel", "=", attach)));
        DynamicObject[] dys = ATTACHEMENT_SERVICE_HELPER.loadDynamicObjectArray(new QFilter[]{ filter });
        return Lists.newArrayList(dys);
    }



    /**
     * Takes a list of maps from entity name to rows; the multi-row copiers below pass a
     * one-element list holding a single entity and read "success" from the result.
     */
    @Override
    public Map<String, Object> saveOrUpdateCandidates(List<Map<String, DynamicObjectCollection>> candidates) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hcf", "IHCFService"
                , "saveOrUpdateCandidates", new Object[]{ candidates });    }

    @Override
    public Map<String, Object> deleteById(Long id, String entityName) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hcf", "IHCFService"
                , "deleteById", new Object[]{ id, entityName });
    }

    @Override
    public DynamicObjectCollection getHisMultiRowEntity(Long id, String entityNumber, QFilter[] filters) {
        return (DynamicObjectCollection) HRMServiceHelper.invokeHRMPService("hcf", "IHCFService",
                "getHisMultiRowEntity", new Object[]{id, entityNumber, filters});
    }

    /**
     * Calls the remote method name "deletebyidnohis" spelled in lower case, unlike the method name
     * here.
     */
    @Override
    public Map<String, Object> deleteByIdNoHis(Long id, String entityName) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hcf", "IHCFService"
                , "deletebyidnohis", new Object[]{ id, entityName });
    }

    @Override
    public void deleteRowEntity(String entityName, List<Long> candidateIds) {
        HRMServiceHelper.invokeHRMPService("hcf", "IHCFService"
                , "deleteRowEntity", new Object[]{entityName, candidateIds});
    }

    @Override
    public void saveCandidateInfo(Map<String, DynamicObjectCollection> candidateInfo, Long candidateId) {
        HRMServiceHelper.invokeHRMPService("hcf", "IHCFService"
                , "saveCandidateInfo", new Object[]{candidateInfo, candidateId});
    }

    /**
     * Narrows the candidate's multi-row history to the row whose own id matches by passing a
     * single id filter to the three-argument overload.
     */
    @Override
    public DynamicObjectCollection getHisMultiRowEntityById(Long id, Long candidateId, String entityName) {
        QFilter filter = new QFilter("id", "=", id);
        return  this.getHisMultiRowEntity(candidateId, entityName, new QFilter[]{filter});
    }

    @Override
    public DynamicObject getById(Long id, String entityName) {
        return (DynamicObject) HRMServiceHelper.invokeHRMPService("hcf", "IHCFService",
                "getById", new Object[]{ id, entityName });
    }

    /**
     * Runs only for a repeat onboarding (viewtype matches the AGAIN code, case-insensitive) with
     * automaticinfo switched on, and only when the linked person has an earlier candidate. Each
     * info group's hcf page keys are copied from that earlier candidate to the bill's current
     * candidate.
     */
    @Override
    public void syncCandidateInfo(DynamicObject onbrdBill) {
        LOGGER.info("###syncCandidateInfo-start {}", onbrdBill.getString("id"));
        if (!ViewTypeEnum.AGAIN.getCode().equalsIgnoreCase(onbrdBill.getString("viewtype")) || !onbrdBill.getBoolean("automaticinfo")) {
            return;
        }
        // Both the person link and that person's candidate must be present; otherwise nothing is
        // synced.
        if (HRObjectUtils.isEmpty(onbrdBill.getDynamicObject("personfield")) || HRObjectUtils.isEmpty(onbrdBill.getDynamicObject("personfield.candidate"))) {
            return;
        }

        LOGGER.info("start sync candidate info");
        //上次招聘中台候选人id
        Long originalCandidate = onbrdBill.getLong("personfield.candidate.id");
        // An earlier candidate id of 0 means there is no source to copy from.
        if(originalCandidate == 0){
            LOGGER.info("candidate not exit");
            return;
        }
        //当前招聘中台候选人id
        Long targetCandidate = onbrdBill.getLong("candidate.id");

        // 所有信息项分组集合
        List<InfoGroupEntity> allInfoGroupEntity = ServiceFactory.getService(ICollectService.class).getAllInfoGroupEntity();
        allInfoGroupEntity.forEach(infoGroupEntity -> {
            // 获取信息项分组内所有字段
            List<InfoGroupEntity.InfoGroupField> infoGroupFieldList = infoGroupEntity.getInfoGroupFieldList();

            // 获取分组内表基本信息的字段列表，再过滤出entityName
            Map<String, List<InfoGroupEntity.InfoGroupField>> entityNameMap = infoGroupFieldList.stream()
                    .filter(infoGroupField -> infoGroupField.getPageKey().contains(HCF_PRE))
                    .collect(Collectors.groupingBy(InfoGroupEntity.InfoGroupField::getPageKey));
            // 若该分组不含表单基本信息的字段则终止
            if (entityNameMap.isEmpty()) {return;}

            // 保存单笔或多笔
            for(Map.Entry<String, List<InfoGroupEntity.InfoGroupField>> entityNameEntry : entityNameMap.entrySet()) {
                //实体
                String entityName =  entityNameEntry.getKey();
                LOGGER.info("###syncCandidateInfo entity {}", entityName);
                //字段
                List<InfoGroupEntity.InfoGroupField> fieldList = entityNameEntry.getValue();

                // Groups flagged as multiple use the row-list copier; hcf_canaddress is also
                // routed there even when its group is single, so addresses are always handled as a
                // list.
                if (infoGroupEntity.isMultipleEntity()) {
                    saveCandidateMultiEntity(originalCandidate, targetCandidate, entityName, fieldList);
                } else {
                    if("hcf_canaddress".equals(entityName)){
                        saveCandidateMultiEntity(originalCandidate, targetCandidate, entityName, fieldList);
                    }else{
                        saveCandidateSingleEntity(originalCandidate, targetCandidate, entityName, fieldList);
                    }
                }
            }
        });
        LOGGER.info("sync candidate info success");
    }

    /**
     * Same gating as syncCandidateInfo, except that only the person link is required. The source
     * is the hrpi data for the person, which maps entity names to row lists. For each group, hom
     * page keys are written back onto the onboarding bill first, then hcf page keys onto the
     * current candidate.
     */
    @Override
    public void syncPersonInfo(DynamicObject onbrdBill) {
        LOGGER.info("###syncPersonInfo-start {}", onbrdBill.getString("id"));
        if (!ViewTypeEnum.AGAIN.getCode().equalsIgnoreCase(onbrdBill.getString("viewtype")) || !onbrdBill.getBoolean("automaticinfo")) {
            return;
        }
        if (HRObjectUtils.isEmpty(onbrdBill.getDynamicObject("personfield"))) {
            return;
        }

        LOGGER.info("start sync candidate info");
        //人员信息id
        long employeeId = onbrdBill.getLong("personfield.id");
        //查询人员信息 hrpi
        Map<String, List<DynamicObject>> personMap = IHomToHrpiAppService.getInstance().getHCFInfoForReOnboard(employeeId);
        if(personMap.isEmpty()){
            return;
        }

        //当前招聘中台候选人id
        Long targetCandidate = onbrdBill.getLong("candidate.id");

        // 所有信息项分组集合
        List<InfoGroupEntity> allInfoGroupEntity = ServiceFactory.getService(ICollectService.class).getAllInfoGroupEntity();
        allInfoGroupEntity.forEach(infoGroupEntity -> {
            // 获取信息项分组内所有字段
            List<InfoGroupEntity.InfoGroupField> infoGroupFieldList = infoGroupEntity.getInfoGroupFieldList();

            // 获取分组内表基本信息的字段列表，再过滤出entityName
            Map<String, List<InfoGroupEntity.InfoGroupField>>  homEntityNameMap = infoGroupFieldList.stream()
                    .filter(infoGroupField -> infoGroupField.getPageKey().contains(HOM_PRE))
                    .collect(Collectors.groupingBy(InfoGroupEntity.InfoGroupField::getPageKey));
            // hom单据逻辑不同
            for(Map.Entry<String, List<InfoGroupEntity.InfoGroupField>> homEntry  : homEntityNameMap.entrySet()) {
                List<InfoGroupEntity.InfoGroupField> fieldList = homEntry.getValue();
                // Each hom page key bucket triggers a pass over every hom-prefixed entry in
                // personMap; the bucket only decides which field keys get filled.
                savePersonHomInfo(onbrdBill, personMap, fieldList);
            }

            // 获取分组内表基本信息的字段列表，再过滤出entityName
            Map<String, List<InfoGroupEntity.InfoGroupField>> entityNameMap = infoGroupFieldList.stream()
                    .filter(infoGroupField -> infoGroupField.getPageKey().contains(HCF_PRE))
                    .collect(Collectors.groupingBy(InfoGroupEntity.InfoGroupField::getPageKey));

            // 保存单笔或多笔
            for(Map.Entry<String, List<InfoGroupEntity.InfoGroupField>> entityNameEntry : entityNameMap.entrySet()) {
                //实体
                String entityName = entityNameEntry.getKey();
                LOGGER.info("###syncPersonInfo entity {}", entityName);
                //字段
                List<InfoGroupEntity.InfoGroupField> fieldList = entityNameEntry.getValue();

                // Dispatch mirrors syncCandidateInfo, with hcf_canaddress forced to the multi-row
                // path; the copiers read source rows from personMap by entity name instead of
                // loading them remotely.
                if (infoGroupEntity.isMultipleEntity()) {
                    savePersonMultiEntity(personMap, targetCandidate, entityName, fieldList);
                } else {
                    if("hcf_canaddress".equals(entityName)){
                        savePersonMultiEntity(personMap, targetCandidate, entityName, fieldList);
                    }else{
                        savePersonSingleEntity(personMap, targetCandidate, entityName, fieldList);
                    }
                }
            }
        });
        LOGGER.info("###syncPersonInfo-end {}", onbrdBill.getString("id"));
    }

    /**
     * Fills empty, non-attachment fields of the onboarding bill from every hom-prefixed row list
     * in personMap, saving the bill after each source row. A field is written only while still
     * empty, so the first source row that supplies a value wins; for example, if the bill's field
     * is blank and two rows hold A and B, it ends as A.
     */
    private void savePersonHomInfo(DynamicObject targetDyn, Map<String, List<DynamicObject>> personMap
            , List<InfoGroupEntity.InfoGroupField> fieldList) {
        LOGGER.info("###savePersonHomInfo-start");
        //需要保存的，hom单据
        Map<String, List<DynamicObject>> homMap = personMap.keySet().stream().filter(item -> item.contains(HOM_PRE)).collect(Collectors.toMap(item -> item, personMap::get));

        for (List<DynamicObject> hisDyns : homMap.values()) {
            for (DynamicObject hisDyn : hisDyns) {
                String entityName = "hom_onbrdbillbase";
                for (InfoGroupEntity.InfoGroupField infoGroupField : fieldList) {
                    if (infoGroupField.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH.getFieldType())) {
                        continue;
                    }
                    if (!HRObjectUtils.isEmpty(targetDyn.get(infoGroupField.getFieldKey()))) {
                        continue;
                    }
                    targetDyn.set(infoGroupField.getFieldKey(), hisDyn.get(infoGroupField.getFieldKey()));
                }
                //保存
                HomCommonRepository.saveOne(entityName, targetDyn);
            }
        }
    }

    /**
     * Copies attachments for one attachment field from hisDyn to targetDyn, but only when
     * targetDyn has none for that field and hisDyn has some, so existing target files are never
     * duplicated or replaced.
     */
    private void syncAttachment(DynamicObject targetDyn, String entityName, DynamicObject hisDyn
            , FileService attachmentFileService, InfoGroupEntity.InfoGroupField infoGroupField) {
        //文件缓存
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        //附件
        Map<String, List<Map<String, Object>>> attachmentMap = new HashMap<>(2);
        // 当前页面现有附件
        List<Map<String, Object>> targetAttachments = AttachmentServiceHelper.getAttachments(infoGroupField.getPageKey(), targetDyn.getLong("id"), infoGroupField.getFieldKey());
        //人员的附件
        List<Map<String, Object>> attachments =  AttachmentServiceHelper.getAttachments(infoGroupField.getPageKey(), hisDyn.getLong("id"), infoGroupField.getFieldKey());
        // Each attachment map is rewritten to point at the target record: both the attachment and
        // bill primary keys become targetDyn's id.
        if(HRCollUtil.isEmpty(targetAttachments) && !HRCollUtil.isEmpty(attachments)){
            // 设置附件的单据id
            attachments.forEach(attMap -> attMap.put("attPkId", targetDyn.getLong("id")));
            attachments.forEach(attMap -> attMap.put("billPkId", targetDyn.getLong("id")));
            //附件格式转换
            attachments.forEach(attMap -> {
                // A non-null lastModified is converted from Timestamp to epoch milliseconds.
                if(!Objects.isNull(attMap.get("lastModified"))){
                    attMap.put("lastModified", ((Timestamp)attMap.get("lastModified")).getTime());
                }
                String url = (String) attMap.get("url");
                // Entries whose url lacks the marker keep their original url and are uploaded with
                // only the id and date changes.
                if (!url.contains("&kdedcba")) {
                    return;
                }
                // The url is cut at the marker, and its "path" query parameter is used to stream
                // the stored file from the attachment file service.
                url = url.substring(0, url.indexOf("&kdedcba"));
                String path = UrlUtil.getParam(url, "path");
                InputStream inputStream = attachmentFileService.getInputStream(path);
                // The stream is re-saved into the temp file cache under the attachment's name with
                // a timeout argument of 2*60*60 = 7200, and the resulting full url replaces the
                // old one.
                String tempFileUrl = tempFileCache.saveAsFullUrl((String) attMap.get("name"), inputStream,2*60 * 60);
                attMap.put("url", tempFileUrl);
            });
            attachmentMap.put(infoGroupField.getFieldKey(), attachments);
        }
        // The map holds at most one entry, keyed by this field, and is uploaded against
        // targetDyn's id under the given entity name.
        if (!attachmentMap.isEmpty()) {
            for (Map.Entry<String, List<Map<String, Object>>> attachmentEntry : attachmentMap.entrySet()) {
                AttachmentServiceHelper.upload(entityName, targetDyn.getLong("id"), attachmentEntry.getKey(), attachmentEntry.getValue());
            }
        }
    }


    /**
     * Copies all rows of a multi-row entity from the earlier candidate to the current one, but
     * only if the current candidate has no rows and the earlier one has some. Every copied row
     * gets a fresh generated id and the target candidate_id, and its attachments are re-uploaded
     * through syncMultiAttachment.
     */
    private void saveCandidateMultiEntity(Long originalCandidate, Long targetCandidate, String entityName
            , List<InfoGroupEntity.InfoGroupField> fieldList) {
        LOGGER.info("###saveCandidateMultiEntity-start");
        DynamicObjectCollection currentDyn = IHomToHcfAppService.getInstance().getHisMultiRowEntity(targetCandidate, entityName);
        DynamicObjectCollection hisDyn = IHomToHcfAppService.getInstance().getHisMultiRowEntity(originalCandidate, entityName);
        if (HRCollUtil.isEmpty(currentDyn) && !HRCollUtil.isEmpty(hisDyn)) {
            LOGGER.info("start sync candidate info {}", entityName);
            //保存
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            //文件缓存
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            //所有人员教育经历
            if("hcf_educertificate".equalsIgnoreCase(entityName)){
                // Edu certificates point at education rows through edu.id, so the earlier
                // candidate's education ids must be translated to the current candidate's
                // education ids before copying.
                DynamicObjectCollection currentEdu = IHomToHcfAppService.getInstance().getHisMultiRowEntity(targetCandidate, "hcf_caneduexp");
                DynamicObjectCollection hisEdu = IHomToHcfAppService.getInstance().getHisMultiRowEntity(originalCandidate, "hcf_caneduexp");
                // If the two education lists differ in size, no reliable pairing exists, and the
                // method returns without writing any certificate.
                Map<Long, Long> eduMap = new HashMap<>();
                AtomicInteger index = new AtomicInteger(0);
                //先对比
                if(currentEdu.size() != hisEdu.size()){
                    //不写入
                    return;
                }
                //排序
                List<DynamicObject> currentEduList = currentEdu.stream().sorted(Comparator.comparing(dy -> dy.getDate("admissiondate")))
                        .sorted(Comparator.comparing(dy -> dy.getString("graduateschool.number")))
                        .sorted(Comparator.comparing(dy -> dy.getString("schoolrecord")))
                        .sorted(Comparator.comparing(dy -> dy.getString("major")))
                        .collect(Collectors.toList());
                // Stream sorting is stable, so the final order is by major, ties broken by
                // schoolrecord, then graduate school number, then admission date. Both sides are
                // sorted the same way so equal positions pair up.
                List<DynamicObject> hisEduList = hisEdu.stream().sorted(Comparator.comparing(dy -> dy.getDate("admissiondate")))
                        .sorted(Comparator.comparing(dy -> dy.getString("graduateschool.number")))
                        .sorted(Comparator.comparing(dy -> dy.getString("schoolrecord")))
                        .sorted(Comparator.comparing(dy -> dy.getString("major")))
                        .collect(Collectors.toList());
                // Rows are paired by position: with two rows each, the earlier list's first id
                // maps to the current list's first id and its second to the second. A certificate
                // whose edu.id is missing from the map gets a null edu_id.
                hisEduList.forEach(his -> {
                    eduMap.put(his.getLong("id"), currentEduList.get(index.getAndIncrement()).getLong("id"));
                });
                //多笔内容转换
                DynamicObjectCollection hisMultiRowEntity = new DynamicObjectCollection();
                Map<Long, DynamicObjectCollection> map = new HashMap<>();
                hisDyn.forEach(originDyn -> {
                    Map<String, List<Map<String, Object>>> attachmentMap = new HashMap<>(2);
                    DynamicObject targetDyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
                    HRDynamicObjectUtils.copy(originDyn, targetDyn, IGNORE_FIELD);
                    targetDyn.set("candidate_id", targetCandidate);
                    // The new id is assigned before syncMultiAttachment runs, because attachments
                    // are uploaded against this id.
                    targetDyn.set("id", ORM.create().genLongId(entityName));
                    targetDyn.set("edu_id", eduMap.get(originDyn.getLong("edu.id")));
                    syncMultiAttachment(entityName, fieldList, attachmentFileService, tempFileCache, originDyn, attachmentMap, targetDyn);
                    hisMultiRowEntity.add(targetDyn);
                });
                map.put(targetCandidate, hisMultiRowEntity);
                IHomToHcfAppService.getInstance().saveMultiRowEntity(map, entityName);
                return;
            }

            //多笔内容转换
            DynamicObjectCollection hisMultiRowEntity = new DynamicObjectCollection();
            Map<Long, DynamicObjectCollection> map = new HashMap<>();
            hisDyn.forEach(originDyn -> {
                Map<String, List<Map<String, Object>>> attachmentMap = new HashMap<>(2);
                DynamicObject targetDyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
                HRDynamicObjectUtils.copy(originDyn, targetDyn, IGNORE_FIELD);
                targetDyn.set("candidate_id", targetCandidate);
                targetDyn.set("id", ORM.create().genLongId(entityName));
                syncMultiAttachment(entityName, fieldList, attachmentFileService, tempFileCache, originDyn, attachmentMap, targetDyn);
                hisMultiRowEntity.add(targetDyn);
            });
            map.put(targetCandidate, hisMultiRowEntity);
            // Entities named in the no_his_table config are saved with saveMultiRowEntity; all
            // others go through saveOrUpdateCandidates as a one-entity list, and failure is only
            // logged.
            Set<String> noHisTable = getConfigSet("no_his_table");
            if(noHisTable.contains(entityName)){
                IHomToHcfAppService.getInstance().saveMultiRowEntity(map, entityName);
            }else{
                Map<String, DynamicObjectCollection>  mapParam= new HashMap<>(2);
                mapParam.put(entityName,hisMultiRowEntity);
                List<Map<String, DynamicObjectCollection>> list = new ArrayList(1);
                list.add(mapParam);
                Map<String, Object> saveResult = IHomToHcfAppService.getInstance().saveOrUpdateCandidates(list);
                if (!((Boolean)saveResult.get("success"))) {
                    LOGGER.info("save fail {}");
                }
            }
            LOGGER.info("sync candidate info {} success", entityName);
        }
    }

    /**
     * Counterpart of saveCandidateMultiEntity that takes source rows from the hrpi map by entity
     * name. The same empty-target and edu pairing rules apply, and no attachments are copied.
     */
    private void savePersonMultiEntity(Map<String, List<DynamicObject>> hisDynMap, Long targetCandidate, String entityName
            , List<InfoGroupEntity.InfoGroupField> fieldList) {
        LOGGER.info("###savePersonMultiEntity-start");
        DynamicObjectCollection currentDyn = IHomToHcfAppService.getInstance().getHisMultiRowEntity(targetCandidate, entityName);
        List<DynamicObject> hisDyn = hisDynMap.get(entityName);
        if (HRCollUtil.isEmpty(currentDyn) && !HRCollUtil.isEmpty(hisDyn)) {
            LOGGER.info("start sync candidate info {}", entityName);
            //所有人员教育经历
            if("hcf_educertificate".equalsIgnoreCase(entityName)){
                DynamicObjectCollection currentEdu = IHomToHcfAppService.getInstance().getHisMultiRowEntity(targetCandidate, "hcf_caneduexp");
                // Source education rows come from the map under hcf_caneduexp; they are compared
                // with the current candidate's education rows and then sorted and paired exactly
                // as in the candidate path.
                List<DynamicObject> hisEdu = hisDynMap.get("hcf_caneduexp");
                Map<Long, Long> eduMap = new HashMap<>();
                AtomicInteger index = new AtomicInteger(0);
                //先对比
                if(currentEdu.size() != hisEdu.size()){
                    //不写入
                    return;
                }
                //排序
                List<DynamicObject> currentEduList = currentEdu.stream().sorted(Comparator.comparing(dy -> dy.getDate("admissiondate")))
                        .sorted(Comparator.comparing(dy -> dy.getString("graduateschool.number")))
                        .sorted(Comparator.comparing(dy -> dy.getString("schoolrecord")))
                        .sorted(Comparator.comparing(dy -> dy.getString("major")))
                        .collect(Collectors.toList());
                List<DynamicObject> hisEduList = hisEdu.stream().sorted(Comparator.comparing(dy -> dy.getDate("admissiondate")))
                        .sorted(Comparator.comparing(dy -> dy.getString("graduateschool.number")))
                        .sorted(Comparator.comparing(dy -> dy.getString("schoolrecord")))
                        .sorted(Comparator.comparing(dy -> dy.getString("major")))
                        .collect(Collectors.toList());
                hisEduList.forEach(his -> {
                    eduMap.put(his.getLong("id"), currentEduList.get(index.getAndIncrement()).getLong("id"));
                });
                //多笔内容转换
                DynamicObjectCollection hisMultiRowEntity = new DynamicObjectCollection();
                Map<Long, DynamicObjectCollection> map = new HashMap<>();
                hisDyn.forEach(originDyn -> {
                    DynamicObject targetDyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
                    HRDynamicObjectUtils.copy(originDyn, targetDyn, IGNORE_FIELD);
                    targetDyn.set("candidate_id", targetCandidate);
                    targetDyn.set("id", ORM.create().genLongId(entityName));
                    targetDyn.set("edu_id", eduMap.get(originDyn.getLong("edu.id")));
                    hisMultiRowEntity.add(targetDyn);
                });
                map.put(targetCandidate, hisMultiRowEntity);
                IHomToHcfAppService.getInstance().saveMultiRowEntity(map, entityName);
                return;
            }

            //多笔内容转换
            DynamicObjectCollection hisMultiRowEntity = new DynamicObjectCollection();
            Map<Long, DynamicObjectCollection> map = new HashMap<>();
            hisDyn.forEach(originDyn -> {
                DynamicObject targetDyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
                HRDynamicObjectUtils.copy(originDyn, targetDyn, IGNORE_FIELD);
                targetDyn.set("candidate_id", targetCandidate);
                targetDyn.set("id", ORM.create().genLongId(entityName));
                hisMultiRowEntity.add(targetDyn);
            });
            map.put(targetCandidate, hisMultiRowEntity);
            // Same save split as the candidate path, decided by the no_his_table config set.
            Set<String> noHisTable = getConfigSet("no_his_table");
            if(noHisTable.contains(entityName)){
                IHomToHcfAppService.getInstance().saveMultiRowEntity(map, entityName);
            }else{
                Map<String, DynamicObjectCollection>  mapParam= new HashMap<>(2);
                mapParam.put(entityName,hisMultiRowEntity);
                List<Map<String, DynamicObjectCollection>> list = new ArrayList(1);
                list.add(mapParam);
                Map<String, Object> saveResult = IHomToHcfAppService.getInstance().saveOrUpdateCandidates(list);
                if (!((Boolean)saveResult.get("success"))) {
                    LOGGER.info("save fail {}");
                }
            }
            LOGGER.info("sync candidate info {} success", entityName);
            return;
        }
        // Reached when the target already has rows or the map holds no rows for this entity.
        LOGGER.info("###savePersonMultiEntity is empty");
    }


    /**
     * Reads a configured set through IHomConfigDomainService, passing null first and the same key
     * as both of the other arguments.
     */
    private Set<String> getConfigSet(String configKey) {
        return ServiceFactory.getService(IHomConfigDomainService.class)
                .getConfigSet(null, configKey, configKey);
    }



    /**
     * For one copied row, gathers attachments from every field with type code 2 on the source row,
     * rewrites them as in syncAttachment, and uploads each field's list against targetDyn's id.
     * Unlike syncAttachment, it never checks for existing target attachments, since callers only
     * reach it when the target entity had no rows.
     */
    private void syncMultiAttachment(String entityName, List<InfoGroupEntity.InfoGroupField> fieldList, FileService attachmentFileService, TempFileCache tempFileCache, DynamicObject originDyn, Map<String, List<Map<String, Object>>> attachmentMap, DynamicObject targetDyn) {
        for (InfoGroupEntity.InfoGroupField infoGroupField : fieldList) {
            if (infoGroupField.getFieldType() == 2) {
                List<Map<String, Object>> attachments =  AttachmentServiceHelper.getAttachments(infoGroupField.getPageKey(), originDyn.getLong("id"), infoGroupField.getFieldKey());
                if(!HRCollUtil.isEmpty(attachments)){
                    // 设置附件的单据id
                    attachments.forEach(attMap -> attMap.put("attPkId", targetDyn.getLong("id")));
                    attachments.forEach(attMap -> attMap.put("billPkId", targetDyn.getLong("id")));
                    //附件格式转换
                    attachments.forEach(attMap -> {
                        if(!Objects.isNull(attMap.get("lastModified"))){
                            attMap.put("lastModified", ((Timestamp)attMap.get("lastModified")).getTime());
                        }
                        String url = (String) attMap.get("url");
                        if (!url.contains("&kdedcba")) {
                            return;
                        }
                        url = url.substring(0, url.indexOf("&kdedcba"));
                        String path = UrlUtil.getParam(url, "path");
                        InputStream inputStream = attachmentFileService.getInputStream(path);
                        String tempFileUrl = tempFileCache.saveAsFullUrl((String) attMap.get("name"), inputStream,2*60 * 60);
                        attMap.put("url", tempFileUrl);
                    });
                    attachmentMap.put(infoGroupField.getFieldKey(), attachments);
                }
            }
        }
        // attachmentMap is created fresh per row by the callers, so uploads never mix files from
        // different rows.
        if (!attachmentMap.isEmpty()) {
            for (Map.Entry<String, List<Map<String, Object>>> attachmentEntry : attachmentMap.entrySet()) {
                AttachmentServiceHelper.upload(entityName, targetDyn.getLong("id"), attachmentEntry.getKey(), attachmentEntry.getValue());
            }
        }
    }

    /**
     * Builds one merged row for a single-row entity and saves it as history for the current
     * candidate. The base comes from the current row when one exists, otherwise from the earlier
     * candidate's row. Each non-attachment field listed in the group that is empty on the current
     * row is then overwritten with the earlier row's value.
     */
    private void saveCandidateSingleEntity(Long originalCandidate, Long targetCandidate, String entityName
            ,List<InfoGroupEntity.InfoGroupField> fieldList) {
        LOGGER.info("###saveCandidateSingleEntity-start");
        //当前招聘中台的人员信息
        DynamicObject currentDyn = IHomToHcfAppService.getInstance().getSingleRowEntity(targetCandidate, entityName);
        // A missing current row is replaced by a blank object of the entity type, so later reads
        // of its id give 0 and its field reads count as empty.
        if(ObjectUtils.isEmpty(currentDyn)){
            currentDyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
        }
        //上次招聘中台的原始数据
        DynamicObject hisDyn = IHomToHcfAppService.getInstance().getSingleRowEntity(originalCandidate, entityName);
        // Nothing to merge when the earlier candidate has no row for this entity.
        if(HRObjectUtils.isEmpty(hisDyn)){
            LOGGER.info("###saveCandidateSingleEntity is empty");
            return;
        }

        //保存单笔
        DynamicObject personBaseDyNew = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
        if(HRObjectUtils.isEmpty(currentDyn)){
            HRDynamicObjectUtils.copy(hisDyn, personBaseDyNew, IGNORE_FIELD);
        }else{
            HRDynamicObjectUtils.copy(currentDyn, personBaseDyNew, IGNORE_FIELD);
            // boid is in IGNORE_FIELD, so it is set back by hand to keep the merged row tied to
            // the current business object.
            personBaseDyNew.set("boid", currentDyn.getLong("boid"));
        }
        personBaseDyNew.set("candidate", targetCandidate);
        // An id of 0 means the current row is new, so a fresh id is generated for the merged row.
        if(currentDyn.getLong("id") == 0){
            personBaseDyNew.set("id", ORM.create().genLongId(entityName));
        }

        //保存
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        for (InfoGroupEntity.InfoGroupField infoGroupField : fieldList) {
            if (infoGroupField.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH.getFieldType())) {
                // Attachment fields go to syncAttachment against the row that owns the id: the new
                // merged row when the current one is new, otherwise the existing current row.
                syncAttachment(currentDyn.getLong("id") == 0 ? personBaseDyNew : currentDyn, entityName, hisDyn, attachmentFileService, infoGroupField);
                continue;
            }
            //只写入现值为空的同步
            if( HRObjectUtils.isEmpty(currentDyn.get(infoGroupField.getFieldKey()))){
                // Example: if the current phone is blank and the earlier row has one, the merged
                // row takes the earlier value; if the current row has a value, the value copied
                // from the current row stays.
                personBaseDyNew.set(infoGroupField.getFieldKey(), hisDyn.get(infoGroupField.getFieldKey()));
            }
        }
        //保存
        Map<Long, DynamicObject> personMap= new HashMap<>(2);
        personMap.put(targetCandidate,personBaseDyNew);
        // Saved as history for the target candidate alone; a false success flag is logged at error
        // level rather than thrown.
        Map<String, Object> result = IHomToHcfAppService.getInstance().saveHisSingleRowEntity(personMap, entityName);
        if (!((Boolean)result.get("success")).booleanValue()) {
            LOGGER.error("candidate Info Save Fail, ", result.get("message").toString());
        }
    }

    /**
     * Same merge as saveCandidateSingleEntity, but the earlier data is the first row of the hrpi
     * map's list for this entity; any further rows in that list are ignored.
     */
    private void savePersonSingleEntity(Map<String, List<DynamicObject>> hisDynsMap, Long targetCandidate
            , String entityName, List<InfoGroupEntity.InfoGroupField> fieldList) {
        LOGGER.info("###savePersonSingleEntity-start");
        //当前招聘中台的人员信息
        DynamicObject currentDyn = IHomToHcfAppService.getInstance().getSingleRowEntity(targetCandidate, entityName);
        if(ObjectUtils.isEmpty(currentDyn)){
            currentDyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
        }
        // A missing or empty list for this entity means there is nothing to merge.
        List<DynamicObject> hisDyns = hisDynsMap.get(entityName);
        if (HRCollUtil.isEmpty(hisDyns)) {
            LOGGER.info("###savePersonSingleEntity is empty");
            return;
        }
        DynamicObject  hisDyn = hisDyns.get(0);

        //保存单笔
        DynamicObject personBaseDyNew = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
        if(HRObjectUtils.isEmpty(currentDyn)){
            HRDynamicObjectUtils.copy(hisDyn, personBaseDyNew, IGNORE_FIELD);
        }else{
            HRDynamicObjectUtils.copy(currentDyn, personBaseDyNew, IGNORE_FIELD);
            personBaseDyNew.set("boid", currentDyn.getLong("boid"));
        }
        personBaseDyNew.set("candidate", targetCandidate);
        if(currentDyn.getLong("id") == 0){
            personBaseDyNew.set("id", ORM.create().genLongId(entityName));
        }

        //保存
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        // Attachment and empty-field rules match the candidate path, with hisDyn being the first
        // hrpi row.
        for (InfoGroupEntity.InfoGroupField infoGroupField : fieldList) {
            if (infoGroupField.getFieldType() == Integer.parseInt(InfoGroupFieldTypeEnum.ATTACH.getFieldType())) {
                syncAttachment(currentDyn.getLong("id") == 0 ? personBaseDyNew : currentDyn, entityName, hisDyn, attachmentFileService, infoGroupField);
                continue;
            }
            //只写入现值为空的同步
            if( HRObjectUtils.isEmpty(currentDyn.get(infoGroupField.getFieldKey()))){
                personBaseDyNew.set(infoGroupField.getFieldKey(), hisDyn.get(infoGroupField.getFieldKey()));
            }
        }
        //保存
        Map<Long, DynamicObject> personMap= new HashMap<>(2);
        personMap.put(targetCandidate,personBaseDyNew);
        // The save result is checked the same way, and only logged on failure.
        Map<String, Object> result = IHomToHcfAppService.getInstance().saveHisSingleRowEntity(personMap, entityName);
        if (!((Boolean)result.get("success")).booleanValue()) {
            LOGGER.error("candidate Info Save Fail, ", result.get("message").toString());
        }
    }

}
