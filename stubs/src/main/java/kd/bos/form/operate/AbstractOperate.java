// Stands in for the platform class kd.bos.form.operate.AbstractOperate.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/**
 * An operation a view runs: its key, the view and the options it runs with.
 */
public abstract class AbstractOperate {

    private final String operateKey;
    private final IFormView view;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.view = view;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
