/*
 * Backs the candidate certificate page. It checks ID-number format by certificate type and finds
 * other candidates holding the same type and number. It also checks the order of birth, issue and
 * expiry dates, lists a candidate's certificates with their type numbers, copies a major
 * certificate onto its onboarding bill, and fills a card from page parameters. Both public format
 * checks funnel into one private check keyed by type id, and each check lets a missing type or
 * number pass.
 */
package kd.hr.hom.business.application.impl.page;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hom.business.application.hcf.IHomToHcfAppService;
import kd.hr.hom.business.application.page.ICertificatePageService;
import kd.hr.hom.business.domain.repository.HcfRepository;
import kd.hr.hom.business.domain.service.onbrd.IOnbrdBillDomainService;
import kd.hr.hom.common.constant.HcfCanCreConstants;
import kd.hr.hom.common.util.IDCardUtils;

/**
 * 证件信息页面服务
 */
public class CertificatePageServiceImpl implements ICertificatePageService {

    private static final Log LOGGER = LogFactory.getLog(CertificatePageServiceImpl.class);

    @Override
    public boolean validateCreNumber(DynamicObject credentialsType, String credentialsNumber) {
        // With no type there is nothing to check, so the number passes.
        if (credentialsType == null) {
            return true;
        }
        return validateCreNumber(credentialsType.getLong("id"), credentialsNumber);
    }

    /**
     * 按证件类型校验证件号码格式（导入数据中的证件类型）
     *
     * @param credentialsType 含id的证件类型
     */
    public boolean validateCreNumber(JSONObject credentialsType, String credentialsNumber) {
        // JSONObject.getLong gives null for a missing id, which also passes; this overload serves
        // imported rows.
        if (credentialsType == null || credentialsType.getLong("id") == null) {
            return true;
        }
        return validateCreNumber(credentialsType.getLong("id"), credentialsNumber);
    }

    /**
     * 中国大陆居民身份证须为有效的18位号码，其他证件不校验格式
     */
    private boolean validateCreNumber(long credentialsTypeId, String credentialsNumber) {
        // Null or empty numbers pass.
        if (HRStringUtils.isEmpty(credentialsNumber)) {
            return true;
        }
        // Only the mainland ID-card type is checked: the number is valid when IDCardUtils.parse
        // returns non-null, and every other type passes.
        if (HcfCanCreConstants.CREDENTIALSTYPE_ID_IDCARD.longValue() == credentialsTypeId) {
            return IDCardUtils.parse(credentialsNumber) != null;
        }
        return true;
    }

    /**
     * 查询已添加同一证件（证件类型+证件号码）的候选人
     *
     * @param credentialsType 证件类型
     * @param credentialsNumber 证件号码
     * @param id 当前编辑的证件id，新增时为空
     * @return 候选人id
     */
    public Set<Long> judgeCertificateIfDuplicate(DynamicObject credentialsType, String credentialsNumber, Long id) {
        Set<Long> candidateIds = new HashSet<>();
        if (credentialsType == null || HRStringUtils.isEmpty(credentialsNumber)) {
            return candidateIds;
        }
        QFilter filter = new QFilter("credentialstype.id", "=", credentialsType.getLong("id"))
            .and(new QFilter("number", "=", credentialsNumber));
        // When an existing certificate is edited, its own row is excluded so it is not reported as
        // its own duplicate.
        if (id != null && id != 0L) {
            filter.and(new QFilter("id", "!=", id));
        }
        DynamicObject[] certificates =
            HcfRepository.queryHcfAttachedData("hcf_cancre", "candidate,credentialstype,number", new QFilter[]{filter});
        // A null query result yields an empty set.
        if (certificates == null) {
            return candidateIds;
        }
        // The set merges several matching certificates of one candidate into a single id.
        for (DynamicObject certificate : certificates) {
            candidateIds.add(certificate.getLong("candidate.id"));
        }
        return candidateIds;
    }

