/*
 * Validates certificates, English names and education fields on a single-group collect page, and
 * decides which fields are shown. Certificate checks run in a fixed order: a type already held, a
 * number already held, an edit with nothing changed, and finally a uniqueness check in the
 * onboarding bill service; certNumberValidate then turns the resulting code into a tip and cancels
 * the click. The deal methods change visibility on the view directly, while the get methods only
 * collect the keys to hide. The certificate field config and the lower-education list are each
 * read once and then kept in the page cache.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.domain.repository.common.HomConfigRepository;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.base.IHomConfigDomainService;
import kd.hr.hom.business.domain.service.collect.ICollectValidateService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.util.HOMObjectUtils;
import kd.sdk.hr.hom.common.InfoGroupEntity;

/**
 * 信息采集页面（单条信息组）的校验与字段可见性服务
 * <p>
 * 页面字段的标识为 "field" + 字段id，字段连同标签的容器为 "fieldboard" + 字段id；证件类型为下拉字段 fieldcerttype。
 * 各证件类型显示的字段来自配置 info_group_config_fieldCert（证件类型id -> 字段标识，未配置的类型用 9999），缓存在页面的 certConfigMap 中。
 * get*VisibleField 与 getEduLevel 向 result 加入按条件隐藏的字段标识。
 */
public class CollectValidateServiceImpl implements ICollectValidateService {

    /** 证件校验通过 */
    private static final int CERT_VALIDATE = 0;

    /** 已有相同证件类型的证件 */
    private static final int CERT_TYPE_REPEAT = 1;

    /** 已有相同证件号码的证件 */
    private static final int CERT_NUMBER_REPEAT = 3;

    private static final String FIELD = "field";

    private static final String FIELD_BOARD = "fieldboard";

    private static final String FIELD_CERT_TYPE = "fieldcerttype";

    private static final String CERT_CONFIG_CACHE_KEY = "certConfigMap";

    private static final String CERT_CONFIG_KEY = "info_group_config_fieldCert";

    private static final String CERT_CONFIG_DEFAULT = "9999";

    private static final String LOWER_EDU_KEY = "lower_edu_id";

    /**
     * Matches one or more words separated by whitespace, each starting with an uppercase letter
     * followed by letters or dots; for example, "John Smith" matches, but "john Smith" and
     * "John-Smith" do not.
     */
    private static final Pattern ENG_NAME_PATTERN = Pattern.compile("^[A-Z][a-zA-Z.]*(\\s+[A-Z][a-zA-Z.]*)*$");

    @Override
    public boolean certNumberValidate(int certResult, IFormView view, BeforeClickEvent evt,
        InfoGroupEntity infoGroupEntity) {
        // Zero means valid: no tip is shown, the event is left alone and false is returned.
        if (certResult == CERT_VALIDATE) {
            return false;
        }
        if (certResult == CERT_TYPE_REPEAT) {
            // The label comes from the group's own name for the cert type field, or the default
            // text when the group has none.
            String fieldName = fieldName(infoGroupEntity, InfoGroupFieldConstants.CERT_TYPE,
                ResManager.loadKDString("证件类型", "CollectValidateServiceImpl_0", "hr-hom-business", new Object[0]));
            view.showTipNotification(MessageFormat.format(ResManager.loadKDString("已存在相同{0}的证件，请勿重复添加",
                "CollectValidateServiceImpl_1", "hr-hom-business", new Object[0]), fieldName));
        } else if (certResult == CERT_NUMBER_REPEAT) {
            String fieldName = fieldName(infoGroupEntity, InfoGroupFieldConstants.CERT_NUMBER,
                ResManager.loadKDString("证件号码", "CollectValidateServiceImpl_2", "hr-hom-business", new Object[0]));
            view.showTipNotification(MessageFormat.format(ResManager.loadKDString("已存在相同{0}的证件，请勿重复添加",
                "CollectValidateServiceImpl_1", "hr-hom-business", new Object[0]), fieldName));
        }
        // Any non-zero result cancels the click, including codes from certInfoUniqCheck that get
        // no tip here; evt may be null when this is called outside a click.
        if (evt != null) {
            evt.setCancel(true);
        }
        return true;
    }

