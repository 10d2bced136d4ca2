/*
 * Mutable, serializable payload for one outgoing message: receivers, business data id, template,
 * text, link and related bill. SMS and email receivers are not separate fields. They are stored as
 * lists in the params map under fixed keys, and each paired setter and getter converts on the way
 * in and out. params starts as an empty map, so the getters never see a null map.
 */
package kd.hr.hom.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 待发送的一条消息：接收人、模板、业务数据与模板参数。
 * 短信和邮件接收人放在参数 phone、email 中。
 */
public class MessageDTO implements Serializable {

    private static final long serialVersionUID = 7209513746170012384L;

    /**
     * The phone setter and getter share this key, so a change here must keep them in step or the
     * values will not round-trip.
     */
    private static final String PARAM_PHONE = "phone";

    /**
     * Key shared by the email setter and getter, like the phone key above.
     */
    private static final String PARAM_EMAIL = "email";

    /** 接收人（苍穹用户id） */
    private List<Long> receiverBosUserIds;

    /** 业务数据id */
    private Long bizDataId;

    /** 消息标签 */
    private String tag;

    /** 消息模板编码 */
    private String templateNumber;

    /** 消息标题 */
    private String title;

    /** 消息内容 */
    private String content;

    /** 消息链接 */
    private String contentUrl;

    /** 消息实体 */
    private String entityNumber;

    /** 关联单据编号 */
    private String nestBillNo;

    /** 关联单据id */
    private Long nestBillId;

    /** 模板参数 */
    private Map<String, Object> params = new HashMap<>(4);

    public List<Long> getReceiverBosUserIds() {
        return receiverBosUserIds;
    }

    public void setReceiverBosUserIds(List<Long> receiverBosUserIds) {
        this.receiverBosUserIds = receiverBosUserIds;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getNestBillNo() {
        return nestBillNo;
    }

    public void setNestBillNo(String nestBillNo) {
        this.nestBillNo = nestBillNo;
    }

    public Long getNestBillId() {
        return nestBillId;
    }

    public void setNestBillId(Long nestBillId) {
        this.nestBillId = nestBillId;
    }

    /**
     * The live map is returned, so callers can add template parameters. Lists written directly
     * under the phone or email key are still read back by the list getters.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not show here. Passing null still
     * puts the key, with a null value, which the getter reads back as an empty list.
     */
    public void setPhonesToParams(List<String> phones) {
        params.put(PARAM_PHONE, phones == null ? null : new ArrayList<>(phones));
    }

    /**
     * Reads the phone list through getStrList, so the result is never null.
     */
    public List<String> getPhonesFromParams() {
        return getStrList(PARAM_PHONE);
    }

    /**
     * Same copying and null handling as setPhonesToParams, but under the email key.
     */
    public void setEmailsToParams(List<String> emails) {
        params.put(PARAM_EMAIL, emails == null ? null : new ArrayList<>(emails));
    }

    public List<String> getEmailsFromParams() {
        return getStrList(PARAM_EMAIL);
    }

    /**
     * Builds a new list on every call. A missing key, a null value or a value that is not a List
     * gives an empty list. Null items are skipped and the rest are turned into text with toString.
     * For example, the stored value ["a", null, 7] gives ["a", "7"], and the plain string "a"
     * gives [].
     */
    private List<String> getStrList(String key) {
        Object value = params.get(key);
        List<String> result = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }
}
