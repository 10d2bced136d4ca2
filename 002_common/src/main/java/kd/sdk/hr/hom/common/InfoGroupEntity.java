/*
 * Serializable holder for one information-collection group and the fields collected under it. The
 * group carries its id, name, number, image key, tips and flags. Each nested InfoGroupField
 * carries a field's id, name, key, type, count, page key and per-field flags. Both classes are
 * plain beans without validation: setters store whatever they receive, including null.
 */
package kd.sdk.hr.hom.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 信息采集分组：分组本身及其下的采集字段
 */
public class InfoGroupEntity implements Serializable {

    /**
     * Declared explicitly so the serialized class id stays fixed instead of being computed from
     * the class's members.
     */
    private static final long serialVersionUID = 4061375583620531457L;

    /**
     * Boxed, so an unset id reads as null rather than zero.
     */
    private Long infoGroupId;

    private String infoGroupName;

    private String infoGroupNumber;

    /**
     * Primitive boolean, like every flag in both classes, so an unset flag reads as false.
     */
    private boolean multipleEntity;

    private String imgKey;

    private boolean infoGroupOcr;

    private String infoGroupDisplayTips;

    private boolean mustInput;

    /**
     * Starts as an empty list, so the getter returns null only if null was passed to the setter.
     * Its elements are Serializable, so the field list is serialized together with the group.
     */
    private List<InfoGroupField> infoGroupFieldList = new ArrayList<>();

    public Long getInfoGroupId() {
        return infoGroupId;
    }

    public void setInfoGroupId(Long infoGroupId) {
        this.infoGroupId = infoGroupId;
    }

    public String getInfoGroupName() {
        return infoGroupName;
    }

    public void setInfoGroupName(String infoGroupName) {
        this.infoGroupName = infoGroupName;
    }

    public String getInfoGroupNumber() {
        return infoGroupNumber;
    }

    public void setInfoGroupNumber(String infoGroupNumber) {
        this.infoGroupNumber = infoGroupNumber;
    }

    public boolean isMultipleEntity() {
        return multipleEntity;
    }

    public void setMultipleEntity(boolean multipleEntity) {
        this.multipleEntity = multipleEntity;
    }

    public String getImgKey() {
        return imgKey;
    }

    public void setImgKey(String imgKey) {
        this.imgKey = imgKey;
    }

    public boolean getInfoGroupOcr() {
        return infoGroupOcr;
    }

    public void setInfoGroupOcr(boolean infoGroupOcr) {
        this.infoGroupOcr = infoGroupOcr;
    }

    public String getInfoGroupDisplayTips() {
        return infoGroupDisplayTips;
    }

    public void setInfoGroupDisplayTips(String infoGroupDisplayTips) {
        this.infoGroupDisplayTips = infoGroupDisplayTips;
    }

    public boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /**
     * Returns the stored list itself, not a copy: adding to it changes this group.
     */
    public List<InfoGroupField> getInfoGroupFieldList() {
        return infoGroupFieldList;
    }

    /**
     * Keeps the caller's list as it is, so later changes to that list also show in this group.
     */
    public void setInfoGroupFieldList(List<InfoGroupField> infoGroupFieldList) {
        this.infoGroupFieldList = infoGroupFieldList;
    }

    /**
     * 分组下的一个采集字段
     */
    public static class InfoGroupField implements Serializable {

        /**
         * The nested class has its own serial id because each element of the group's field list is
         * serialized with it.
         */
        private static final long serialVersionUID = -2349204716873016573L;

        /**
         * Boxed like the group id, so it can be null.
         */
        private Long fieldId;

        private String fieldName;

        private String fieldKey;

        /**
         * Primitive int, so an unset type reads as 0, the same as an explicit 0.
         */
        private int fieldType;

        /**
         * Also a primitive int that defaults to 0.
         */
        private int fieldCount;

        private String pageKey;

        private boolean fieldApprove;

        private boolean fieldMustInput;

        private boolean fieldRecheck;

        private String fieldRecheckStand;

        private boolean fieldOcr;

        private boolean listShow;

        private boolean listShowFirst;

        private String fieldRemark;

        public Long getFieldId() {
            return fieldId;
        }

        public void setFieldId(Long fieldId) {
            this.fieldId = fieldId;
        }

        /**
         * IDynamicFiledViewService.addFieldProp wraps this name in a LocaleString as the display
         * name when there is no source property and no display name is given.
         */
        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        public int getFieldType() {
            return fieldType;
        }

        public void setFieldType(int fieldType) {
            this.fieldType = fieldType;
        }

        public int getFieldCount() {
            return fieldCount;
        }

        public void setFieldCount(int fieldCount) {
            this.fieldCount = fieldCount;
        }

        public String getPageKey() {
            return pageKey;
        }

        public void setPageKey(String pageKey) {
            this.pageKey = pageKey;
        }

        public boolean isFieldApprove() {
            return fieldApprove;
        }

        public void setFieldApprove(boolean fieldApprove) {
            this.fieldApprove = fieldApprove;
        }

        public boolean isFieldMustInput() {
            return fieldMustInput;
        }

        public void setFieldMustInput(boolean fieldMustInput) {
            this.fieldMustInput = fieldMustInput;
        }

        public boolean isFieldRecheck() {
            return fieldRecheck;
        }

        public void setFieldRecheck(boolean fieldRecheck) {
            this.fieldRecheck = fieldRecheck;
        }

        public String getFieldRecheckStand() {
            return fieldRecheckStand;
        }

        public void setFieldRecheckStand(String fieldRecheckStand) {
            this.fieldRecheckStand = fieldRecheckStand;
        }

        public boolean getFieldOcr() {
            return fieldOcr;
        }

        public void setFieldOcr(boolean fieldOcr) {
            this.fieldOcr = fieldOcr;
        }

        public boolean getListShow() {
            return listShow;
        }

        public void setListShow(boolean listShow) {
            this.listShow = listShow;
        }

        public boolean getListShowFirst() {
            return listShowFirst;
        }

        public void setListShowFirst(boolean listShowFirst) {
            this.listShowFirst = listShowFirst;
        }

        public String getFieldRemark() {
            return fieldRemark;
        }

        public void setFieldRemark(String fieldRemark) {
            this.fieldRemark = fieldRemark;
        }
    }
}
