/*
 * Starts OCR for the information collection page and writes the recognized values back into its
 * dynamic fields, keyed "field" plus a field id. ocrWithData (PC) and ocrWithDataH5 (mobile) share
 * startOcr. It submits the images only when urls and a template number are present and OCR is
 * enabled. Each caller then shows a progress hint and registers a client callback named after the
 * template number, with a 2000 ms delay. The ocrTo methods map each result type to fixed field ids
 * and turn names into base-data ids by exact-name lookup. Every write goes through setFieldValue,
 * which skips empty values and fields absent from the page, and parses text dates for date fields.
 */
package kd.hr.hom.formplugin.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DateProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.cvp.IHomToCvpAppService;
import kd.hr.hom.business.domain.repository.common.HomCommonRepository;
import kd.hr.hom.business.domain.service.common.IBaseDataDomainService;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.InfoGroupFieldConstants;
import kd.hr.hom.common.entity.ocr.CertificateOfDegreeResult;
import kd.hr.hom.common.entity.ocr.CertificateOfResignationResult;
import kd.hr.hom.common.entity.ocr.DiplomaResult;
import kd.hr.hom.common.entity.ocr.OcrBankCardResult;
import kd.hr.hom.common.entity.ocr.OcrIdCardResult;
import kd.hr.hom.common.util.DateUtils;

/**
 * 信息采集页面的OCR识别：发起识别（结果经客户端回调取回），并把识别结果回填到采集字段（"field"+字段id）
 */
public class OcrToBusinessUtils {
    private static final Log LOGGER = LogFactory.getLog(OcrToBusinessUtils.class);

    /** 轮询识别结果的间隔（毫秒） */
    private static final int CALLBACK_DELAY = 2000;

    /**
     * Joined with a field id to build the model key, e.g. field id 123 gives "field123".
     */
    private static final String FIELD_PREFIX = "field";

    /** 身份证有效期为长期 */
    private static final String LONG_TERM = "长期";

    private OcrToBusinessUtils() {
    }

    /**
     * PC端发起OCR识别：显示识别中，异步识别后在名为模板编码的客户端回调中取结果
     *
     * @param urls 图片地址
     * @param businessObject 业务对象标识
     * @param templateNumber OCR模板编码
     * @param view 视图
     */
    public static void ocrWithData(Object[] urls, String businessObject, String templateNumber, IFormView view) {
        // When startOcr refuses, no hint is shown and no callback is registered.
        if (!startOcr(urls, businessObject, templateNumber, view)) {
            return;
        }
        view.showLoading(ResManager.getLocaleString("OCR文本识别中…", "OcrToBusinessUtils_2", "hr-hom-formplugin"));
        // The template number doubles as the callback id, so the callback can tell which
        // template's result to fetch.
        view.addClientCallBack(templateNumber, CALLBACK_DELAY);
    }

    /**
     * 移动端发起OCR识别：提示识别中，异步识别后在名为模板编码的客户端回调中取结果
     *
     * @param urls 图片地址
     * @param businessObject 业务对象标识
     * @param templateNumber OCR模板编码
     * @param view 视图
     */
    public static void ocrWithDataH5(Object[] urls, String businessObject, String templateNumber, IFormView view) {
        if (!startOcr(urls, businessObject, templateNumber, view)) {
            return;
        }
        // The tip stays up for the same 2000 ms as the callback delay.
        view.showTipNotification(ResManager.loadKDString("OCR文本识别中…", "OcrToBusinessUtils_2", "hr-hom-formplugin"), CALLBACK_DELAY);
        view.addClientCallBack(templateNumber, CALLBACK_DELAY);
    }

    private static boolean startOcr(Object[] urls, String businessObject, String templateNumber, IFormView view) {
        // Missing images or a missing template number end the call before any service call.
        if (urls == null || urls.length == 0 || HRStringUtils.isEmpty(templateNumber)) {
            return false;
        }
        // Disabled OCR is only logged, so the user sees nothing and no callback follows.
        if (!IHomToCvpAppService.getInstance().isEnableOcr(view)) {
            LOGGER.info("ocr not enabled, templateNumber:{}", templateNumber);
            return false;
        }
        // Submits the images for recognition. Nothing is returned here; the result is read later
        // in the client callback.
        IHomToCvpAppService.getInstance().algoResultData(urls, businessObject, templateNumber, view);
        return true;
    }