    /**
     * 校验证件的日期字段
     *
     * @param certificateInfo 证件页面数据
     * @return 错误信息，无错误时为空串
     */
    public String validateDateField(DynamicObject certificateInfo) {
        // Rules run in a fixed order and the first failure is returned: birth before now, issue
        // not after now, issue before expiry, issue not before birth.
        Date today = new Date();
        Date birthDate = certificateInfo.getDate("birthdate");
        // The comparison is against the current instant, so a birth date of today at 00:00 passes,
        // while any later instant fails.
        if (birthDate != null && !birthDate.before(today)) {
            return ResManager.loadKDString("出生日期应早于当前日期", "CertificatePageServiceImpl_0", "hr-hom-business",
                new Object[0]);
        }
        Date issueDate = certificateInfo.getDate("issuedate");
        if (issueDate != null && issueDate.after(today)) {
            return ResManager.loadKDString("签发日期不能晚于当前日期", "CertificatePageServiceImpl_1", "hr-hom-business",
                new Object[0]);
        }
        Date expirationDate = certificateInfo.getDate("expirationdate");
        // Equal issue and expiry dates fail, because before() is false on equality.
        if (issueDate != null && expirationDate != null && !issueDate.before(expirationDate)) {
            return ResManager.loadKDString("签发日期应早于到期日期", "CertificatePageServiceImpl_2", "hr-hom-business",
                new Object[0]);
        }
        // An issue date equal to the birth date passes; only a strictly earlier one fails.
        if (birthDate != null && issueDate != null && issueDate.before(birthDate)) {
            return ResManager.loadKDString("签发日期不能早于出生日期", "CertificatePageServiceImpl_3", "hr-hom-business",
                new Object[0]);
        }
        // An empty string, not null, signals that every rule passed.
        return "";
    }

    /**
     * 查询候选人的证件
     *
     * @return key：证件id，value：证件类型编码
     */
    public Map<Long, String> getCreTypeNumberMap(Long candidateId) {
        Map<Long, String> creTypeNumberMap = new HashMap<>();
        // A null or zero candidate id returns an empty map without a query.
        if (candidateId == null || candidateId == 0L) {
            return creTypeNumberMap;
        }
        DynamicObjectCollection certificates =
            IHomToHcfAppService.getInstance().getHisMultiRowEntity(candidateId, "hcf_cancre");
        if (certificates == null) {
            return creTypeNumberMap;
        }
        for (DynamicObject certificate : certificates) {
            // Keyed by certificate id, so two certificates of one type give two entries with the
            // same type number.
            creTypeNumberMap.put(certificate.getLong("id"), certificate.getString("credentialstype.number"));
        }
        return creTypeNumberMap;
    }

    /**
     * 保存主证件后，把证件类型和证件号码同步到入职单
     *
     * @param onbrdId 入职单id
     * @param certificate 保存的证件
     */
    public void synOnbrdCreNumber(Long onbrdId, DynamicObject certificate) {
        // Only a major certificate with a real bill id is synced; anything else returns without
        // touching the bill.
        if (onbrdId == null || onbrdId == 0L || certificate == null || !certificate.getBoolean("ismajor")) {
            return;
        }
        IOnbrdBillDomainService onbrdBillDomainService = IOnbrdBillDomainService.getInstance();
        // Loads only the two target fields, overwrites them from the certificate, then saves the
        // bill.
        DynamicObject onbrdBill =
            onbrdBillDomainService.findOnbrdBillById("certificatetype,certificatenumber", onbrdId);
        if (onbrdBill == null) {
            LOGGER.info("synOnbrdCreNumber: onbrd bill {} not found", onbrdId);
            return;
        }
        onbrdBill.set("certificatetype", certificate.getDynamicObject("credentialstype"));
        onbrdBill.set("certificatenumber", certificate.getString("number"));
        onbrdBillDomainService.saveOnbrdBillInfo(onbrdBill);
    }

    /**
     * 用页面参数中的证件数据给证件卡片赋值，只处理页面上有的字段
     *
     * @param view 证件卡片
     * @param customParams 页面参数
     */
    public void setValueWithParamsMap(IFormView view, Map<String, Object> customParams) {
        // Null parameters leave the view unchanged.
        if (customParams == null) {
            return;
        }
        IDataModel model = view.getModel();
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        // Writes are bracketed by beginInit and endInit, and updateView afterwards pushes the new
        // values to the client.
        model.beginInit();
        for (Map.Entry<String, Object> entry : customParams.entrySet()) {
            // Parameter keys that are not properties of the card's entity are skipped.
            if (properties.containsKey(entry.getKey())) {
                model.setValue(entry.getKey(), entry.getValue());
            }
        }
        model.endInit();
        view.updateView();
    }
}
