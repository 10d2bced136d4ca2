/*
 * Checks values entered for onboarding information-group fields and turns failures into localized
 * messages. Each field id maps to a checker in a shared strategy map. fieldVerify runs that
 * checker against the form's data model, which yields either an empty string or a message
 * template. It then fills the template with the field's display name and, for paired date fields,
 * with the partner field's name taken from the supplied field list. Values are read from the model
 * under "field" plus the field id. fieldIsEmpty decides emptiness per field kind, reading
 * attachments from the page cache, and fieldVerifyMustInput combines it with the field's required
 * flag.
 */
package kd.hr.hom.business.domain.service.impl.collect;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.onbrd.IOnbrdCommonAppService;
import kd.hr.hom.business.domain.service.ServiceFactory;
import kd.hr.hom.business.domain.service.collect.ICollectFieldVerifyService;
import kd.hr.hom.business.domain.service.collect.ICollectService;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.constant.StrRunnable;
import kd.sdk.hr.hom.common.InfoGroupEntity;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Description 字段校验服务实现类
 */

public class CollectFieldVerifyServiceImpl implements ICollectFieldVerifyService {

    private static final Log LOGGER = LogFactory.getLog(CollectFieldVerifyServiceImpl.class);

    /**
     * Maps a field id to its checker, which returns "" when the value passes or a message template
     * when it fails. The map is static while its entries are method references bound to an
     * instance, so each construction re-puts the same keys and the map ends up bound to the most
     * recently built instance. Ids with no entry fall back to defaultVerify.
     */
    private static final Map<Long, BiFunction<InfoGroupEntity.InfoGroupField, IDataModel, String>> fieldStrategyMap =
        Maps.newHashMapWithExpectedSize(10);

