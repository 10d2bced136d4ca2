/*
 * Captures where an onboarding candidate came from: two recruitment base-data codes, resume and
 * offer numbers, and a background data-source value, all exposed through plain getters and
 * setters.
 */
package kd.hr.hom.mservice.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.hr.hom.mservice.common.BackgroundField;
import kd.hr.hom.mservice.common.BaseDataField;
import kd.hr.hom.mservice.common.ChildModelField;

import org.hibernate.validator.constraints.Length;

@ApiModel
@ChildModelField
public class SourceInfoModel implements Serializable {
    private static final long serialVersionUID = -3994580434712364761L;

    @ApiParam(value = "招聘类型编码", example = "招聘类型编码")
    @BaseDataField("hbss_recrutyp")
    private String recruittype;

    @ApiParam(value = "招聘渠道类型编码", example = "招聘渠道类型编码")
    @BaseDataField("hbss_resacqmthd")
    private String recruitsource;

    @ApiParam(value = "简历编号", example = "简历编号")
    @Length(max = 50, groups = {OnbrdModel.Update.class, OnbrdModel.Insert.class})
    private String resumeno;

    @ApiParam(value = "offer编号", example = "offer编号")
    @Length(max = 50, groups = {OnbrdModel.Update.class, OnbrdModel.Insert.class})
    private String offernumber;

    @BackgroundField
    private String datasource = "3";

    public String getRecruittype() {
        return recruittype;
    }

    public void setRecruittype(String recruittype) {
        this.recruittype = recruittype;
    }

    public String getRecruitsource() {
        return recruitsource;
    }

    public void setRecruitsource(String recruitsource) {
        this.recruitsource = recruitsource;
    }

    public String getResumeno() {
        return resumeno;
    }

    public void setResumeno(String resumeno) {
        this.resumeno = resumeno;
    }

    public String getOffernumber() {
        return offernumber;
    }

    public void setOffernumber(String offernumber) {
        this.offernumber = offernumber;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }
}
