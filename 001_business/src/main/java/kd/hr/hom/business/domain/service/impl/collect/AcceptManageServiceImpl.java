/*
 * Collects, for one onboarding record, the attachments and images to be checked, each as an
 * AcceptManageEntity; it also saves collection rows, queries them by onboarding id and reports
 * records that failed to lock. getImgAndAttachList walks every field of every info group in the
 * config and, for fields flagged for recheck, calls queryImgAndAttach, which picks a private query
 * method by the field id. Each query method appends to the one list it is handed, so callers get
 * the combined result of all fields in visiting order. With a non-null eduId, most query methods
 * add one entity for that id without a lookup, while queryCancreImg loads that record and may add
 * nothing. With a null eduId, they query candidate or onboarding data and add one entity per
 * matching record.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.AcceptManageRepository;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;
import kd.hr.hom.business.domain.service.collect.IAcceptManageService;
import kd.hr.hom.business.domain.service.hcf.IHcfDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.BaseDataIdConstants;
import kd.hr.hom.common.entity.AcceptManageEntity;
import kd.hr.hom.common.entity.InfoGroupConfigEntity;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 收集单接受管理
 */
public class AcceptManageServiceImpl implements IAcceptManageService {

    private static final Log logger = LogFactory.getLog(AcceptManageServiceImpl.class);
    /**
     * Columns read from the education-experience records in queryEduCertificate: the school label
     * comes from graduateschool and falls back to schoolrecord.
     */
    private static final String HCF_PROPERTIES = "id, degreeid, graduateschool,educationid,schoolrecord";
    private static final String GRADUATESCHOOL = "graduateschool";
    /**
     * Maps each of the five field ids routed to queryEduCertificate to the certificate type an
     * education record must hold to be listed. The keys match the first case group of the dispatch
     * switch, so a lookup from that path always hits.
     */
    private static final Map<String, Long> EDU_CERTIFICATE_MAP = ImmutableMap.<String, Long>builder()
            .put("1249297648691749896", BaseDataIdConstants.HBSS_EDUCERTTYPE_1010)
            .put("1249297648691749894", BaseDataIdConstants.HBSS_EDUCERTTYPE_1020)
            .put("1408187915879632900", BaseDataIdConstants.HBSS_EDUCERTTYPE_1030)
            .put("1408187915879632901", BaseDataIdConstants.HBSS_EDUCERTTYPE_1040)
            .put("1408187915879632899", BaseDataIdConstants.HBSS_EDUCERTTYPE_1050)
            .build();
    /**
     * Label suffix per field id, appended in queryCommonInfo after the value read from each
     * record. The second and third ids share one resource key and so show the same text. The keys
     * are the three ids of the case group that leads to queryCommonInfo.
     */
    private static final Map<String, LocaleString> TIP_INFO = ImmutableMap.<String, LocaleString>builder()
            .put("1371742664319348736", ResManager.getLocaleString("离职证明", "AcceptManageServiceImpl_0", "hr-hom-business"))
            .put("1371743378382828544", ResManager.getLocaleString("证书附件", "AcceptManageServiceImpl_1", "hr-hom-business"))
            .put("1371743948917223424", ResManager.getLocaleString("证书附件", "AcceptManageServiceImpl_1", "hr-hom-business")).build();

    /**
     * Hands the collection to the repository unchanged and returns whatever the repository
     * returns.
     */
    @Override
    public Object[] save(DynamicObjectCollection collection) {
        return AcceptManageRepository.save(collection);
    }

