// Stands in for the platform class kd.bos.mvc.bill.BillModel.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * The model of a bill or base-data form. A new bill whose code rule numbers it on creation
 * (bos_coderule: oncreate) gets its number (billno) when it is created.
 */
public class BillModel extends FormDataModel {

    public BillModel(String entityId, FormViewPluginProxy plugins) {
        super(entityId, plugins);
    }

    @Override
    public void createNewData() {
        super.createNewData();
        DynamicObject data = getDataEntity();
        String entity = data.getDataEntityType().getName();
        if (data.getDataEntityType().getProperty("billno") != null && StringUtils.isBlank(data.getString("billno"))
            && QueryServiceHelper.exists(CodeRuleServiceHelper.ENTITY, new QFilter[] {
                new QFilter("bizobject", "=", entity), new QFilter("oncreate", "=", Boolean.TRUE)})) {
            data.set("billno", CodeRuleServiceHelper.getNumber(CodeRuleServiceHelper.getCodeRule(entity, data, null),
                data));
        }
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