    /**
     * 先查本人已有的证件中有无相同证件类型、证件号码，再由入职单服务校验证件号码是否被其他入职人员（2）或员工（4）占用，
     * 这两种情况的提示由入职单服务给出
     */
    @Override
    public int certValidate(IDataModel model, IFormView view, boolean isAdd, String originCertType,
        String originCertValue, List<Object> certTypeSet, List<Object> certValueSet, Long onboardId) {
        String certType = getCertType(model);
        Object certNumber = model.getDataEntity().get(FIELD + InfoGroupFieldConstants.CERT_NUMBER);
        String certValue = certNumber == null ? "" : certNumber.toString();
        // The type is checked before the number, so a certificate that repeats both returns
        // CERT_TYPE_REPEAT; each list is skipped when it is null or the value is empty.
        if (HRStringUtils.isNotEmpty(certType) && certTypeSet != null && certTypeSet.contains(certType)) {
            return CERT_TYPE_REPEAT;
        }
        if (HRStringUtils.isNotEmpty(certValue) && certValueSet != null && certValueSet.contains(certValue)) {
            return CERT_NUMBER_REPEAT;
        }
        // When editing with both the type and the number unchanged, the uniqueness query is
        // skipped.
        if (!isAdd && HRStringUtils.equals(certType, originCertType)
            && HRStringUtils.equals(certValue, originCertValue)) {
            return CERT_VALIDATE;
        }
        // A null onboardId is passed as 0 to the uniqueness check.
        return IOnbrdBillDomainService.getInstance().certInfoUniqCheck(certType, certValue,
            onboardId == null ? 0L : onboardId, view);
    }

    @Override
    public void dealCertField(IDataModel model, IFormView view) {
        // Hides every field configured for any cert type, then shows the current type's fields;
        // with no type selected nothing is shown, so all cert fields stay hidden.
        Map<String, List<String>> certConfigMap = getCertConfigMap(view);
        Set<String> allFields = allCertFields(certConfigMap);
        List<String> showFields = certShowFields(model, certConfigMap);
        // The shown fields are removed from the hide set first, so they are not hidden and then
        // shown again.
        allFields.removeAll(showFields);
        view.setVisible(Boolean.FALSE, withBoards(allFields));
        if (!showFields.isEmpty()) {
            view.setVisible(Boolean.TRUE, withBoards(showFields));
        }
    }

    /**
     * 学校为“其他院校”时显示其他院校名称
     */
    @Override
    public void dealEduInfoGroup(IDataModel model, IFormView view) {
        String otherSchoolKey = FIELD + InfoGroupFieldConstants.OTHER_SCHOOL;
        // Groups without the other-school field are left alone.
        if (!model.getDataEntity().containsProperty(otherSchoolKey)) {
            return;
        }
        view.setVisible(isOtherSchool(model), withBoards(Collections.singletonList(otherSchoolKey)));
    }

    /**
     * 学历属于配置的较低学历时，学校置为其他院校并隐藏学校、专业、学位；否则显示这些字段
     */
    @Override
    public void dealEduLevel(IDataModel model, IFormView view) {
        List<String> eduFields = eduLevelFields();
        // The education fields are shown first, even before the property check, so switching away
        // from a lower education restores them.
        view.setVisible(Boolean.TRUE, withBoards(eduFields));
        String schoolKey = FIELD + InfoGroupFieldConstants.EDU_SCHOOLNAME;
        if (!model.getDataEntity().containsProperty(FIELD + InfoGroupFieldConstants.EDUCATIONID)
            || !model.getDataEntity().containsProperty(schoolKey)) {
            return;
        }
        if (isLowerEducation(model, view)) {
            // The school is forced to the other-school id before the fields are hidden.
            model.setValue(schoolKey, InfoGroupFieldConstants.OTHER_SCHOOL_ID);
            view.setVisible(Boolean.FALSE, withBoards(eduFields));
        } else if (isOtherSchool(model)) {
            // A school still set to other-school, such as one left by an earlier lower-education
            // choice, is cleared so a real school must be picked.
            model.setValue(schoolKey, null);
        }
    }

    /**
     * 语言证书为“其他证书”时显示其他证书名称
     */
    @Override
    public void dealLanguageInfoGroup(IDataModel model, IFormView view) {
        String otherCertKey = FIELD + InfoGroupFieldConstants.LANG_OTHER_CERT;
        if (!model.getDataEntity().containsProperty(otherCertKey)) {
            return;
        }
        view.setVisible(isOtherLangCert(model), withBoards(Collections.singletonList(otherCertKey)));
    }

    @Override
    public void getCertVisibleField(List<String> result, IDataModel model, IFormView view) {
        // Without a cert type nothing is added, unlike dealCertField, which hides all cert fields
        // in that case.
        if (HRStringUtils.isEmpty(getCertType(model))) {
            return;
        }
        Map<String, List<String>> certConfigMap = getCertConfigMap(view);
        Set<String> hiddenFields = allCertFields(certConfigMap);
        // Hidden fields are all configured fields minus the current type's; for example, config
        // {1:[fa,fb], 9999:[fa,fc]} with type 1 hides only fc.
        hiddenFields.removeAll(certShowFields(model, certConfigMap));
        result.addAll(hiddenFields);
    }