    @Override
    public void showMutexMsg(IFormView formView, List<Long> failLockIds, String msg) {
        // Reads the onboarding name of each collection row whose id failed to lock. If none of the
        // ids match a row, no message is shown.
        QFilter qFilter = new QFilter("id", "in", failLockIds);
        DynamicObject[] dyos = HomCommonRepository.queryDynamicObjects("hom_collect", "onboard.name", qFilter);
        if (HRArrayUtils.isEmpty(dyos)) {
            return;
        }
        StringBuilder nameStr = new StringBuilder();
        Stream.of(dyos).forEach(dyo
                -> nameStr.append(dyo.getLocaleString("onboard.name").getLocaleValue()).append(','));
        // Each name is followed by a comma, so the last character is dropped: names A and B build
        // "A,B," and show as "A,B". The empty case never gets here because of the early return.
        String name = nameStr.substring(0, nameStr.length() - 1);
        // The first placeholder takes the joined names and the second takes the caller's msg text.
        formView.showErrorNotification(String.format(ResManager.loadKDString("%1$s的信息正在被编辑，不能%2$s，请稍候重试",
                        "AcceptManageServiceImpl_2", "hr-hom-business"), name, msg));
    }

    @Override
    public DynamicObject[] queryByCollectByOnbrd(String selectProperties, Object onbrdId, String oderBy) {
        // Selects collection rows whose onboard field equals onbrdId, passing the caller's columns
        // and order string straight through.
        QFilter filter = new QFilter("onboard", "=", onbrdId);
        return AcceptManageRepository.query(selectProperties, new QFilter[]{filter}, oderBy);
    }

    @Override
    public List<AcceptManageEntity> getImgAndAttachList(InfoGroupConfigEntity infoConfig, long onbrdId, long canidateId,
                                                        long collectConfigHisId, String isPass) {
        // This one list is shared by every field of every group, so entities appear in group order
        // and then field order; 50 is only an initial capacity.
        List<AcceptManageEntity> acceptlist = new ArrayList<>(50);
        for (InfoGroupEntity infoGroup : infoConfig.getInfoGroupEntityList()) {
            logger.info("===getImgAndAttachList infoGroup.getInfoGroupNumber: {}===",
                    infoGroup.getInfoGroupNumber());
            for (InfoGroupEntity.InfoGroupField infoGroupField : infoGroup.getInfoGroupFieldList()) {
                // 循环获取信息组每一字段的值
                logger.info("===infoGroupField.getFieldKey:{}  infoGroupField.getFieldName:{} infoGroupField.getPageKey:" +
                                "{} infoGroupField.isFieldRecheck:{}===",
                        infoGroupField.getFieldKey(), infoGroupField.getFieldName(), infoGroupField.getPageKey(),
                        infoGroupField.isFieldRecheck());
                // Only fields flagged for recheck produce entities; the others are logged and
                // skipped.
                if (infoGroupField.isFieldRecheck()) {
                    logger.info("=== entry infoGroupField.getFieldKey:{}  infoGroupField.getFieldName:{} infoGroupField.getPageKey:" +
                                    "{} infoGroupField.isFieldRecheck:{}===",
                            infoGroupField.getFieldKey(), infoGroupField.getFieldName(), infoGroupField.getPageKey(),
                            infoGroupField.isFieldRecheck());
                    String fieldName = infoGroupField.getFieldName();
                    // The switch in queryImgAndAttach matches on the field id, so the id goes in
                    // as fieldKey, while the field's own key travels on as entityKey.
                    String fieldKey = String.valueOf(infoGroupField.getFieldId());
                    int fieldCount = infoGroupField.getFieldCount();
                    int fieldType = infoGroupField.getFieldType();
                    String fieldRecheckStand = infoGroupField.getFieldRecheckStand();
                    String entityKey = infoGroupField.getFieldKey();
                    String pageKey = infoGroupField.getPageKey();
                    // eduId is always null on this path, so every query method looks up data by
                    // onboarding or candidate id rather than taking a single given record.
                    queryImgAndAttach(onbrdId, canidateId, collectConfigHisId, isPass, acceptlist, fieldName,
                            fieldKey, fieldCount, fieldType, fieldRecheckStand, null, entityKey, pageKey);
                } else {
                    logger.info("===noentry infoGroupField.getFieldKey:{}  infoGroupField.getFieldName:{} infoGroupField" +
                                    ".getPageKey:{} infoGroupField.isFieldRecheck:{}===",
                            infoGroupField.getFieldKey(), infoGroupField.getFieldName(), infoGroupField.getPageKey(),
                            infoGroupField.isFieldRecheck());
                }
            }
        }
        return acceptlist;
    }