    /**
     * Localized failure templates per field id. In fieldVerify, {0} receives the verified field's
     * name and {1} the partner field's name; templates without placeholders come out unchanged.
     */
    private static final Map<Long, LocaleString> fieldVerifyDescMap = ImmutableMap
        .<Long, LocaleString> builder()
        .put(InfoGroupFieldConstants.BASE_PINYIN, ResManager
            .getLocaleString("{0}只能为英文字母组成", "CollectFieldVerifyServiceImpl_0", "hr-hom-business"))
        .put(InfoGroupFieldConstants.BASE_ENGLISH,
            ResManager.getLocaleString(
                "{0}只能为英文字母组成，且单词首字母需为大写", "CollectFieldVerifyServiceImpl_1", "hr-hom-business"))
        .put(InfoGroupFieldConstants.BASE_BIRTHDAY,
            ResManager.getLocaleString("{0}应早于当前日期", "CollectFieldVerifyServiceImpl_2", "hr-hom-business"))
        .put(InfoGroupFieldConstants.CERT_ISSUEDATE,
            ResManager.getLocaleString("{0}应早于{1}", "CollectFieldVerifyServiceImpl_3", "hr-hom-business"))
        .put(InfoGroupFieldConstants.CERT_EXPIRATIONDATE,
            ResManager.getLocaleString("{0}应晚于{1}", "CollectFieldVerifyServiceImpl_4", "hr-hom-business"))
        .put(InfoGroupFieldConstants.CERT_BIR,
            ResManager.getLocaleString("{0}应早于当前日期", "CollectFieldVerifyServiceImpl_5", "hr-hom-business"))
        .put(InfoGroupFieldConstants.EDU_STARTTIME,
            ResManager.getLocaleString("{0}应早于{1}", "CollectFieldVerifyServiceImpl_6", "hr-hom-business"))
        .put(InfoGroupFieldConstants.EDU_ENDTIME,
            ResManager.getLocaleString("{0}应晚于{1}", "CollectFieldVerifyServiceImpl_7", "hr-hom-business"))
        .put(InfoGroupFieldConstants.LANG_SIGNTIME,
            ResManager.getLocaleString("{0}应早于当前日期", "CollectFieldVerifyServiceImpl_8", "hr-hom-business"))
        .put(InfoGroupFieldConstants.WORK_EXITDATE,
            ResManager.getLocaleString("{0}应晚于{1}", "CollectFieldVerifyServiceImpl_10", "hr-hom-business"))
        .put(InfoGroupFieldConstants.WORK_ENDDATE,
            ResManager.getLocaleString("{0}应晚于{1}", "CollectFieldVerifyServiceImpl_10", "hr-hom-business"))
        .put(InfoGroupFieldConstants.EXAM_TIME,
            ResManager.getLocaleString("{0}早于当前日期", "CollectFieldVerifyServiceImpl_11", "hr-hom-business"))
        .put(InfoGroupFieldConstants.RSMPATINV_APPLYTIME,
            ResManager.getLocaleString("{0}应早于当前日期", "CollectFieldVerifyServiceImpl_12", "hr-hom-business"))
        .put(InfoGroupFieldConstants.BANK_ACCOUNT,
            ResManager.getLocaleString("{0}应为13~19位数字", "CollectFieldVerifyServiceImpl_13", "hr-hom-business"))
        .put(InfoGroupFieldConstants.CERT_FIRSTNAME_EN,
            ResManager.getLocaleString("仅支持输入英文", "CollectFieldVerifyServiceImpl_14", "hr-hom-business"))
        .put(InfoGroupFieldConstants.CERT_SECONDNAME_EN,
            ResManager.getLocaleString("仅支持输入英文", "CollectFieldVerifyServiceImpl_17", "hr-hom-business"))
        .put(InfoGroupFieldConstants.CERT_FIRSTNAME_ZH,
            ResManager.getLocaleString("仅支持输入中文", "CollectFieldVerifyServiceImpl_18", "hr-hom-business"))
        .put(InfoGroupFieldConstants.CERT_SECONDNAME_ZH,
            ResManager.getLocaleString("仅支持输入中文", "CollectFieldVerifyServiceImpl_19", "hr-hom-business"))
        .put(InfoGroupFieldConstants.CONTACT_PHONE,
            ResManager.getLocaleString("请输入正确11位数字手机号码", "CollectFieldVerifyServiceImpl_15", "hr-hom-business"))
        .put(InfoGroupFieldConstants.CONTACT_PEREMAIL, ResManager
            .getLocaleString("请正确输入{0}，格式如：XXXXX@xx.xxx", "CollectFieldVerifyServiceImpl_16", "hr-hom-business"))
        .put(InfoGroupFieldConstants.CANFAMILY_PHONE,
            ResManager.getLocaleString("请输入正确11位数字手机号码", "CollectFieldVerifyServiceImpl_15", "hr-hom-business"))
        .put(InfoGroupFieldConstants.CANCONTACT_PHONE,
            ResManager.getLocaleString("请输入正确11位数字手机号码", "CollectFieldVerifyServiceImpl_15", "hr-hom-business"))
        .build();

    /**
     * Registers the checkers. Several ids share one checker, such as the three phone ids with
     * phoneValidate and both certificate dates with certTimeRange, so a rule change in that
     * checker applies to all of them.
     */
    public CollectFieldVerifyServiceImpl() {
        fieldStrategyMap.put(InfoGroupFieldConstants.BASE_BIRTHDAY, this::timeBeforeCurrent);
        fieldStrategyMap.put(InfoGroupFieldConstants.BASE_PINYIN, this::validateEngName);
        fieldStrategyMap.put(InfoGroupFieldConstants.BASE_ENGLISH, this::validateEngName);
        fieldStrategyMap.put(InfoGroupFieldConstants.CONTACT_PEREMAIL, this::emailValidate);
        fieldStrategyMap.put(InfoGroupFieldConstants.CONTACT_PHONE, this::phoneValidate);
        fieldStrategyMap.put(InfoGroupFieldConstants.CANCONTACT_PHONE, this::phoneValidate);
        fieldStrategyMap.put(InfoGroupFieldConstants.CANFAMILY_PHONE, this::phoneValidate);
        fieldStrategyMap.put(InfoGroupFieldConstants.CERT_BIR, this::timeBeforeCurrent);
        fieldStrategyMap.put(InfoGroupFieldConstants.CERT_FIRSTNAME_EN, this::validateEngName);
        fieldStrategyMap.put(InfoGroupFieldConstants.CERT_SECONDNAME_EN, this::validateEngName);
        fieldStrategyMap.put(InfoGroupFieldConstants.CERT_FIRSTNAME_ZH, this::validateZhName);
        fieldStrategyMap.put(InfoGroupFieldConstants.CERT_SECONDNAME_ZH, this::validateZhName);
        fieldStrategyMap.put(InfoGroupFieldConstants.CERT_ISSUEDATE, this::certTimeRange);
        fieldStrategyMap.put(InfoGroupFieldConstants.CERT_EXPIRATIONDATE, this::certTimeRange);
        fieldStrategyMap.put(InfoGroupFieldConstants.EDU_STARTTIME, this::eduTimeRange);
        fieldStrategyMap.put(InfoGroupFieldConstants.EDU_ENDTIME, this::eduTimeRange);
        fieldStrategyMap.put(InfoGroupFieldConstants.WORK_ENDDATE, this::workEndDate);
        fieldStrategyMap.put(InfoGroupFieldConstants.WORK_EXITDATE, this::workExitDate);
        fieldStrategyMap.put(InfoGroupFieldConstants.LANG_SIGNTIME, this::timeBeforeAndEqualCurrent);
        fieldStrategyMap.put(InfoGroupFieldConstants.BANK_ACCOUNT, this::bankValidate);
        fieldStrategyMap.put(InfoGroupFieldConstants.RSMPATINV_APPLYTIME, this::timeBeforeAndEqualCurrent);
    }

