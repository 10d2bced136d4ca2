// Stands in for the platform class kd.bos.entity.datamodel.DefaultValueCalculator.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldDefValue;

/**
 * Works out the default value set on a field.
 */
public class DefaultValueCalculator {

    public DefaultValueCalculator(IDataModel model, DynamicObject dataEntity, int rowIndex) {
    }

    /** The field's default value (its text), or null when the field has none. */
    public Object getValue2(IDataModel model, DynamicObject dataEntity, IDataEntityProperty property,
            FieldDefValue defValue) {
        return defValue == null ? null : defValue.getDefValue();
    }
}
