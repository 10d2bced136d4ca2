/*
 * Mutable, serializable bean holding the fields read from a graduation certificate: number,
 * school, education level, discipline, start and end. startYear and endYear are Strings, not
 * numbers or dates, and nothing here parses or checks them. Every field is null until set.
 */
package kd.hr.hom.common.entity.ocr;

import java.io.Serializable;

/**
 * 毕业证书识别结果
 */
public class DiplomaResult implements Serializable {

    private static final long serialVersionUID = 1590462210953379856L;

    /** 证书编号 */
    private String diplomaId;

    /** 学校 */
    private String school;

    /** 学历 */
    private String education;

    /** 专业 */
    private String discipline;

    /** 入学时间 */
    private String startYear;

    /** 毕业时间 */
    private String endYear;

    public String getDiplomaId() {
        return diplomaId;
    }

    public void setDiplomaId(String diplomaId) {
        this.diplomaId = diplomaId;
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

    public String getDiscipline() {
        return discipline;
    }

    public void setDiscipline(String discipline) {
        this.discipline = discipline;
    }

    public String getStartYear() {
        return startYear;
    }

    public void setStartYear(String startYear) {
        this.startYear = startYear;
    }

    public String getEndYear() {
        return endYear;
    }

    public void setEndYear(String endYear) {
        this.endYear = endYear;
    }
}