    /**
     * Returns "" for a valid value and a filled message otherwise, with one exception: for the
     * paired date ids, if the partner field is not in infoGroupFieldList the result is null,
     * whether or not the value passed.
     */
    @Override
    public String fieldVerify(InfoGroupEntity.InfoGroupField field, IFormView formView,
        List<InfoGroupEntity.InfoGroupField> infoGroupFieldList) {
        // Runs the checker first. descStr is "" on success, a raw template such as "{0}应早于{1}" on
        // a date failure, or a finished text from phoneValidate or the email length rule.
        String descStr = fieldStrategyMap.getOrDefault(field.getFieldId(), this::defaultVerify).apply(field, formView.getModel());

        // Built on each call so each lambda captures this call's descStr, field and field list;
        // only the entry for the current field id is run.
        Map<Long, StrRunnable> map = new HashMap<>();
        ICollectService collectService = ServiceFactory.getService(ICollectService.class);
        // The issue date pairs with the expiration date. With field name A and partner name B,
        // "{0}应早于{1}" becomes "A应早于B". When descStr is "", MessageFormat returns "" as well.
        map.put(InfoGroupFieldConstants.CERT_ISSUEDATE, () -> {
            InfoGroupEntity.InfoGroupField infoGroupField = collectService.findInfoGroupFieldById(infoGroupFieldList,
                    InfoGroupFieldConstants.CERT_EXPIRATIONDATE);
            if (infoGroupField == null) {
                return null;
            }
            return MessageFormat.format(descStr, field.getFieldName(), infoGroupField.getFieldName());
        });
        map.put(InfoGroupFieldConstants.CERT_EXPIRATIONDATE, () -> {
            InfoGroupEntity.InfoGroupField infoGroupField = collectService.findInfoGroupFieldById(infoGroupFieldList,
                    InfoGroupFieldConstants.CERT_ISSUEDATE);
            if (infoGroupField == null) {
                return null;
            }
            return MessageFormat.format(descStr, field.getFieldName(), infoGroupField.getFieldName());
        });
        map.put(InfoGroupFieldConstants.EDU_STARTTIME, () -> {
            InfoGroupEntity.InfoGroupField infoGroupField = collectService.findInfoGroupFieldById(infoGroupFieldList,
                    InfoGroupFieldConstants.EDU_ENDTIME);
            if (infoGroupField == null) {
                return null;
            }
            return MessageFormat.format(descStr, field.getFieldName(), infoGroupField.getFieldName());
        });
        // The certificate name messages have no placeholders and are returned as they are, without
        // going through MessageFormat.
        map.put(InfoGroupFieldConstants.CERT_FIRSTNAME_EN, () -> descStr);
        map.put(InfoGroupFieldConstants.CERT_SECONDNAME_EN, () -> descStr);
        map.put(InfoGroupFieldConstants.CERT_FIRSTNAME_ZH, () -> descStr);
        map.put(InfoGroupFieldConstants.CERT_SECONDNAME_ZH, () -> descStr);
        map.put(InfoGroupFieldConstants.EDU_ENDTIME, () -> {
            InfoGroupEntity.InfoGroupField infoGroupField = collectService.findInfoGroupFieldById(infoGroupFieldList,
                    InfoGroupFieldConstants.EDU_STARTTIME);
            if (infoGroupField == null) {
                return null;
            }
            return MessageFormat.format(descStr, field.getFieldName(), infoGroupField.getFieldName());
        });
        // Both the work exit date and the work end date name the work start date as their partner,
        // matching the comparison made in workExitDate and workEndDate.
        map.put(InfoGroupFieldConstants.WORK_EXITDATE, () -> {
            InfoGroupEntity.InfoGroupField infoGroupField = collectService.findInfoGroupFieldById(infoGroupFieldList,
                    InfoGroupFieldConstants.WORK_STARTDATE);
            if (infoGroupField == null) {
                return null;
            }
            return MessageFormat.format(descStr, field.getFieldName(), infoGroupField.getFieldName());
        });
        map.put(InfoGroupFieldConstants.WORK_ENDDATE, () -> {
            InfoGroupEntity.InfoGroupField infoGroupField = collectService.findInfoGroupFieldById(infoGroupFieldList,
                    InfoGroupFieldConstants.WORK_STARTDATE);
            if (infoGroupField == null) {
                return null;
            }
            return MessageFormat.format(descStr, field.getFieldName(), infoGroupField.getFieldName());
        });
        // Every other id formats descStr with the field name alone, so a single-placeholder
        // template like the birthday one gets the name in {0}. The phone and email texts also pass
        // through MessageFormat here.
        return map.getOrDefault(field.getFieldId(), () -> MessageFormat.format(descStr, field.getFieldName())).run();
    }

