/*
 * Serializable API sub-model for the job and position part of an onboarding request. A mode field
 * decides how apositionvalue is read, and the grade and level codes name base-data entities. Three
 * transient fields hold position, standard position and job codes outside the API, and six
 * @BackgroundField fields sit alongside the request fields. All members are plain state with
 * getter and setter pairs.
 */
package kd.hr.hom.mservice.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.hr.hom.mservice.common.BackgroundField;
import kd.hr.hom.mservice.common.BaseDataField;
import kd.hr.hom.mservice.common.ChildModelField;
import kd.hr.hom.mservice.common.EnumValidate;

@ApiModel
@ChildModelField
public class JobInfoModel implements Serializable {
    private static final long serialVersionUID = 2091061648206704225L;

    @ApiParam(value = "任岗模式(0入职到标准岗位,1入职到岗位,2入职到职位)", example = "0")
    @EnumValidate(value = {"0", "1", "2"}, groups = {OnbrdModel.Insert.class, OnbrdModel.Update.class})
    private String apositiontype = "0";

    @ApiParam(value = "岗位/标准岗位/职位编码", example = "岗位/标准岗位/职位编码")
    private String apositionvalue;

    @ApiParam(value = "职等编码", example = "职等编码")
    @BaseDataField("hbjm_jobgradehr")
    private String ajobgrade;
    @ApiParam(value = "职级编码", example = "职级编码")
    @BaseDataField("hbjm_joblevelhr")
    private String ajoblevel;

    @BaseDataField("hbpm_positionhr")
    private transient String aposition;

    @BaseDataField("hbpm_stposition")
    private transient String stdposition;

    @BaseDataField("hbjm_jobhr")
    private transient String ajob;

    @BackgroundField
    @ApiParam(value = "直接上级", example = "直接上级")
    private String leader;

    @BackgroundField
    @ApiParam(value = "职位体系管理组织", example = "职位体系管理组织")
    private String ajobscmorg;

    @BackgroundField
    @ApiParam(value = "职位体系方案", example = "职位体系方案")
    @BaseDataField("hbjm_jobscmhr")
    private String ajobscm;

    @BackgroundField
    @ApiParam(value = "职位序列", example = "职位序列")
    private String jobseq;

    @BackgroundField
    @ApiParam(value = "职位族", example = "职位族")
    @BaseDataField("hbjm_jobfamilyhr")
    private String jobfamily;

    @BackgroundField
    @BaseDataField("hbjm_jobclasshr")
    @ApiParam(value = "职位类", example = "职位类")
    private String jobclass;

    /**
     * jobgradescm and joblevelscm are request fields rather than background ones, and per their
     * descriptions they name the grade-scheme and level-scheme entities.
     */
    @ApiParam(value = "职等方案", example = "职等方案")
    @BaseDataField("hbjm_jobgradescmhr")
    private String jobgradescm;

    @ApiParam(value = "职级方案", example = "职级方案")
    @BaseDataField("hbjm_joblevelscmhr")
    private String joblevelscm;

    public String getLeader() {
        return leader;
    }

    public void setLeader(String leader) {
        this.leader = leader;
    }

    public String getAjobscmorg() {
        return ajobscmorg;
    }

    public void setAjobscmorg(String ajobscmorg) {
        this.ajobscmorg = ajobscmorg;
    }

    public String getAjobscm() {
        return ajobscm;
    }

    public void setAjobscm(String ajobscm) {
        this.ajobscm = ajobscm;
    }

    public String getJobseq() {
        return jobseq;
    }

    public void setJobseq(String jobseq) {
        this.jobseq = jobseq;
    }

    public String getJobfamily() {
        return jobfamily;
    }

    public void setJobfamily(String jobfamily) {
        this.jobfamily = jobfamily;
    }

    public String getJobclass() {
        return jobclass;
    }

    public void setJobclass(String jobclass) {
        this.jobclass = jobclass;
    }

    public String getJobgradescm() {
        return jobgradescm;
    }

    public void setJobgradescm(String jobgradescm) {
        this.jobgradescm = jobgradescm;
    }

    public String getJoblevelscm() {
        return joblevelscm;
    }

    public void setJoblevelscm(String joblevelscm) {
        this.joblevelscm = joblevelscm;
    }

    /**
     * The accessors are plain, so setApositiontype can store null or a value outside 0 to 2; such
     * a value is caught only if a validator runs with a matching group.
     */
    public String getApositiontype() {
        return apositiontype;
    }

    public void setApositiontype(String apositiontype) {
        this.apositiontype = apositiontype;
    }

    public String getApositionvalue() {
        return apositionvalue;
    }

    public void setApositionvalue(String apositionvalue) {
        this.apositionvalue = apositionvalue;
    }

    public String getAjobgrade() {
        return ajobgrade;
    }

    public void setAjobgrade(String ajobgrade) {
        this.ajobgrade = ajobgrade;
    }

    public String getAjoblevel() {
        return ajoblevel;
    }

    public void setAjoblevel(String ajoblevel) {
        this.ajoblevel = ajoblevel;
    }

    public String getAposition() {
        return aposition;
    }

    public void setAposition(String aposition) {
        this.aposition = aposition;
    }

    public String getStdposition() {
        return stdposition;
    }

    public void setStdposition(String stdposition) {
        this.stdposition = stdposition;
    }

    public String getAjob() {
        return ajob;
    }

    public void setAjob(String ajob) {
        this.ajob = ajob;
    }
}
