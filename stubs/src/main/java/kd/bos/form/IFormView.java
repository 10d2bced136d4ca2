// Stands in for the platform class kd.bos.form.IFormView.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * An opened form: its show parameter, model, page cache, controls, status, the messages it shows,
 * the forms it opens and the operations it runs.
 */
public interface IFormView {

    String getPageId();

    /** The form's entity (its form number). */
    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    /** Another open view of the session. */
    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> serviceClass);

    <T extends Control> T getControl(String key);

    void createControlIndex(List<?> items);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void sendFormAction(IFormView view);

    void addClientCallBack(String name, int milliseconds);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer milliseconds);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showErrMessage(String errorCode, String title);

    void showOperationResult(OperationResult result);

    void showLoading(LocaleString text);

    void hideLoading();

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
        ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
        ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
        ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
        ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue);

    /** Opens a child form. */
    void showForm(FormShowParameter parameter);

    /** Keeps data for the parent, handed to its closedCallBack when this form closes. */
    void returnDataToParent(Object data);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void close();
}
