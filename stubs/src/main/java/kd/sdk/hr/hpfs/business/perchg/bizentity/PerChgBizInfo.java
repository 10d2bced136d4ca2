// Stands in for the platform class kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizInfo.
package kd.sdk.hr.hpfs.business.perchg.bizentity;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 人员变动请求中的一张单据：单据、变动操作与参与变动的各实体数据 id
 */
public class PerChgBizInfo {

    private Long billId;

    private String billNo;

    private Date bsed;

    private String billSource;

    private Long actionId;

    private Long oldPersonId;

    private Long oldEmployeeId;

    private Map<String, List<Long>> dataRow;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public Long getOldPersonId() {
        return oldPersonId;
    }

    public void setOldPersonId(Long oldPersonId) {
        this.oldPersonId = oldPersonId;
    }

    public Long getOldEmployeeId() {
        return oldEmployeeId;
    }

    public void setOldEmployeeId(Long oldEmployeeId) {
        this.oldEmployeeId = oldEmployeeId;
    }

    public Map<String, List<Long>> getDataRow() {
        return dataRow;
    }

    public void setDataRow(Map<String, List<Long>> dataRow) {
        this.dataRow = dataRow;
    }
}