    /**
     * Routes one field to a query method by its id. The chosen method appends zero or more
     * entities to acceptlist and returns nothing. Ids not listed fall to queryOtherFile, which
     * picks its source by pageKey.
     */
    @Override
    public void queryImgAndAttach(long onbrdId, long canidateId, long collectConfigHisId, String isPass,
                                  List<AcceptManageEntity> acceptlist, String fieldName, String fieldKey, int fieldCount,
                                  int fieldType, String fieldRecheckStand, Long eduId, String entityKey, String pageKey) {
        switch (fieldKey) {
            // 教育信息-证书附件
            case "1249297648691749896":
            case "1249297648691749894":
            case "1408187915879632900":
            case "1408187915879632901":
            case "1408187915879632899":
                queryEduCertificate(onbrdId, canidateId, collectConfigHisId, fieldName, fieldKey, fieldCount, fieldType,
                        fieldRecheckStand, acceptlist, isPass, eduId, entityKey);
                break;
            // 证件附件
            case "1249296820501257236":
            case "1249296820501257237":
            case "1410112593770628096":
            case "1410112593770628097":
            case "1410112593770628098":
                // The page key is fixed to hcf_cancre here, whatever pageKey the field carries.
                queryCancreImg(onbrdId, canidateId, collectConfigHisId, fieldName, fieldKey, "hcf_cancre", fieldCount, fieldType,
                        fieldRecheckStand, acceptlist, isPass, eduId, entityKey);
                break;
            // 入职单附件
            case "1255756328329169921":
                // The page key is fixed to hom_onbrdbillbase, and no lookup is made.
                queryByOnbrdAttach(onbrdId, collectConfigHisId, fieldName, fieldKey, "hom_onbrdbillbase", fieldCount,
                        fieldType, fieldRecheckStand, acceptlist, isPass, eduId, entityKey);
                break;
            //基本信息-照片
            case "1333291938488558593":
                // The page key is fixed to hom_onbrdbillbase; eduId is not passed, so this branch
                // ignores it.
                queryOnbrdImg(onbrdId, collectConfigHisId, fieldName, fieldKey, "hom_onbrdbillbase", fieldCount,
                        fieldType, fieldRecheckStand, acceptlist, isPass, entityKey);
                break;

            // 收款银行卡附件 cardface
            case "1383497238491310080":
                queryByBankCard(onbrdId, canidateId, collectConfigHisId, fieldName, fieldKey, fieldType,
                        fieldRecheckStand, acceptlist, isPass, eduId, entityKey);
                break;
            // 离职证明及证书附件
            case "1371742664319348736":
            case "1371743378382828544":
            case "1371743948917223424":
                queryCommonInfo(onbrdId, canidateId, collectConfigHisId, fieldName, pageKey, fieldKey, fieldType,
                        fieldRecheckStand, acceptlist, isPass, eduId, entityKey);
                break;
            default:
                queryOtherFile(onbrdId, canidateId, collectConfigHisId, fieldName, pageKey, fieldKey, fieldType,
                        fieldRecheckStand, acceptlist, isPass, eduId, entityKey);
                break;
        }
    }

