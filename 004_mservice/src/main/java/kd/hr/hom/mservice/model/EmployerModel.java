/*
 * Serializable API sub-model for the employer part of an onboarding request: an employee number
 * plus two codes tagged with base-data entities, all held in plain accessor pairs.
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
public class EmployerModel implements Serializable {
    private static final long serialVersionUID = -6027977315599434327L;

    @ApiParam(value = "入职后工号", example = "入职后工号")
    @Length(max = 50, groups = {OnbrdModel.Insert.class, OnbrdModel.Update.class})
    private String employeeno;

    @ApiParam(value = "用人单位", example = "用人单位")
    @BaseDataField("hbss_enterprise")
    private String enterprise;

    @ApiParam(value = "所属管理范围", example = "所属管理范围")
    @BaseDataField("hbss_managingscope")
    private String managementscope;

    public String getEmployeeno() {
        return employeeno;
    }

    public void setEmployeeno(String employeeno) {
        this.employeeno = employeeno;
    }

    public String getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }

    public String getManagementscope() {
        return managementscope;
    }

    public void setManagementscope(String managementscope) {
        this.managementscope = managementscope;
    }
}
