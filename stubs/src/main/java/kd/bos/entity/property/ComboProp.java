// Stands in for the platform class kd.bos.entity.property.ComboProp.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;

/**
 * A drop-down field; its value is the String value of the chosen item.
 */
public class ComboProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    protected Object emptyValue() {
        return "";
    }

    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        return value == null ? "" : value.toString();
    }
}
