/*
 * Mutable, serializable bean for one certificate type that can be chosen during information
 * collection, made of a number and a display name. Both start as null and are set only through the
 * setters.
 */
package kd.hr.hom.common.entity;

import java.io.Serializable;

/**
 * 信息采集可选的证件类型
 */
public class InfoGroupCertEntity implements Serializable {

    private static final long serialVersionUID = 8140216659101348761L;

    /** 证件类型id */
    private String certTypeNumber;

    /** 证件类型名称 */
    private String certTypeName;

    public String getCertTypeNumber() {
        return certTypeNumber;
    }

    public void setCertTypeNumber(String certTypeNumber) {
        this.certTypeNumber = certTypeNumber;
    }

    public String getCertTypeName() {
        return certTypeName;
    }

    public void setCertTypeName(String certTypeName) {
        this.certTypeName = certTypeName;
    }
}
