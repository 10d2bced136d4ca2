// Stands in for the platform class kd.bos.list.ListShowParameter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Opens a list of the bills of one entity (the bill form id), with preset filters.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
