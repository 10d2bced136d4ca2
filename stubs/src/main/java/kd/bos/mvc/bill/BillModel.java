// Stands in for the platform class kd.bos.mvc.bill.BillModel.
package kd.bos.mvc.bill;

import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormDataModel;

/**
 * The model of a bill or base-data form.
 */
public class BillModel extends FormDataModel {

    public BillModel(String entityId, FormViewPluginProxy plugins) {
        super(entityId, plugins);
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
