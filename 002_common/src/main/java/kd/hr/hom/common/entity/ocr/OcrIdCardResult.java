/*
 * Mutable, serializable bean holding the nine text fields read from an ID card. Every value is a
 * plain String, including sex, birth, issuedate and expirationdate. Unlike IDCardInfo, nothing
 * here is converted to a Boolean or a Date. Code that parses expirationdate must handle the
 * non-date word as well as real dates, and every field is null until set.
 */
package kd.hr.hom.common.entity.ocr;

import java.io.Serializable;

/**
 * 身份证识别结果
 */
public class OcrIdCardResult implements Serializable {

    private static final long serialVersionUID = -5052416771391604212L;

    /** 姓名 */
    private String name;

    /** 性别 */
    private String sex;

    /** 民族 */
    private String nation;

    /** 出生日期 */
    private String birth;

    /** 住址 */
    private String address;

    /** 身份证号码 */
    private String idNum;

    /** 签发机关 */
    private String authority;

    /** 签发日期 */
    private String issuedate;

    /** 到期日期，长期有效时为“长期” */
    private String expirationdate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIdNum() {
        return idNum;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getIssuedate() {
        return issuedate;
    }

    public void setIssuedate(String issuedate) {
        this.issuedate = issuedate;
    }

    public String getExpirationdate() {
        return expirationdate;
    }

    public void setExpirationdate(String expirationdate) {
        this.expirationdate = expirationdate;
    }
}
