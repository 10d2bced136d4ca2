// Stands in for the platform class kd.bos.form.operate.FormOperate.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/**
 * An operation of a form view.
 */
public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, IFormView view, OperateOption option) {
        super(operateKey, view, option);
    }
}