    /**
     * 银行账号长度应该为13~19位数字
     * @param field
     * @param dataModel
     * @return
     */
    private String bankValidate(InfoGroupEntity.InfoGroupField field, IDataModel dataModel) {
        // Reads the raw account as a string from this field's model entry; an empty value is not
        // checked.
        String bankAccount = dataModel.getDataEntity().getString("field" + field.getFieldId());
        if (HRStringUtils.isEmpty(bankAccount)) { return ""; }
        // Only space characters are removed. The cleaned value is written back into the model, so
        // the stored account changes even when validation then fails.
        String trim = bankAccount.replaceAll(" ", "");
        // 待验证银行卡号去除空格
        dataModel.getDataEntity().set("field" + field.getFieldId(), trim);
        // Passes only when 13 to 19 characters remain and all of them are digits. "6222 0000 1111
        // 2222" becomes 16 digits and passes, while "6222-0000-1111" keeps its hyphens and fails
        // isDigits.
        int length = trim.length();
        // 银行卡号码由13～19位数字组成
        return length >= 13 && length <= 19 && NumberUtils.isDigits(trim) ? "" : fieldVerifyDescMap
            .getOrDefault(field.getFieldId(), new LocaleString()).getLocaleValue();
    }

    /**
     * 离职日期(记录开始后)
     * @param field
     * @param dataModel
     * @return
     */
    private String workExitDate(InfoGroupEntity.InfoGroupField field, IDataModel dataModel) {
        // Skips the check when the exit date is empty, when the model has no work start property,
        // or when the start value is empty; only a comparison against an existing start date can
        // fail.
        Date workExitDate = dataModel.getDataEntity().getDate("field" + field.getFieldId());
        if (HRObjectUtils.isEmpty(workExitDate)) {
            return "";
        }
        if (!HRObjectUtils.isEmpty(dataModel.getProperty("field" + InfoGroupFieldConstants.WORK_STARTDATE))) {
            Date workStartDate = dataModel.getDataEntity().getDate("field" + InfoGroupFieldConstants.WORK_STARTDATE);
            if (!HRObjectUtils.isEmpty(workStartDate)) {
                // The exit date must be strictly after the start date. The same day counts as a
                // failure because compareTo returns 0.
                return workExitDate.compareTo(workStartDate) > 0 ? "" : fieldVerifyDescMap
                        .getOrDefault(field.getFieldId(), new LocaleString()).getLocaleValue();
            }
        }
        return "";
    }