    @Override
    public void getEduVisibleField(List<String> result, IDataModel model) {
        // The other-school name is hidden only when the school field exists and is not
        // other-school.
        if (model.getDataEntity().containsProperty(FIELD + InfoGroupFieldConstants.EDU_SCHOOLNAME)
            && !isOtherSchool(model)) {
            result.add(FIELD + InfoGroupFieldConstants.OTHER_SCHOOL);
        }
    }

    @Override
    public void getLangVisibleField(List<String> result, IDataModel model) {
        // The key is added whenever the language certificate is not the other-certificate id,
        // including when it is empty.
        if (!isOtherLangCert(model)) {
            result.add(FIELD + InfoGroupFieldConstants.LANG_OTHER_CERT);
        }
    }

    @Override
    public void getEduLevel(List<String> result, IDataModel model, IFormView view) {
        if (model.getDataEntity().containsProperty(FIELD + InfoGroupFieldConstants.EDUCATIONID)
            && isLowerEducation(model, view)) {
            result.addAll(eduLevelFields());
        }
    }

    /**
     * @return 英文名不是由首字母大写的英文单词组成时为 true
     */
    @Override
    public boolean validateEngName(IDataModel model) {
        String key = FIELD + InfoGroupFieldConstants.BASE_ENGLISH;
        if (!model.getDataEntity().containsProperty(key)) {
            return false;
        }
        Object engName = model.getDataEntity().get(key);
        // A blank or absent name passes; the value is trimmed before matching, so surrounding
        // spaces do not fail it.
        if (engName == null || HRStringUtils.isEmpty(engName.toString().trim())) {
            return false;
        }
        return !ENG_NAME_PATTERN.matcher(engName.toString().trim()).matches();
    }