    /**
     * Adds one entity per candidate record in pageKey, labelled with a column picked by field id
     * plus a suffix from TIP_INFO. With eduId set, it instead adds one entity for that id under
     * the configured fieldName, with no lookup. Entities from this method always carry a count of
     * 0.
     */
    private void queryCommonInfo(long onbrdId, long canidateId, long collectConfigHisId, String fieldName, String pageKey,
                                 String fieldKey, int fieldType, String fieldRecheckStand,
                                 List<AcceptManageEntity> acceptlist, String isPass, Long eduId, String entityKey) {
        if (eduId != null) {
            AcceptManageEntity acceptEntity = new AcceptManageEntity(fieldName, fieldKey, pageKey, 0, fieldType, isPass,
                    onbrdId, collectConfigHisId, eduId, "",
                    fieldRecheckStand, "", entityKey);
            acceptlist.add(acceptEntity);
            return;
        }

        // Records are limited to the candidate; the switch below picks which column supplies the
        // label.
        QFilter filter = new QFilter("candidate", "=", canidateId);
        String properties = "";
        switch (fieldKey) {
            case "1371742664319348736":
                properties = "unitname";
                break;
            case "1371743378382828544":
                properties = "language.name";
                break;
            case "1371743948917223424":
                properties = "patentname";
                break;
            default:
        }
        DynamicObject[] dyos = IHcfDataDomainService.getInstance().queryHcfAttachedData(pageKey, properties, new QFilter[]{filter});
        for (DynamicObject dyo : dyos) {
            long id = dyo.getLong("id");
            StringBuilder tmpFieldName = new StringBuilder();
            // The label is the column value followed by the suffix: an unitname of "X" under the
            // first id gives "X" and then that id's suffix text. An id missing from TIP_INFO would
            // add an empty suffix.
            tmpFieldName.append(dyo.getString(properties)).append(
                    TIP_INFO.getOrDefault(fieldKey, new LocaleString()).getLocaleValue());
            AcceptManageEntity acceptEntity = new AcceptManageEntity(tmpFieldName.toString(), fieldKey,
                    pageKey, 0, fieldType, isPass, onbrdId, collectConfigHisId, id,
                    "", fieldRecheckStand, "", entityKey);
            acceptlist.add(acceptEntity);
        }
    }

    /**
     * Fallback for field ids with no dedicated branch. pageKey must be non-null. It is tested for
     * "hom" before "hcf", so a key containing both takes the onboarding branch, and a key
     * containing neither adds nothing.
     */
    private void queryOtherFile(long onbrdId, long canidateId, long collectConfigHisId, String fieldName, String pageKey,
                                String fieldKey, int fieldType, String fieldRecheckStand,
                                List<AcceptManageEntity> acceptlist, String isPass, Long eduId, String entityKey) {
        // With eduId set, the pageKey test is skipped and one entity is added for that id.
        if (eduId != null) {
            AcceptManageEntity acceptEntity = new AcceptManageEntity(fieldName, fieldKey, pageKey, 0, fieldType, isPass,
                    onbrdId, collectConfigHisId, eduId, "", fieldRecheckStand,
                    "", entityKey);
            acceptlist.add(acceptEntity);
            return;
        }

        if (pageKey.contains("hom")) {
            //入职单
            DynamicObject onbrdInfo = IOnbrdBillDomainService.getInstance().findOnbrdBillById(entityKey, onbrdId);
            // The bill is looked up with entityKey as the first argument. One entity, using
            // onbrdId as its record id, is added only when the bill is found.
            if (!Objects.isNull(onbrdInfo)) {
                AcceptManageEntity acceptEntity = new AcceptManageEntity(fieldName, fieldKey, pageKey, 0, fieldType,
                        isPass, onbrdId, collectConfigHisId, onbrdId, "", fieldRecheckStand,
                        "", entityKey);
                acceptlist.add(acceptEntity);
            }
        } else if (pageKey.contains("hcf")) {
            // Credential pages go through queryCancreImg with a count of 0. Field ids arriving
            // here are never among that method's listed cases, so its default filter applies.
            if ("hcf_cancre".equals(pageKey)) {
                queryCancreImg(onbrdId, canidateId, collectConfigHisId, fieldName, fieldKey, "hcf_cancre", 0, fieldType,
                        fieldRecheckStand, acceptlist, isPass, eduId, entityKey);
                return;
            }
            QFilter filter = new QFilter("candidate", "=", canidateId);
            // Reads entityKey as the column list from pageKey for this candidate and adds one
            // entity per record, using each record's own id.
            DynamicObject[] dyos =
                    IHcfDataDomainService.getInstance().queryHcfAttachedData(pageKey, entityKey, new QFilter[]{filter});
            for (DynamicObject dyo : dyos) {
                long id = dyo.getLong("id");
                AcceptManageEntity acceptEntity = new AcceptManageEntity(fieldName, fieldKey, pageKey, 0, fieldType, isPass,
                        onbrdId, collectConfigHisId, id, "", fieldRecheckStand, "", entityKey);
                acceptlist.add(acceptEntity);
            }
        }
    }