    /**
     * 结束日期(记录开始后)
     * @param field
     * @param dataModel
     * @return
     */
    private String workEndDate(InfoGroupEntity.InfoGroupField field, IDataModel dataModel) {
        // Applies the same rule as workExitDate to the end date. An empty end, a missing start
        // property or an empty start all pass, and the end must be strictly later than the start.
        Date workEndDate = dataModel.getDataEntity().getDate("field" + field.getFieldId());
        if (HRObjectUtils.isEmpty(workEndDate)) {
            return "";
        }
        if (!HRObjectUtils.isEmpty(dataModel.getProperty("field" + InfoGroupFieldConstants.WORK_STARTDATE))) {
            Date workStartDate = dataModel.getDataEntity().getDate("field" + InfoGroupFieldConstants.WORK_STARTDATE);
            if (!HRObjectUtils.isEmpty(workStartDate)) {
                return workEndDate.compareTo(workStartDate) > 0 ? "" : fieldVerifyDescMap
                        .getOrDefault(field.getFieldId(), new LocaleString()).getLocaleValue();
            }
        }
        return "";
    }

    /**
     * 入职日期(记录开始前)
     * @param field
     * @param dataModel
     * @return
     */
    private String workStartDate(InfoGroupEntity.InfoGroupField field, IDataModel dataModel) {
        Date workStartDate = dataModel.getDataEntity().getDate("field" + field.getFieldId());
        if (HRObjectUtils.isEmpty(workStartDate)) {
            return "";
        }
        if (!HRObjectUtils.isEmpty(dataModel.getProperty("field" + InfoGroupFieldConstants.WORK_ENDDATE))) {
            Date workEndDate = dataModel.getDataEntity().getDate("field" + InfoGroupFieldConstants.WORK_ENDDATE);
            if (!HRObjectUtils.isEmpty(workEndDate) && workEndDate.compareTo(workStartDate) <= 0) {
                return fieldVerifyDescMap.getOrDefault(field.getFieldId(), new LocaleString()).getLocaleValue();
            }
        }
        return "";
    }

    /**
     * 邮箱
     * @param field
     * @param dataModel
     * @return
     */
    private String emailValidate(InfoGroupEntity.InfoGroupField field, IDataModel dataModel) {
        // Empty values pass. A length above 100 characters is rejected before the format check,
        // with a separate message that does not come from the template map.
        String email = dataModel.getDataEntity().getString("field" + field.getFieldId());
        if (HRObjectUtils.isEmpty(email)) {
            return "";
        }
        // 邮箱长度校验
        if (email.length() > 100) {
            return ResManager.loadKDString("邮箱的长度不能大于100，请重新填写", "OnbrdCommonAppServiceImpl_3", "hr-hom-business");
        }

        // The format test is delegated to the platform's StringUtils.isEmail. On failure it
        // returns the template, which fieldVerify fills with the field name.
        return StringUtils.isEmail(email) ? ""
            : fieldVerifyDescMap.getOrDefault(field.getFieldId(), new LocaleString()).getLocaleValue();
    }

    /**
     * 手机号
     * @param field
     * @param dataModel
     * @return
     */
    private String phoneValidate(InfoGroupEntity.InfoGroupField field, IDataModel dataModel) {
        // Empty values pass. Otherwise the onboarding app service receives the number and the
        // field name, and any message it returns is the result, or "" when it returns none.
        String phone = dataModel.getDataEntity().getString("field" + field.getFieldId());
        if (HRObjectUtils.isEmpty(phone)) {
            return "";
        }
        Optional<String> validateResult =
            IOnbrdCommonAppService.getInstance().validatePhone(phone, field.getFieldName());
        return validateResult.orElse("");
    }

