// Stands in for the platform class kd.bos.entity.property.FieldDefValue.
package kd.bos.entity.property;

import java.io.Serializable;

/**
 * The default value set on a field (as text), or null when it has none.
 */
public class FieldDefValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String defValue;

    public FieldDefValue(String defValue) {
        this.defValue = defValue;
    }

    public String getDefValue() {
        return defValue;
    }
}
