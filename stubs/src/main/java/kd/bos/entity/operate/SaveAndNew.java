// Stands in for the platform class kd.bos.entity.operate.SaveAndNew.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

/**
 * The operation "save, then start a new bill".
 */
public class SaveAndNew extends FormOperate {

    public SaveAndNew(String operateKey, IFormView view, OperateOption option) {
        super(operateKey, view, option);
    }
}