    /**
     * 证件签发日期不应晚于证件有效期
     * @param field
     * @param dataModel
     * @return
     */
    private String certTimeRange(InfoGroupEntity.InfoGroupField field, IDataModel dataModel) {
        // Shared by the issue and expiration dates, so it compares the two model values rather
        // than the current field against a fixed other one. It passes when either property is
        // absent from the model.
        if (HRObjectUtils.isEmpty(dataModel.getProperty("field" + InfoGroupFieldConstants.CERT_ISSUEDATE))
            || HRObjectUtils.isEmpty(dataModel.getProperty("field" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE))) {
            return "";
        }
        Date eduStartTime = dataModel.getDataEntity().getDate("field" + InfoGroupFieldConstants.CERT_ISSUEDATE);
        Date eduEndTime = dataModel.getDataEntity().getDate("field" + InfoGroupFieldConstants.CERT_EXPIRATIONDATE);
        if (HRObjectUtils.isEmpty(eduStartTime) || HRObjectUtils.isEmpty(eduEndTime)) {
            return "";
        }
        // Equal dates pass here (issue <= expiration), unlike eduTimeRange. The message is chosen
        // by the field being verified, so the same pair of dates yields the "earlier" text for the
        // issue date and the "later" text for the expiration date.
        return eduStartTime.compareTo(eduEndTime) <= 0 ? ""
            : fieldVerifyDescMap.getOrDefault(field.getFieldId(), new LocaleString()).getLocaleValue();
    }

    /**
     * 结束时间应晚于开始时间
     * @param field
     * @param dataModel
     * @return
     */
    private String eduTimeRange(InfoGroupEntity.InfoGroupField field, IDataModel dataModel) {
        // Follows the same pattern as certTimeRange for education start and end, skipping the
        // check when either property or value is missing.
        if (HRObjectUtils.isEmpty(dataModel.getProperty("field" + InfoGroupFieldConstants.EDU_STARTTIME))
            || HRObjectUtils.isEmpty(dataModel.getProperty("field" + InfoGroupFieldConstants.EDU_ENDTIME))) {
            return "";
        }
        Date eduStartTime = dataModel.getDataEntity().getDate("field" + InfoGroupFieldConstants.EDU_STARTTIME);
        Date eduEndTime = dataModel.getDataEntity().getDate("field" + InfoGroupFieldConstants.EDU_ENDTIME);
        if (HRObjectUtils.isEmpty(eduStartTime) || HRObjectUtils.isEmpty(eduEndTime)) {
            return "";
        }
        // The start must be strictly before the end; identical start and end dates fail.
        return eduStartTime.compareTo(eduEndTime) < 0 ? ""
            : fieldVerifyDescMap.getOrDefault(field.getFieldId(), new LocaleString()).getLocaleValue();
    }

    /**
     * 仅支持输入英文字母、空白和点
     * @param field
     * @param dataModel
     * @return
     */
    private String validateEngName(InfoGroupEntity.InfoGroupField field, IDataModel dataModel) {
        String engName = dataModel.getDataEntity().getString("field" + field.getFieldId());
        if (HRStringUtils.isEmpty(engName)) {
            return "";
        }
        // Allows letters, whitespace and dots in any count. With matches() the whole string must
        // fit, so "Mary Ann." passes and "O'Neil" fails on the apostrophe.
        String regStr = "^[a-zA-Z\\s.]*$";
        Pattern pattern = Pattern.compile(regStr);
        return pattern.matcher(engName).matches() ? ""
            : fieldVerifyDescMap.getOrDefault(field.getFieldId(), new LocaleString()).getLocaleValue();
    }

    /**
     * 仅支持输入中文！
     * @param field
     * @param dataModel
     * @return
     */
    private String validateZhName(InfoGroupEntity.InfoGroupField field, IDataModel dataModel) {
        String zhName = dataModel.getDataEntity().getString("field" + field.getFieldId());
        if (HRStringUtils.isEmpty(zhName)) {
            return "";
        }
        // Requires one or more characters in U+4E00 to U+9FA5. matches() needs the full string to
        // fit, so "张三" passes and "张 三" fails on the space.
        String regStr = "^[\\u4e00-\\u9fa5]+";
        Pattern pattern = Pattern.compile(regStr);
        return pattern.matcher(zhName).matches() ? ""
                : fieldVerifyDescMap.getOrDefault(field.getFieldId(), new LocaleString()).getLocaleValue();
    }

