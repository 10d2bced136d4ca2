/*
 * Carries the organisation part of an onboarding request as a serializable bean of seven string
 * fields, each read and written through a plain getter and setter. Each field is tagged for API
 * documentation and with one project marker: @BackgroundField on org, acompany and responsible,
 * and @BaseDataField with an entity name on the four code fields. The annotations are the only
 * carriers of field rules here, since the class itself holds no logic, so a change to how a field
 * is checked or resolved belongs in its annotations.
 */
package kd.hr.hom.mservice.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.hr.hom.mservice.common.BackgroundField;
import kd.hr.hom.mservice.common.BaseDataField;
import kd.hr.hom.mservice.common.ChildModelField;

@ApiModel
@ChildModelField
public class OrgInfoModel implements Serializable {
    private static final long serialVersionUID = 4401435574910171987L;

    @ApiParam(value = "人事管理组织", example = "人事管理组织")
    @BackgroundField
    private String org;

    @ApiParam(value = "入职公司", example = "入职公司")
    @BackgroundField
    private String acompany;

    @ApiParam(value = "入职部门编码", example = "入职部门编码", required = true, groups = {OnbrdModel.Update.class, OnbrdModel.Insert.class})
    @BaseDataField("haos_adminorghr")
    private String aadminorg;

    @ApiParam(value = "常驻工作地编码", example = "常驻工作地编码")
    @BaseDataField("hbss_workplace")
    private String baselocation;

    @ApiParam(value = "协议工作地编码", example = "协议工作地编码")
    @BaseDataField("hbss_workplace")
    private String contractlocation;

    @ApiParam(value = "部门负责人", example = "部门负责人")
    @BackgroundField
    private String responsible;

    @ApiParam(value = "工作日历编码", example = "工作日历编码")
    @BaseDataField("hrcs_workingplanquery")
    private String workcalendar;

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getAcompany() {
        return acompany;
    }

    public void setAcompany(String acompany) {
        this.acompany = acompany;
    }

    public String getResponsible() {
        return responsible;
    }

    public void setResponsible(String responsible) {
        this.responsible = responsible;
    }

    public String getAadminorg() {
        return aadminorg;
    }

    public void setAadminorg(String aadminorg) {
        this.aadminorg = aadminorg;
    }

    public String getBaselocation() {
        return baselocation;
    }

    public void setBaselocation(String baselocation) {
        this.baselocation = baselocation;
    }

    public String getContractlocation() {
        return contractlocation;
    }

    public void setContractlocation(String contractlocation) {
        this.contractlocation = contractlocation;
    }

    public String getWorkcalendar() {
        return workcalendar;
    }

    public void setWorkcalendar(String workcalendar) {
        this.workcalendar = workcalendar;
    }
}
