/*
 * Serializable API sub-model holding six employment classification codes for an onboarding
 * request, each a String exposed through a plain getter and setter pair with no logic.
 */
package kd.hr.hom.mservice.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.hr.hom.mservice.common.BaseDataField;
import kd.hr.hom.mservice.common.ChildModelField;

@ApiModel
@ChildModelField
public class EmployTypeModel implements Serializable {
    private static final long serialVersionUID = -8149361700907310467L;

    @ApiParam(value = "用工关系类型编码", example = "用工关系类型编码")
    @BaseDataField("hbss_laborreltype")
    private String laborreltype;
    @ApiParam(value = "入职类型编码", example = "入职类型编码")
    @BaseDataField("hbss_onboardtype")
    private String onbrdtype;
    /**
     * affaction is the only field here tied to an hpfs entity, hpfs_chgaction, while the other
     * five name hbss entities.
     */
    @ApiParam(value = "入职操作编码", example = "入职操作编码")
    @BaseDataField("hpfs_chgaction")
    private String affaction;
    @ApiParam(value = "用工关系状态编码", example = "用工关系状态编码")
    @BaseDataField("hbss_laborrelstatus")
    private String laborrelstatus;
    @ApiParam(value = "任职类型编码", example = "任职类型编码")
    @BaseDataField("hbss_postype")
    private String postype;
    @ApiParam(value = "任职状态编码", example = "任职状态编码")
    @BaseDataField("hbss_poststate")
    private String posstatus;

    /**
     * No field has a default, so each getter returns null until its setter or a deserializer
     * assigns a value.
     */
    public String getLaborreltype() {
        return laborreltype;
    }

    public void setLaborreltype(String laborreltype) {
        this.laborreltype = laborreltype;
    }

    public String getOnbrdtype() {
        return onbrdtype;
    }

    public void setOnbrdtype(String onbrdtype) {
        this.onbrdtype = onbrdtype;
    }

    public String getAffaction() {
        return affaction;
    }

    public void setAffaction(String affaction) {
        this.affaction = affaction;
    }

    public String getLaborrelstatus() {
        return laborrelstatus;
    }

    public void setLaborrelstatus(String laborrelstatus) {
        this.laborrelstatus = laborrelstatus;
    }

    public String getPostype() {
        return postype;
    }

    public void setPostype(String postype) {
        this.postype = postype;
    }

    public String getPosstatus() {
        return posstatus;
    }

    public void setPosstatus(String posstatus) {
        this.posstatus = posstatus;
    }
}
