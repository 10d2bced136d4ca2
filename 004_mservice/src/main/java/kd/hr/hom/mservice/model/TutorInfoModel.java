/*
 * Holds mentor and probation settings for an onboarding request as serializable fields with plain
 * accessors. The range and code checks are declared by annotations that apply only in the
 * OnbrdModel Insert and Update groups.
 */
package kd.hr.hom.mservice.model;

import java.io.Serializable;
import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.hr.hom.mservice.common.BackgroundField;
import kd.hr.hom.mservice.common.BaseDataField;
import kd.hr.hom.mservice.common.ChildModelField;
import kd.hr.hom.mservice.common.EnumValidate;

import org.hibernate.validator.constraints.Range;

@ApiModel
@ChildModelField
public class TutorInfoModel implements Serializable {
    private static final long serialVersionUID = 2026360279797391685L;

    @ApiParam(value = "预转正日期", example = "2022-11-28 16:00:14")
    @BackgroundField
    private Date transdate;

    @ApiParam(value = "导师工号", example = "导师工号")
    @BaseDataField("hrpi_person")
    private String teacher;

    /**
     * A primitive, so it is false when never set; its accessor is named isIsprobation, which
     * JavaBeans introspection maps back to the property isprobation.
     */
    @ApiParam(value = "是否有试用期", example = "false")
    private boolean isprobation;

    /**
     * Also a primitive, defaulting to 0, which lies inside the allowed 0 to 999 range, so an
     * omitted value passes validation.
     */
    @ApiParam(value = "试用期", example = "6")
    @Range(min = 0, max = 999L,groups = {OnbrdModel.Insert.class, OnbrdModel.Update.class})
    private int probationtime;

    @ApiParam(value = "试用期单位", example = "1")
    @EnumValidate(value = {"1","2","3","4"},groups = {OnbrdModel.Insert.class, OnbrdModel.Update.class})
    private String perprobationtime;

    @BaseDataField("hrpi_person")
    @BackgroundField
    private String teachernumber;


    public Date getTransdate() {
        return transdate;
    }

    public void setTransdate(Date transdate) {
        this.transdate = transdate;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public boolean isIsprobation() {
        return isprobation;
    }

    public void setIsprobation(boolean isprobation) {
        this.isprobation = isprobation;
    }

    public int getProbationtime() {
        return probationtime;
    }

    public void setProbationtime(int probationtime) {
        this.probationtime = probationtime;
    }

    public String getPerprobationtime() {
        return perprobationtime;
    }

    public void setPerprobationtime(String perprobationtime) {
        this.perprobationtime = perprobationtime;
    }

    public String getTeachernumber() {
        return teachernumber;
    }

    public void setTeachernumber(String teachernumber) {
        this.teachernumber = teachernumber;
    }
}