    /**
     * Same pattern as the other candidate queries, but reads cardface from hcf_canbankcard.
     * Entities from this method carry a count of 0, and the pageKey is always hcf_canbankcard.
     */
    private void queryByBankCard(long onbrdId, long canidateId, long collectConfigHisId, String fieldName, String fieldKey,
                                 int fieldType, String fieldRecheckStand, List<AcceptManageEntity> acceptlist, String isPass,
                                 Long eduId, String entityKey) {
        String properties = "cardface";
        if (eduId != null) {
            AcceptManageEntity acceptEntity = new AcceptManageEntity(fieldName, fieldKey, "hcf_canbankcard", 0, fieldType, isPass,
                    onbrdId, collectConfigHisId, eduId, "", fieldRecheckStand,
                    "", entityKey);
            acceptlist.add(acceptEntity);
            return;
        }

        QFilter filter = new QFilter("candidate", "=", canidateId);
        DynamicObject[] dyos =
                IHcfDataDomainService.getInstance().queryHcfAttachedData("hcf_canbankcard", properties, new QFilter[]{filter});
        for (DynamicObject dyo : dyos) {
            long id = dyo.getLong("id");
            AcceptManageEntity acceptEntity = new AcceptManageEntity(fieldName, fieldKey, "hcf_canbankcard", 0, fieldType, isPass,
                    onbrdId, collectConfigHisId, id, "", fieldRecheckStand, "", entityKey);
            acceptlist.add(acceptEntity);
        }
    }

    /**
     * Adds at most one entity. It looks the bill up with "picturefield" in the slot where
     * queryOtherFile passes entityKey, and adds an entity only when a bill comes back, using
     * onbrdId as the record id.
     */
    private void queryOnbrdImg(long onbrdId, long collectConfigHisId, String fieldName, String fieldKey, String pageKey, int fieldCount,
                               int fieldType, String fieldRecheckStand, List<AcceptManageEntity> acceptlist, String isPass, String entityKey) {
        DynamicObject onbrdInfo = IOnbrdBillDomainService.getInstance().findOnbrdBillById("picturefield", onbrdId);
        if (!Objects.isNull(onbrdInfo)) {
            AcceptManageEntity acceptEntity = new AcceptManageEntity(fieldName, fieldKey, pageKey, fieldCount, fieldType,
                    isPass, onbrdId, collectConfigHisId, onbrdId, "", fieldRecheckStand,
                    "", entityKey);
            acceptlist.add(acceptEntity);
        }
    }

