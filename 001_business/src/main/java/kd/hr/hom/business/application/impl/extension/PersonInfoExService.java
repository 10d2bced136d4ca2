/*
 * Copies developer-added extension fields from a candidate information page into the entity being
 * saved. getExFields collects page property names that have an underscore after at least one
 * leading character. setExFieldValue writes the page value of each such field into the target only
 * when the target entity type declares a property of the same name.
 */
package kd.hr.hom.business.application.impl.extension;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 候选人信息页面的扩展字段：二次开发在页面上加的字段（按平台约定以“开发商标识_”开头），
 * 与候选人信息实体上同名的扩展字段对应
 */
public class PersonInfoExService {

    /**
     * 扩展字段标识中开发商前缀与字段名的分隔符
     */
    private static final String EXT_FIELD_SEPARATOR = "_";

    private PersonInfoExService() {
    }

    /**
     * @param view 候选人信息页面
     * @return 页面上的扩展字段
     */
    public static Set<String> getExFields(IFormView view) {
        // LinkedHashSet keeps the page's property order and drops duplicate names.
        Set<String> exFields = new LinkedHashSet<>();
        DataEntityPropertyCollection properties = view.getModel().getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // indexOf greater than zero requires text before the separator, so "abc_field"
            // qualifies while "_field" and "field" do not; null names are skipped.
            if (name != null && name.indexOf(EXT_FIELD_SEPARATOR) > 0) {
                exFields.add(name);
            }
        }
        return exFields;
    }

    /**
     * 把页面上扩展字段的值写入要保存的候选人信息，只写该信息实体上也有的字段
     *
     * @param view 候选人信息页面
     * @param personInfo 要保存的候选人信息
     */
    public static void setExFieldValue(IFormView view, DynamicObject personInfo) {
        IDataModel model = view.getModel();
        DataEntityPropertyCollection targetProperties = personInfo.getDataEntityType().getProperties();
        for (String exField : getExFields(view)) {
            // Fields the target entity lacks are skipped, so fields that exist only on the page
            // are never set on personInfo.
            if (targetProperties.containsKey(exField)) {
                personInfo.set(exField, model.getValue(exField));
            }
        }
    }
}
