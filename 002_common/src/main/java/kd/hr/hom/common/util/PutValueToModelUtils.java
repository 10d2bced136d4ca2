/*
 * Copies property values from a DynamicObject into a form view's data model, either by matching
 * names or through an explicit map from page key to data key. Both public entry points pass each
 * pair to setValue. setValue writes a value only when the model has the target field and the
 * object has the source property, so a mismatch on either side is skipped instead of raising an
 * error.
 */
package kd.hr.hom.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 把数据的属性值填到页面模型
 */
public class PutValueToModelUtils {

    private PutValueToModelUtils() {
    }

    /**
     * 同名属性填入页面；页面或数据上没有的属性跳过
     *
     * @param view 页面
     * @param data 数据
     * @param properties 属性名
     */
    public static void putValueToModel(IFormView view, DynamicObject data, String[] properties) {
        // A null object or a null name array returns before the view's model is read.
        if (data == null || properties == null) {
            return;
        }
        IDataModel model = view.getModel();
        for (String property : properties) {
            // Null and blank names are skipped, and other names are trimmed, so " name " fills
            // model field name from data property name.
            String key = property == null ? "" : property.trim();
            if (!key.isEmpty()) {
                setValue(model, key, data, key);
            }
        }
    }

    /**
     * 按映射填入页面
     *
     * @param view 页面
     * @param data 数据
     * @param modelKeyToDataKey 页面字段标识到数据属性名
     */
    public static void putValueToModel(IFormView view, DynamicObject data, Map<String, String> modelKeyToDataKey) {
        if (data == null || modelKeyToDataKey == null) {
            return;
        }
        IDataModel model = view.getModel();
        for (Map.Entry<String, String> entry : modelKeyToDataKey.entrySet()) {
            setValue(model, entry.getKey(), data, entry.getValue());
        }
    }

    private static void setValue(IDataModel model, String modelKey, DynamicObject data, String dataKey) {
        // The model must know the page key and the object must contain the data key, otherwise the
        // pair is skipped.
        if (model.getProperty(modelKey) == null || !data.containsProperty(dataKey)) {
            return;
        }
        model.setValue(modelKey, data.get(dataKey));
    }
}
