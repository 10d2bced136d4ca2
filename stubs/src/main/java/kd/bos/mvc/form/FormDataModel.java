// Stands in for the platform class kd.bos.mvc.form.FormDataModel.
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.plugin.FormViewPluginProxy;

/**
 * The model of a dynamic form.
 */
public class FormDataModel extends AbstractFormDataModel {

    public FormDataModel(String entityId, FormViewPluginProxy plugins) {
        super(entityId, plugins);
    }
}