    /**
     * Lists the candidate's education records that hold a certificate of the type mapped to
     * fieldKey, one entity per such record, under hcf_educertificate. With eduId set, it adds one
     * entity for that id and checks nothing.
     */
    private void queryEduCertificate(long onbrdId, long canidateId, long collectConfigHisId, String fieldName, String fieldKey,
                                     int fieldCount, int fieldType, String fieldRecheckStand, List<AcceptManageEntity> acceptlist,
                                     String isPass, Long eduId, String entityKey) {
        if (eduId != null) {
            AcceptManageEntity acceptEntity = new AcceptManageEntity(fieldName, fieldKey, "hcf_educertificate", fieldCount, fieldType, isPass,
                    onbrdId, collectConfigHisId, eduId, "", fieldRecheckStand,
                    "", entityKey);
            acceptlist.add(acceptEntity);
            return;
        }

        // Every id that reaches this method through the switch is a key of the map, so the 0
        // default is not taken on that path.
        Long educationattach = EDU_CERTIFICATE_MAP.getOrDefault(fieldKey, 0L);
        logger.info("=== queryByCandidateAttach onbrdId:{} canidateId:{} collectConfigHisId:{} fieldKey:{} fieldType:{} " +
                        "fieldRecheckStand:{} educationattach:{} ===",
                onbrdId, canidateId, collectConfigHisId, fieldKey, fieldType, fieldRecheckStand, educationattach);
        QFilter filter = new QFilter("candidate", "=", canidateId);
        IHcfDataDomainService hcfService = IHcfDataDomainService.getInstance();
        DynamicObject[] dyos = hcfService.queryHcfAttachedData("hcf_caneduexp", HCF_PROPERTIES, new QFilter[]{filter});
        for (DynamicObject dyo : dyos) {
            StringBuilder tmpStr = new StringBuilder().append(fieldName);
            String school;
            // A set graduate school other than the HBSS_COLLEGE_OTHER_SCHOOL entry supplies its
            // name. Otherwise, or when no school is set, the free-text schoolrecord is used.
            if (dyo.getDynamicObject(GRADUATESCHOOL) != null) {
                school = !BaseDataIdConstants.HBSS_COLLEGE_OTHER_SCHOOL.equals(dyo.getLong("graduateschool.id")) ?
                        dyo.getString("graduateschool.name") : dyo.getString("schoolrecord");
            } else {
                school = dyo.getString("schoolrecord");
            }
            // The label is fieldName, then a dash and the school when one was found: fieldName
            // "Diploma" and school "S" give "Diploma-S", and an empty school leaves "Diploma".
            if (!HRStringUtils.isEmpty(school)) {
                tmpStr.append('-').append(school);
            }
            String tmpName = tmpStr.toString();
            long id = dyo.getLong("id");
            // Makes one lookup per education record. The entity records the education record's id,
            // not the certificate's, and is skipped when no certificate of the mapped type exists.
            QFilter cerFilter = new QFilter("edu.id", "=", id)
                    .and("certtype.id", "=", educationattach);
            DynamicObject[] dys =
                    hcfService.queryHcfAttachedData("hcf_educertificate", "id", new QFilter[]{cerFilter});
            if (dys != null && dys.length > 0) {
                AcceptManageEntity acceptEntity = new AcceptManageEntity(tmpName, fieldKey, "hcf_educertificate", fieldCount, fieldType, isPass,
                        onbrdId, collectConfigHisId, id, "", fieldRecheckStand,
                        "", entityKey);
                acceptlist.add(acceptEntity);
            }
        }
    }

    /**
     * Adds exactly one entity per call with no lookup, keyed to eduId when given and to onbrdId
     * otherwise.
     */
    private void queryByOnbrdAttach(long onbrdId, long collectConfigHisId, String fieldName, String fieldKey, String pageKey,
                                    int fieldCount, int fieldType, String fieldRecheckStand, List<AcceptManageEntity> acceptlist,
                                    String isPass, Long eduId, String entityKey) {
        if (eduId != null) {
            AcceptManageEntity acceptEntity = new AcceptManageEntity(fieldName, fieldKey, pageKey, fieldCount, fieldType, isPass,
                    onbrdId, collectConfigHisId, eduId, "", fieldRecheckStand,
                    "", entityKey);
            acceptlist.add(acceptEntity);
            return;
        }

        AcceptManageEntity acceptEntity = new AcceptManageEntity(fieldName, fieldKey, pageKey, fieldCount, fieldType,
                isPass, onbrdId, collectConfigHisId, onbrdId, "", fieldRecheckStand,
                "", entityKey);
        acceptlist.add(acceptEntity);
    }

