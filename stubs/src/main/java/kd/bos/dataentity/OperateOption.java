// Stands in for the platform class kd.bos.dataentity.OperateOption.
package kd.bos.dataentity;

import java.io.Serializable;

/**
 * The options handed to an operation.
 */
public class OperateOption implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This stub holds no option values, unlike the platform class.
     */
    public static OperateOption create() {
        return new OperateOption();
    }
}
