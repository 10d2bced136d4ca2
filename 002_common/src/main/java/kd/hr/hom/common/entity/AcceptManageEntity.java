/*
 * Carries one material item in document acceptance: which collection field and entity it comes
 * from, its count and field type, whether it passed, and the onboarding bill and collection
 * configuration it belongs to. It is a plain serializable bean with a no-argument constructor and
 * a constructor that fills every field except id and index.
 */
package kd.hr.hom.common.entity;

import java.io.Serializable;

/**
 * 资料验收的一项材料（证件照片、证书附件等）
 */
public class AcceptManageEntity implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = -3186571234019832715L;

    /** 验收明细id */
    private Long id;

    /** 显示顺序 */
    private int index;

    /** 材料名称 */
    private String fieldName;

    /** 采集字段id */
    private String fieldKey;

    /** 材料所在实体 */
    private String pageKey;

    /** 数量 */
    private int fieldCount;

    /** 字段类型 */
    private int fieldType;

    /** 是否通过 */
    private String ispass;

    /** 入职单id */
    private Long onbrdId;

    /** 采集配置版本id */
    private Long collectId;

    /** 教育经历/证件记录id */
    private Long eduId;

    /** 证件类型编码 */
    private String certNumber;

    /** 复核标准 */
    private String fieldRecheckStand;

    /** 证件类型名称 */
    private String certName;

    /** 实体字段标识 */
    private String entityKey;

    /**
     * Leaves every reference field null and index, fieldCount and fieldType at 0, so all values
     * come from setters.
     */
    public AcceptManageEntity() {
    }

    /**
     * id and index are not parameters, so an object built here has a null id and index 0 until
     * setId and setIndex are called. Arguments are stored as given, including nulls.
     */
    public AcceptManageEntity(String fieldName, String fieldKey, String pageKey, int fieldCount, int fieldType,
            String ispass, Long onbrdId, Long collectId, Long eduId, String certNumber, String fieldRecheckStand,
            String certName, String entityKey) {
        this.fieldName = fieldName;
        this.fieldKey = fieldKey;
        this.pageKey = pageKey;
        this.fieldCount = fieldCount;
        this.fieldType = fieldType;
        // ispass is kept as a String, so it holds whatever text the caller passes rather than a
        // boolean.
        this.ispass = ispass;
        this.onbrdId = onbrdId;
        this.collectId = collectId;
        this.eduId = eduId;
        this.certNumber = certNumber;
        this.fieldRecheckStand = fieldRecheckStand;
        this.certName = certName;
        this.entityKey = entityKey;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    /**
     * index is a plain int with no range check, so negative or duplicate values are accepted as
     * given.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * fieldKey holds the collection field id as a String, so comparing it with Long ids needs one
     * side converted.
     */
    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getPageKey() {
        return pageKey;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public void setFieldCount(int fieldCount) {
        this.fieldCount = fieldCount;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public String getIspass() {
        return ispass;
    }

    public void setIspass(String ispass) {
        this.ispass = ispass;
    }

    public Long getOnbrdId() {
        return onbrdId;
    }

    public void setOnbrdId(Long onbrdId) {
        this.onbrdId = onbrdId;
    }

    public Long getCollectId() {
        return collectId;
    }

    public void setCollectId(Long collectId) {
        this.collectId = collectId;
    }

    public Long getEduId() {
        return eduId;
    }

    public void setEduId(Long eduId) {
        this.eduId = eduId;
    }

    public String getCertNumber() {
        return certNumber;
    }

    public void setCertNumber(String certNumber) {
        this.certNumber = certNumber;
    }

    public String getFieldRecheckStand() {
        return fieldRecheckStand;
    }

    public void setFieldRecheckStand(String fieldRecheckStand) {
        this.fieldRecheckStand = fieldRecheckStand;
    }

    public String getCertName() {
        return certName;
    }

    public void setCertName(String certName) {
        this.certName = certName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }
}
