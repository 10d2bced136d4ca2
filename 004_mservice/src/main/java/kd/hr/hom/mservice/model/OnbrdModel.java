/*
 * Root request model for creating or updating an onboarding record through the API. Top-level
 * fields hold the id, effective date, place code and eight @BackgroundField values, while eight
 * nested sub-models carry the rest of the data. Each nested model starts as an empty instance, so
 * its getter returns a non-null object unless a setter was given null. The Insert and Update
 * marker interfaces at the end are the validation groups named by the sub-models' constraints, and
 * @Valid carries validation into six of the eight nested models.
 */
package kd.hr.hom.mservice.model;

import java.io.Serializable;
import java.util.Date;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.hr.hom.mservice.common.BackgroundField;
import kd.hr.hom.mservice.common.BaseDataField;

@ApiModel
public class OnbrdModel implements Serializable {
    private static final long serialVersionUID = -8297196550564221321L;

    @ApiParam(value = "id", example = "新增接口可不填，更新必填")
    @NotNull(groups = Update.class)
    private Long id;

    @ApiParam(value = "入职日期", required = true, example = "入职日期", groups = {Update.class, Insert.class})
    private Date effectdate;

    @ApiParam(value = "入职地点编码", example = "入职地点编码")
    @BaseDataField("hom_placeentry")
    private String onbrdtcity;

    @BackgroundField
    @ApiParam(value = "创建人", example = "创建人")
    private String creator;

    @BackgroundField
    @ApiParam(value = "创建日期", example = "创建日期")
    private Date createtime;

    @BackgroundField
    @ApiParam(value = "单据编号", example = "单据编号")
    private String billno;

    @BackgroundField
    @ApiParam(value = "入职状态", example = "入职状态")
    private String enrollstatus;

    @BackgroundField
    @ApiParam(value = "角色类别", example = "角色类别")
    private String roletype;

    /**
     * A primitive boolean, so it defaults to false and cannot be null; its getter is named
     * isIsresponsible.
     */
    @BackgroundField
    @ApiParam(value = "是否主负责人", example = "是否主负责人")
    private boolean isresponsible;

    @BackgroundField
    @ApiParam(value = "单据状态", example = "单据状态")
    private String billstatus;

    @BackgroundField
    @ApiParam(value = "审批状态", example = "审批状态")
    private String auditstatus;

    @ApiParam(value = "基础信息", required = true)
    @Valid
    private OnbrdBaseInfoModel baseInfoModel = new OnbrdBaseInfoModel();

    @ApiParam("用人单位")
    @Valid
    private EmployerModel employerModel = new EmployerModel();

    @ApiParam("部门信息")
    @Valid
    private OrgInfoModel orgInfoModel = new OrgInfoModel();

    @ApiParam("职位岗位信息")
    @Valid
    private JobInfoModel jobInfoModel = new JobInfoModel();

    @ApiParam("用工类型")
    private EmployTypeModel employTypeModel = new EmployTypeModel();

    @ApiParam("导师信息")
    @Valid
    private TutorInfoModel tutorInfoModel = new TutorInfoModel();

    @ApiParam("数据来源")
    @Valid
    private SourceInfoModel sourceInfoModel = new SourceInfoModel();

    @ApiParam("入职其他相关信息")
    private SatelliteInfoModel satelliteInfoModel = new SatelliteInfoModel();


    /**
     * The explicit no-argument constructor leaves every scalar field null or false and relies on
     * the field initialisers to create the nested models.
     */
    public OnbrdModel() {
    }

    public OnbrdBaseInfoModel getBaseInfoModel() {
        return baseInfoModel;
    }

    public void setBaseInfoModel(OnbrdBaseInfoModel baseInfoModel) {
        this.baseInfoModel = baseInfoModel;
    }

    public EmployerModel getEmployerModel() {
        return employerModel;
    }

    public void setEmployerModel(EmployerModel employerModel) {
        this.employerModel = employerModel;
    }

    public OrgInfoModel getOrgInfoModel() {
        return orgInfoModel;
    }

    public void setOrgInfoModel(OrgInfoModel orgInfoModel) {
        this.orgInfoModel = orgInfoModel;
    }

    public JobInfoModel getJobInfoModel() {
        return jobInfoModel;
    }

    public void setJobInfoModel(JobInfoModel jobInfoModel) {
        this.jobInfoModel = jobInfoModel;
    }

    public EmployTypeModel getEmployTypeModel() {
        return employTypeModel;
    }

    public void setEmployTypeModel(EmployTypeModel employTypeModel) {
        this.employTypeModel = employTypeModel;
    }

    public Date getEffectdate() {
        return effectdate;
    }

    public void setEffectdate(Date effectdate) {
        this.effectdate = effectdate;
    }

    public String getOnbrdtcity() {
        return onbrdtcity;
    }

    public void setOnbrdtcity(String onbrdtcity) {
        this.onbrdtcity = onbrdtcity;
    }

    public TutorInfoModel getTutorInfoModel() {
        return tutorInfoModel;
    }

    public void setTutorInfoModel(TutorInfoModel tutorInfoModel) {
        this.tutorInfoModel = tutorInfoModel;
    }

    public SourceInfoModel getSourceInfoModel() {
        return sourceInfoModel;
    }

    public void setSourceInfoModel(SourceInfoModel sourceInfoModel) {
        this.sourceInfoModel = sourceInfoModel;
    }

    public SatelliteInfoModel getSatelliteInfoModel() {
        return satelliteInfoModel;
    }

    public void setSatelliteInfoModel(SatelliteInfoModel satelliteInfoModel) {
        this.satelliteInfoModel = satelliteInfoModel;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getEnrollstatus() {
        return enrollstatus;
    }

    public void setEnrollstatus(String enrollstatus) {
        this.enrollstatus = enrollstatus;
    }

    public String getRoletype() {
        return roletype;
    }

    public void setRoletype(String roletype) {
        this.roletype = roletype;
    }

    public boolean isIsresponsible() {
        return isresponsible;
    }

    public void setIsresponsible(boolean isresponsible) {
        this.isresponsible = isresponsible;
    }

    public String getBillstatus() {
        return billstatus;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }

    public String getAuditstatus() {
        return auditstatus;
    }

    public void setAuditstatus(String auditstatus) {
        this.auditstatus = auditstatus;
    }

    /**
     * Marker interface naming the validation group for create requests; it declares no members.
     */
    public interface Insert {
    }

    public interface Update {
    }
}