    /**
     * 移动端采集页面是否启用OCR，按入职单所属组织的参数判断
     *
     * @param view 采集页面
     * @return 启用时为true
     */
    public static boolean getEnableOCR(IFormView view) {
        // Without an onbrdid custom parameter, or with 0, the org-independent check is used.
        Long onbrdId = HRJSONUtils.getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("onbrdid"));
        if (onbrdId == null || onbrdId == 0L) {
            return IHomToCvpAppService.getInstance().isEnableOcr(view);
        }
        DynamicObject onbrdBill = IOnbrdBillDomainService.getInstance().findOnbrdBillById("org", onbrdId);
        // If the onboarding bill is not found, org id 0 is passed to the org-aware check.
        long orgId = onbrdBill == null ? 0L : onbrdBill.getLong("org.id");
        return IHomToCvpAppService.getInstance().isEnableOcr(view, orgId);
    }

    /**
     * 身份证识别结果回填证件信息
     */
    public static void ocrToIdCard(OcrIdCardResult result, DataEntityPropertyCollection properties, IFormView view) {
        if (result == null) {
            return;
        }
        setFieldValue(view, properties, InfoGroupFieldConstants.CERT_NAME, result.getName());
        // Sex text is turned into base data by the domain service, and only when it is present.
        if (HRStringUtils.isNotEmpty(result.getSex())) {
            setFieldValue(view, properties, InfoGroupFieldConstants.CERT_GENDER,
                    IBaseDataDomainService.getInstance().getSexInfo(result.getSex(), null));
        }
        String nation = result.getNation();
        if (HRStringUtils.isNotEmpty(nation)) {
            String chuanQing = ResManager.loadKDString("穿青人", "OcrToBusinessUtils_0", "hr-hom-formplugin");
            String zu = ResManager.loadKDString("族", "OcrToBusinessUtils_1", "hr-hom-formplugin");
            // Appends the ethnicity suffix unless the name already ends with it or equals the
            // special value loaded above. For example "汉" becomes "汉族", while "汉族" stays
            // unchanged. The lookup in hbss_flok returns null on no match, so the field is then
            // left alone.
            if (!HRStringUtils.equals(nation, chuanQing) && !nation.endsWith(zu)) {
                nation = nation + zu;
            }
            setFieldValue(view, properties, InfoGroupFieldConstants.CERT_NATION, queryIdByName("hbss_flok", nation));
        }
        setFieldValue(view, properties, InfoGroupFieldConstants.CERT_BIR, result.getBirth());
        setFieldValue(view, properties, InfoGroupFieldConstants.CERT_NUMBER, result.getIdNum());
        setFieldValue(view, properties, InfoGroupFieldConstants.CERT_ISSUEDATE, result.getIssuedate());
        String expirationDate = result.getExpirationdate();
        // An expiration text exactly equal to LONG_TERM sets the permanent flag and leaves the
        // expiration date empty. Any other text goes to the date field and is parsed there.
        if (HRStringUtils.equals(LONG_TERM, expirationDate)) {
            setFieldValue(view, properties, InfoGroupFieldConstants.CERT_ISPERMANENT, Boolean.TRUE);
        } else {
            setFieldValue(view, properties, InfoGroupFieldConstants.CERT_EXPIRATIONDATE, expirationDate);
        }
    }

    /**
     * 银行卡识别结果回填银行卡号
     */
    public static void ocrToBankCard(OcrBankCardResult result, DataEntityPropertyCollection properties, IFormView view) {
        if (result == null || HRStringUtils.isEmpty(result.getCardNo())) {
            return;
        }
        // Spaces are stripped, e.g. "6222 0200 1234" becomes "622202001234".
        setFieldValue(view, properties, InfoGroupFieldConstants.BANK_ACCOUNT, result.getCardNo().replaceAll(" ", ""));
    }

    /**
     * 学历证识别结果回填教育经历
     */
    public static void ocrToEduResult(DiplomaResult result, DataEntityPropertyCollection properties, IFormView view) {
        if (result == null) {
            return;
        }
        // Start and end years arrive as text. On a date field they go through DateUtils.parseDate,
        // and an unparsable text is logged and skipped.
        setFieldValue(view, properties, InfoGroupFieldConstants.EDU_STARTTIME, result.getStartYear());
        setFieldValue(view, properties, InfoGroupFieldConstants.EDU_ENDTIME, result.getEndYear());
        setEducationAndSchool(view, properties, result.getEducation(), result.getSchool());
        setFieldValue(view, properties, InfoGroupFieldConstants.MAJOR, result.getDiscipline());
    }

    /**
     * 学位证识别结果回填教育经历
     */
    public static void ocrToDegreeResult(CertificateOfDegreeResult result, DataEntityPropertyCollection properties, IFormView view) {
        if (result == null) {
            return;
        }
        // Degree results carry no study period, so only education, school and major are filled.
        setEducationAndSchool(view, properties, result.getEducation(), result.getSchool());
        setFieldValue(view, properties, InfoGroupFieldConstants.MAJOR, result.getDiscipline());
    }

    /**
     * 离职证明识别结果回填前工作经历的起止日期
     */
    public static void ocrToPerWorkResult(CertificateOfResignationResult result, DataEntityPropertyCollection properties, IFormView view) {
        if (result == null) {
            return;
        }
        setFieldValue(view, properties, InfoGroupFieldConstants.WORK_STARTDATE, result.getEntryDate());
        setFieldValue(view, properties, InfoGroupFieldConstants.WORK_ENDDATE, result.getLeaveDate());
        // The leave date fills both the work end date and the exit date.
        setFieldValue(view, properties, InfoGroupFieldConstants.WORK_EXITDATE, result.getLeaveDate());
    }

    private static void setEducationAndSchool(IFormView view, DataEntityPropertyCollection properties, String education, String school) {
        if (HRStringUtils.isNotEmpty(education)) {
            // An education name with no exact match in hbss_diploma gives null, which
            // setFieldValue skips.
            setFieldValue(view, properties, InfoGroupFieldConstants.EDUCATIONID, queryIdByName("hbss_diploma", education));
        }
        if (HRStringUtils.isEmpty(school)) {
            return;
        }
        // School names match only on the exact name in hbss_college.
        Long schoolId = queryIdByName("hbss_college", school);
        if (schoolId != null) {
            setFieldValue(view, properties, InfoGroupFieldConstants.EDU_SCHOOLNAME, schoolId);
        } else {
            // 院校库中没有的学校记为“其他学校”，并填写学校名称
            setFieldValue(view, properties, InfoGroupFieldConstants.EDU_SCHOOLNAME, InfoGroupFieldConstants.OTHER_SCHOOL_ID);
            setFieldValue(view, properties, InfoGroupFieldConstants.OTHER_SCHOOL, school);
        }
    }

    private static Long queryIdByName(String entityNumber, String name) {
        // Exact equality on name. Returns null when no record matches.
        DynamicObject dynamicObject = HomCommonRepository.queryDynamicObject(entityNumber, "id",
                new QFilter[] {new QFilter("name", "=", name)});
        return dynamicObject == null ? null : dynamicObject.getLong("id");
    }

    /**
     * 给页面上存在的采集字段赋值，值为空时不赋值；日期字段的文本值转为日期
     */
    private static void setFieldValue(IFormView view, DataEntityPropertyCollection properties, Long fieldId, Object value) {
        // Null or empty-string values are skipped, so a blank recognition never overwrites a value
        // already on the page.
        if (value == null || (value instanceof String && HRStringUtils.isEmpty((String) value))) {
            return;
        }
        String key = FIELD_PREFIX + fieldId;
        IDataEntityProperty property = properties.get(key);
        // Fields not on this page's entity type are ignored, so a template may return values the
        // current scheme does not collect.
        if (property == null) {
            return;
        }
        Object fieldValue = value;
        // Only string values bound for a DateProp are parsed; values of other types pass through
        // unchanged. An unparsable date is logged and dropped instead of being written as text.
        if (property instanceof DateProp && value instanceof String) {
            fieldValue = DateUtils.parseDate((String) value);
            if (fieldValue == null) {
                LOGGER.info("ocr date not parsed: {} for {}", value, key);
                return;
            }
        }
        view.getModel().setValue(key, fieldValue);
    }
}
