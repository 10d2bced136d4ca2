// Stands in for the platform class kd.hr.hbp.common.model.org.staff.StaffQueryInParam.
package kd.hr.hbp.common.model.org.staff;

import java.util.Date;
import java.util.Map;

/**
 * 编制占用查询参数
 */
public class StaffQueryInParam {

    private boolean update;

    private Long candidateId;

    private Long orgTeamId;

    private Long dutyWorkRoleId;

    private Long jobId;

    private Long laborRelTypeId;

    private Date effDate;

    private Map<String, Object> other;

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public Long getCandidateId() {
        return candidateId;
    }

    public void setCandidateId(Long candidateId) {
        this.candidateId = candidateId;
    }

    public Long getOrgTeamId() {
        return orgTeamId;
    }

    public void setOrgTeamId(Long orgTeamId) {
        this.orgTeamId = orgTeamId;
    }

    public Long getDutyWorkRoleId() {
        return dutyWorkRoleId;
    }

    public void setDutyWorkRoleId(Long dutyWorkRoleId) {
        this.dutyWorkRoleId = dutyWorkRoleId;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getLaborRelTypeId() {
        return laborRelTypeId;
    }

    public void setLaborRelTypeId(Long laborRelTypeId) {
        this.laborRelTypeId = laborRelTypeId;
    }

    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }
}
