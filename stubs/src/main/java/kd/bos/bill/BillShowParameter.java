// Stands in for the platform class kd.bos.bill.BillShowParameter.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private boolean enableUserReentrant;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setEnableUserReentrant(boolean enableUserReentrant) {
        this.enableUserReentrant = enableUserReentrant;
    }
}
