// Stands in for the platform class kd.bos.form.IConfirmCallBack.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {

    void confirmCallBack(MessageBoxClosedEvent evt);
}