    /**
     * @return 证件类型id（文本），未选择时为空串
     */
    private static String getCertType(IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity();
        // fieldcerttype is preferred; the cert type field key built from the field id is used when
        // fieldcerttype is absent or empty.
        Object certType = dataEntity.containsProperty(FIELD_CERT_TYPE) ? dataEntity.get(FIELD_CERT_TYPE) : null;
        if (HRObjectUtils.isEmpty(certType)) {
            certType = dataEntity.get(FIELD + InfoGroupFieldConstants.CERT_TYPE);
        }
        if (HRObjectUtils.isEmpty(certType)) {
            return "";
        }
        // A basedata value yields its primary key as text; for example, pk 1010 gives "1010",
        // which is how config keys and the passed type lists are compared.
        if (certType instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) certType).getPkValue());
        }
        return certType.toString();
    }

    /**
     * @return 证件类型 -> 显示的字段标识；先取页面缓存，未缓存时读配置并放入页面缓存
     */
    private static Map<String, List<String>> getCertConfigMap(IFormView view) {
        String cached = view == null ? null : view.getPageCache().get(CERT_CONFIG_CACHE_KEY);
        // An empty cached string counts as not cached, and the config is read again.
        if (HRStringUtils.isNotEmpty(cached)) {
            Map<String, List<String>> certConfigMap =
                JSON.parseObject(cached, new TypeReference<Map<String, List<String>>>() {
                });
            return certConfigMap == null ? new HashMap<>(0) : certConfigMap;
        }
        Map<String, List<String>> certConfigMap = new HashMap<>(8);
        DynamicObjectCollection configs = HomConfigRepository.queryConfigEntityByBusinessKey(CERT_CONFIG_KEY);
        // Each config row maps entitykey to its comma-split entityvalue; a later row with the same
        // key overwrites an earlier one.
        for (DynamicObject config : configs) {
            List<String> fields = new ArrayList<>();
            String entityValue = config.getString("entityvalue");
            if (HRStringUtils.isNotEmpty(entityValue)) {
                for (String field : entityValue.split(",")) {
                    if (HRStringUtils.isNotEmpty(field.trim())) {
                        fields.add(field.trim());
                    }
                }
            }
            certConfigMap.put(config.getString("entitykey"), fields);
        }
        if (view != null) {
            // Stored as JSON so later calls on this page decode it instead of querying again.
            view.getPageCache().put(CERT_CONFIG_CACHE_KEY, JSON.toJSONString(certConfigMap));
        }
        return certConfigMap;
    }

    private static Set<String> allCertFields(Map<String, List<String>> certConfigMap) {
        Set<String> allFields = new LinkedHashSet<>();
        for (List<String> fields : certConfigMap.values()) {
            if (fields != null) {
                allFields.addAll(fields);
            }
        }
        return allFields;
    }

    /**
     * @return 当前证件类型显示的字段；长期有效的证件不显示到期日期
     */
    private static List<String> certShowFields(IDataModel model, Map<String, List<String>> certConfigMap) {
        List<String> showFields = new ArrayList<>();
        String certType = getCertType(model);
        if (HRStringUtils.isEmpty(certType)) {
            return showFields;
        }
        // Types without an entry use the 9999 entry; because containsKey is used, a type mapped to
        // an empty list shows nothing instead of falling back.
        List<String> configFields = certConfigMap.containsKey(certType) ? certConfigMap.get(certType)
            : certConfigMap.get(CERT_CONFIG_DEFAULT);
        if (configFields != null) {
            showFields.addAll(configFields);
        }
        String permanentKey = FIELD + InfoGroupFieldConstants.CERT_ISPERMANENT;
        // For a permanent certificate the expiration date field is dropped from the shown list, so
        // dealCertField hides it.
        if (model.getDataEntity().containsProperty(permanentKey) && model.getDataEntity().getBoolean(permanentKey)) {
            showFields.remove(FIELD + InfoGroupFieldConstants.CERT_EXPIRATIONDATE);
        }
        return showFields;
    }

    private static boolean isOtherSchool(IDataModel model) {
        Object school = model.getDataEntity().get(FIELD + InfoGroupFieldConstants.EDU_SCHOOLNAME);
        return InfoGroupFieldConstants.OTHER_SCHOOL_ID.equals(HOMObjectUtils.getLongValOfCustomParam(school));
    }

    private static boolean isOtherLangCert(IDataModel model) {
        Object langCert = model.getDataEntity().get(FIELD + InfoGroupFieldConstants.LANG_CERT);
        return InfoGroupFieldConstants.OTHER_LANGCERT_ID.equals(HOMObjectUtils.getLongValOfCustomParam(langCert));
    }

    /**
     * @return 学历为配置（lower_edu_id）中的较低学历
     */
    private static boolean isLowerEducation(IDataModel model, IFormView view) {
        long educationId = HOMObjectUtils.getLongValOfCustomParam(
            model.getDataEntity().get(FIELD + InfoGroupFieldConstants.EDUCATIONID));
        // A zero id is never treated as lower, and the config lookup is skipped.
        if (educationId == 0L) {
            return false;
        }
        // The config key doubles as the page cache key, so the list is read at most once per page
        // while it is non-null.
        Set<String> lowerEduIds = ServiceFactory.getService(IHomConfigDomainService.class)
            .getConfigSet(view, LOWER_EDU_KEY, LOWER_EDU_KEY);
        // Ids are compared as text; for example, education 5 matches config "5, 7" because split
        // trims each item.
        return lowerEduIds.contains(String.valueOf(educationId));
    }

    private static List<String> eduLevelFields() {
        // Each key is "field" followed by an id from EDU_FIELD_SET.
        List<String> fields = new ArrayList<>(InfoGroupFieldConstants.EDU_FIELD_SET.size());
        for (Long fieldId : InfoGroupFieldConstants.EDU_FIELD_SET) {
            fields.add(FIELD + fieldId);
        }
        return fields;
    }

    /**
     * @return 字段标识及其连同标签的容器标识
     */
    private static String[] withBoards(Collection<String> fields) {
        List<String> keys = new ArrayList<>(fields.size() * 2);
        for (String field : fields) {
            keys.add(field);
            // Only the first "field" is replaced; for example, field123 gives fieldboard123.
            keys.add(field.replaceFirst(FIELD, FIELD_BOARD));
        }
        return keys.toArray(new String[0]);
    }

    private static String fieldName(InfoGroupEntity infoGroupEntity, Long fieldId, String defaultName) {
        if (infoGroupEntity == null || infoGroupEntity.getInfoGroupFieldList() == null) {
            return defaultName;
        }
        for (InfoGroupEntity.InfoGroupField field : infoGroupEntity.getInfoGroupFieldList()) {
            // The first group field with this id and a non-empty name wins; otherwise the default
            // label is returned.
            if (fieldId.equals(field.getFieldId()) && HRStringUtils.isNotEmpty(field.getFieldName())) {
                return field.getFieldName();
            }
        }
        return defaultName;
    }
}
