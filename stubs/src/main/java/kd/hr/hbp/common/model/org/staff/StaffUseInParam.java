// Stands in for the platform class kd.hr.hbp.common.model.org.staff.StaffUseInParam.
package kd.hr.hbp.common.model.org.staff;

import java.util.Date;
import java.util.Map;

/**
 * 一张单据的编制占用参数
 */
public class StaffUseInParam {

    private boolean update;

    private boolean beforeChange;

    private Long candidateId;

    private Long orgTeamId;

    private Long dutyWorkRoleId;

    private Long jobId;

    private Long jobLevelId;

    private Long laborRelTypeId;

    private Date effDate;

    private String changeEventNumber;

    private Long bizBillId;

    private Map<String, Object> other;

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public void setBeforeChange(boolean beforeChange) {
        this.beforeChange = beforeChange;
    }

    public void setCandidateId(Long candidateId) {
        this.candidateId = candidateId;
    }

    public void setOrgTeamId(Long orgTeamId) {
        this.orgTeamId = orgTeamId;
    }

    public void setDutyWorkRoleId(Long dutyWorkRoleId) {
        this.dutyWorkRoleId = dutyWorkRoleId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public void setJobLevelId(Long jobLevelId) {
        this.jobLevelId = jobLevelId;
    }

    public void setLaborRelTypeId(Long laborRelTypeId) {
        this.laborRelTypeId = laborRelTypeId;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    public void setChangeEventNumber(String changeEventNumber) {
        this.changeEventNumber = changeEventNumber;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }
}