    /**
     * Passes only when the date is strictly earlier than the moment of the check, compared to the
     * millisecond; an empty date passes.
     */
    private String timeBeforeCurrent(InfoGroupEntity.InfoGroupField field, IDataModel dataModel) {
        Date fieldValue = dataModel.getDataEntity().getDate("field" + field.getFieldId());
        if (HRObjectUtils.isEmpty(fieldValue)) {
            return "";
        }
        return new Date().compareTo(fieldValue) > 0 ? ""
            : fieldVerifyDescMap.getOrDefault(field.getFieldId(), new LocaleString()).getLocaleValue();
    }

    /**
     * Works like timeBeforeCurrent, except that a date equal to the current instant also passes.
     */
    private String timeBeforeAndEqualCurrent(InfoGroupEntity.InfoGroupField field, IDataModel dataModel) {
        Date fieldValue = dataModel.getDataEntity().getDate("field" + field.getFieldId());
        if (HRObjectUtils.isEmpty(fieldValue)) {
            return "";
        }
        return new Date().compareTo(fieldValue) >= 0 ? ""
            : fieldVerifyDescMap.getOrDefault(field.getFieldId(), new LocaleString()).getLocaleValue();
    }

    /**
     * Fallback for ids without a registered checker. Its "" makes fieldVerify return "" after
     * formatting.
     */
    private String defaultVerify(InfoGroupEntity.InfoGroupField field, IDataModel dataModel) {
        return "";
    }

    /**
     * Attachment fields are judged from the page cache and other fields from the data model. A
     * field whose property is not on the entity type is reported as not empty, so required checks
     * skip it.
     */
    @Override
    public boolean fieldIsEmpty(InfoGroupEntity.InfoGroupField field, IFormView formView) {
        IDataModel dataModel = formView.getModel();
        IDataEntityProperty property = dataModel.getProperty("field" + field.getFieldId());
        // 是否是附件
        if (field.getFieldType() == 2) {
            boolean empty = false;
            // Attachment values are kept as a JSON list in the page cache under the same "field"
            // plus id key. A missing entry or an empty list means empty.
            String attachStr = formView.getPageCache().get("field" + field.getFieldId());
            LOGGER.info("attach verify cache:{}", attachStr);
            if (HRStringUtils.isEmpty(attachStr)) {
                empty = true;
            } else {
                List attachList = (List)SerializationUtils.fromJsonString(attachStr, List.class);
                if (CollectionUtils.isEmpty(attachList)) {
                    empty = true;
                }
            }
            return empty;
        }
        if (HRObjectUtils.isEmpty(dataModel.getDataEntityType().getProperties().get("field" + field.getFieldId()))) {
            return false;
        }
        Object fieldValue;
        // Base data fields are read through their "_id" companion value, where 0 means nothing is
        // selected.
        if (property instanceof BasedataProp) {
            long baseDataId = dataModel.getDataEntity().getLong("field" + field.getFieldId() + "_id");
            fieldValue = (baseDataId == 0L) ? null : Long.valueOf(baseDataId);
        } else {
            fieldValue = dataModel.getValue("field" + field.getFieldId());
        }
        // This id stores a range as two sub-values. It counts as empty when either the start or
        // the end sub-value is empty, regardless of the fieldValue computed above.
        if (field.getFieldId().equals(InfoGroupFieldConstants.RSM_PTDATA)) {
            return (HRObjectUtils.isEmpty(dataModel.getValue("field" + field.getFieldId() + "_ptstartdate"))
                || HRObjectUtils.isEmpty(dataModel.getValue("field" + field.getFieldId() + "_ptendingdate")));
        }
        // Any other value is empty when it is null or when its string form is empty.
        if (fieldValue == null || HRStringUtils.isEmpty(fieldValue.toString())) {
            return true;
        }
        return false;
    }

    /**
     * Short-circuits, so the emptiness check, including its page-cache read for attachments, runs
     * only for fields marked required.
     */
    @Override
    public boolean fieldVerifyMustInput(InfoGroupEntity.InfoGroupField field, IFormView formView) {
        return field.isFieldMustInput() && fieldIsEmpty(field, formView);
    }
}
