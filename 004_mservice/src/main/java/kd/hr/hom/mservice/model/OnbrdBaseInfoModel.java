/*
 * Serializable API sub-model for the candidate's personal data in an onboarding request: name,
 * candidate number, contact details, identity document, and codes for gender and nationality. Its
 * length limits are checked only under the Insert and Update validation groups.
 */
package kd.hr.hom.mservice.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.hr.hom.mservice.common.BaseDataField;
import kd.hr.hom.mservice.common.ChildModelField;

import org.hibernate.validator.constraints.Length;

@ApiModel
@ChildModelField
public class OnbrdBaseInfoModel implements Serializable {
    private static final long serialVersionUID = -1763405379984784725L;

    @ApiParam(value = "姓名", required = true, example = "姓名", groups = {OnbrdModel.Insert.class, OnbrdModel.Update.class})
    @Length(max = 50, groups = {OnbrdModel.Insert.class, OnbrdModel.Update.class})
    private String name;

    /**
     * Initialised to an empty string, so an unset candidate number reads as empty rather than null
     * unless a caller sets null explicitly; it may hold at most 30 characters.
     */
    @ApiParam(value = "候选人编码", example = "候选人编码", groups = {OnbrdModel.Insert.class, OnbrdModel.Update.class})
    @Length(max = 30, groups = {OnbrdModel.Insert.class, OnbrdModel.Update.class})
    private String candidatenumber = "";

    @ApiParam(value = "性别编码", example = "性别编码")
    @BaseDataField("hbss_sex")
    private String gender;
    /**
     * Phone and email are both marked required in the metadata and capped at 100 characters;
     * nothing in this class applies the +86 default mentioned in the description.
     */
    @ApiParam(value = "手机号，若没区号默认跟+86", required = true, example = "手机号，若没区号默认跟+86", groups = {OnbrdModel.Insert.class, OnbrdModel.Update.class})
    @Length(max = 100, groups = {OnbrdModel.Insert.class, OnbrdModel.Update.class})
    private String phone;
    @ApiParam(value = "邮箱地址", required = true, example = "邮箱地址", groups = {OnbrdModel.Insert.class, OnbrdModel.Update.class})
    @Length(max = 100, groups = {OnbrdModel.Insert.class, OnbrdModel.Update.class})
    private String peremail;
    @ApiParam(value = "证件类型编码", example = "证件类型编码")
    @BaseDataField("hbss_credentialstype")
    private String certificatetype;
    @ApiParam(value = "证件号码", example = "证件号码")
    private String certificatenumber;
    @ApiParam(value = "国籍编码", example = "国籍编码")
    @BaseDataField("hbss_nationality")
    private String nationality;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCandidatenumber() {
        return candidatenumber;
    }

    /**
     * The setter applies no check, so a value of any length can be stored until validation runs.
     */
    public void setCandidatenumber(String candidatenumber) {
        this.candidatenumber = candidatenumber;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPeremail() {
        return peremail;
    }

    public void setPeremail(String peremail) {
        this.peremail = peremail;
    }

    public String getCertificatetype() {
        return certificatetype;
    }

    public void setCertificatetype(String certificatetype) {
        this.certificatetype = certificatetype;
    }

    public String getCertificatenumber() {
        return certificatenumber;
    }

    public void setCertificatenumber(String certificatenumber) {
        this.certificatenumber = certificatenumber;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }
}
