/*
 * Holds the local-employment details of an onboarding request: three base-data codes, an expiry
 * date and a handler number, exposed only through getters and setters.
 */
package kd.hr.hom.mservice.model;

import java.io.Serializable;
import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.hr.hom.mservice.common.BaseDataField;
import kd.hr.hom.mservice.common.ChildModelField;

@ApiModel
@ChildModelField
public class SatelliteInfoModel implements Serializable {
    private static final long serialVersionUID = -7697408316940397062L;

    /**
     * dependency, dependencytype and empgroup have initializers, so an instance whose setters are
     * never called carries "001", "1010_S" and "1010_S"; passing null to a setter replaces the
     * default with null rather than restoring it.
     */
    @ApiParam(value = "人事管理属地编码", example = "001")
    @BaseDataField("bd_country")
    private String dependency = "001";

    @ApiParam(value = "属地员工类别编码", example = "1010_S")
    @BaseDataField("hbss_depcytype")
    private String dependencytype = "1010_S";

    @ApiParam(value = "人事人员组编码", example = "1010_S")
    @BaseDataField("hbss_empgroup")
    private String empgroup = "1010_S";

    /**
     * The one field here with no base-data marker; it stays null unless set, and its example shows
     * the date-time text form used in the API.
     */
    @ApiParam(value = "入职有效期至", example = "2022-11-28 16:00:14")
    private Date validuntil;

    @ApiParam(value = "入职跟踪人工号", example = "入职跟踪人工号")
    @BaseDataField("bos_user")
    private String handler;

    public String getDependency() {
        return dependency;
    }

    public void setDependency(String dependency) {
        this.dependency = dependency;
    }

    public String getDependencytype() {
        return dependencytype;
    }

    public void setDependencytype(String dependencytype) {
        this.dependencytype = dependencytype;
    }

    public String getEmpgroup() {
        return empgroup;
    }

    public void setEmpgroup(String empgroup) {
        this.empgroup = empgroup;
    }

    public Date getValiduntil() {
        return validuntil;
    }

    public void setValiduntil(Date validuntil) {
        this.validuntil = validuntil;
    }

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }
}
