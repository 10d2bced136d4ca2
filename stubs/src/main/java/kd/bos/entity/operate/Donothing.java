// Stands in for the platform class kd.bos.entity.operate.Donothing.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

/**
 * The operation that does nothing on the data (a plain button: plug-ins react to its key).
 */
public class Donothing extends FormOperate {

    public Donothing(String operateKey, IFormView view, OperateOption option) {
        super(operateKey, view, option);
    }
}