    /**
     * Lists credential records together with their type number and name. With eduId set, it loads
     * only that record and drops it when the field id requires a type the record lacks. Otherwise,
     * it queries the candidate's records with a type filter chosen by field id.
     */
    private void queryCancreImg(long onbrdId, long canidateId, long collectConfigHisId, String name, String fieldKey,
                                String pageKey, int fieldCount, int fieldType, String fieldRecheckStand,
                                List<AcceptManageEntity> acceptlist, String isPass, Long eduId, String entityKey) {
        // The credential type is read both for the checks and for the number and name stored on
        // each entity.
        String properties = "reverseimage" + ',' + "faceimage" + ',' + "credentialstype";
        if (eduId != null) {
            QFilter filter = new QFilter("id", "=", eduId);
            DynamicObject[] dyos = IHcfDataDomainService.getInstance().queryHcfAttachedData(pageKey, properties, new QFilter[]{filter});
            if (dyos != null && dyos.length > 0) {
                DynamicObject creDent = dyos[0].getDynamicObject("credentialstype");
                Long creDentId = creDent.getLong("id");
                String creDentNum = creDent.getString("number");
                String creDentName = creDent.getLocaleString("name").getLocaleValue();
                // The first two ids accept only HBSS_CREDENTIALSTYPE_1010 and the third only
                // HBSS_CREDENTIALSTYPE_1020. Other ids take the record whatever its type, which
                // matches the id cases of the candidate filter below.
                if ((fieldKey.equals("1410112593770628096") || fieldKey.equals("1410112593770628097"))
                        && !creDentId.equals(BaseDataIdConstants.HBSS_CREDENTIALSTYPE_1010)) {
                    return;
                }
                if (fieldKey.equals("1410112593770628098") && !creDentId.equals(BaseDataIdConstants.HBSS_CREDENTIALSTYPE_1020)) {
                    return;
                }
                AcceptManageEntity acceptEntity = new AcceptManageEntity(name, fieldKey, pageKey, fieldCount, fieldType,
                        isPass, onbrdId, collectConfigHisId, eduId, creDentNum, fieldRecheckStand,
                        creDentName, entityKey);
                acceptlist.add(acceptEntity);
            }
            // Returns here so the candidate-wide query never runs when a single record was asked
            // for, even if nothing was added.
            return;
        }

        QFilter filter = new QFilter("candidate", "=", canidateId);
        // The id cases mirror the checks above. The two config keys name type sets to include, and
        // the default excludes the types configured under cardtype_img; the default is the case
        // reached from queryOtherFile.
        switch (fieldKey) {
            case "1410112593770628096":
            case "1410112593770628097":
                filter = filter.and("credentialstype.id", "=", BaseDataIdConstants.HBSS_CREDENTIALSTYPE_1010);
                break;
            case "1410112593770628098":
                filter = filter.and("credentialstype.id", "=", BaseDataIdConstants.HBSS_CREDENTIALSTYPE_1020);
                break;
            case "1249296820501257237":
                Set<Long> configIdSet = getConfigIdSet("cardtype_has_rever");
                filter = filter.and("credentialstype.id", "in", configIdSet);
                break;
            case "1249296820501257236":
                Set<Long> configIdHasFace = getConfigIdSet("cardtype_has_face");
                filter = filter.and("credentialstype.id", "in", configIdHasFace);
                break;
            default:
                Set<Long> configIdGloblaImg = getConfigIdSet("cardtype_img");
                filter = filter.and("credentialstype.id", "not in", configIdGloblaImg);
        }
        DynamicObject[] dyos = IHcfDataDomainService.getInstance().queryHcfAttachedData(pageKey, properties, new QFilter[]{filter});
        for (DynamicObject dyo : dyos) {
            long id = dyo.getLong("id");
            DynamicObject creDent = dyo.getDynamicObject("credentialstype");
            String creDentNum = creDent.getString("number");
            String creDentName = creDent.getLocaleString("name").getLocaleValue();
            StringBuilder tmpFieldNames = new StringBuilder();
            // The label is the type name, an underscore and the field name: type "T" and name "N"
            // give "T_N". An empty type name leaves just the field name.
            String tmpFieldName = HRStringUtils.isEmpty(creDentName) ? name : tmpFieldNames.append(creDentName).append('_').append(name).toString();
            AcceptManageEntity acceptEntity = new AcceptManageEntity(tmpFieldName, fieldKey, pageKey, fieldCount, fieldType, isPass, onbrdId, collectConfigHisId, id,
                    creDentNum, fieldRecheckStand, creDentName, entityKey);
            acceptlist.add(acceptEntity);
        }
    }

    /**
     * Reads a configured set of strings and turns each into a Long. A value that is not a decimal
     * number makes Long.parseLong throw NumberFormatException.
     */
    private Set<Long> getConfigIdSet(String configKey) {
        Set<String> configSet =
                ServiceFactory.getService(IHomConfigDomainService.class).getConfigSet(null, configKey, configKey);
        return configSet.stream().map(Long::parseLong)
                .collect(Collectors.toSet());
    }
}
