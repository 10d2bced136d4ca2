/*
 * Mutable, serializable bean holding entry and leave dates read from a resignation certificate.
 * Both dates are kept as unparsed Strings, so callers must parse them themselves.
 */
package kd.hr.hom.common.entity.ocr;

import java.io.Serializable;

/**
 * 离职证明识别结果
 */
public class CertificateOfResignationResult implements Serializable {

    private static final long serialVersionUID = 6017746519940262137L;

    /** 入职日期 */
    private String entryDate;

    /** 离职日期 */
    private String leaveDate;

    public String getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

    public String getLeaveDate() {
        return leaveDate;
    }

    public void setLeaveDate(String leaveDate) {
        this.leaveDate = leaveDate;
    }
}
