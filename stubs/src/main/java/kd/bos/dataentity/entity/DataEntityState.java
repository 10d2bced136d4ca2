// Stands in for the platform class kd.bos.dataentity.entity.DataEntityState.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Which properties of a data object (by index in its type) the user changed.
 */
public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int propertyIndex, boolean changed) {
        bizChanged.set(propertyIndex, changed);
    }
}
