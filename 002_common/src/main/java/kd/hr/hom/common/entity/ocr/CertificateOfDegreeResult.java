/*
 * Mutable, serializable bean holding the text fields read from a degree certificate: certificate
 * number, school, education level, degree and discipline. Each value is a plain String kept
 * exactly as set, with no validation or normalising. Every field is null until its setter is
 * called.
 */
package kd.hr.hom.common.entity.ocr;

import java.io.Serializable;

/**
 * 学位证书识别结果
 */
public class CertificateOfDegreeResult implements Serializable {

    private static final long serialVersionUID = -8814137305525811190L;

    /** 证书编号 */
    private String degreeCertificationId;

    /** 学校 */
    private String school;

    /** 学历 */
    private String education;

    /** 学位 */
    private String degree;

    /** 专业 */
    private String discipline;

    public String getDegreeCertificationId() {
        return degreeCertificationId;
    }

    public void setDegreeCertificationId(String degreeCertificationId) {
        this.degreeCertificationId = degreeCertificationId;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getDiscipline() {
        return discipline;
    }

    public void setDiscipline(String discipline) {
        this.discipline = discipline;
    }
}
