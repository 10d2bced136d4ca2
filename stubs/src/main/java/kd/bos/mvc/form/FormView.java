// Stands in for the platform class kd.bos.mvc.form.FormView.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * The view of an opened dynamic form. It keeps its plug-ins (fire events through {@link #getPluginProxy()}),
 * its model, page cache and one control per key, the messages and confirmations it showed, the child forms it
 * opened and the data it returns to its parent. Operations fire beforeDoOperation, run on the store and fire
 * afterDoOperation.
 */
public class FormView implements IFormView {

    private static final Log LOG = LogFactory.getLog(FormView.class);

    private static volatile FormOpener opener;

    private final FormShowParameter formShowParameter;
    private final FormViewPluginProxy plugins = new FormViewPluginProxy();
    private final IDataModel model;
    private final IPageCache pageCache;
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Class<? extends Control>> controlTypes = new LinkedHashMap<>();
    private Class<? extends Control> defaultControlType = Control.class;
    private final Map<String, List<String>> controlItems = new LinkedHashMap<>();
    private final Set<String> controlsInCreation = new HashSet<>();
    private final List<Object> controlIndex = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final Map<String, Boolean> rowEnables = new LinkedHashMap<>();
    private final List<ViewMessage> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private OperationStatus status;
    private Object returnData;
    private boolean loading;
    private boolean closed;

    public FormView(String formId) {
        this(parameterOf(formId));
    }

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.status = formShowParameter.getStatus();
        this.pageCache = new PageCache(formShowParameter.getPageId());
        this.model = createModel();
        SessionManager.getCurrent().put(this);
    }

    private static FormShowParameter parameterOf(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    protected IDataModel createModel() {
        return new FormDataModel(getEntityId(), plugins);
    }

    /** Host: what opens the child forms that views show (none: showForm only records them). */
    public static void setOpener(FormOpener formOpener) {
        opener = formOpener;
    }

    /** Host: attaches a plug-in. */
    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.registerPlugin(plugin);
    }

    /** Host: the plug-ins, with one method per event that fires it on all of them. */
    public FormViewPluginProxy getPluginProxy() {
        return plugins;
    }

    /** Host: the control class of a key (default: a plain Control). */
    public void registerControlType(String key, Class<? extends Control> type) {
        controlTypes.put(key, type);
    }

    /** Host: the keys of the child controls of a container (e.g. the pages of a tab), in order. */
    public void registerControlItems(String key, List<String> itemKeys) {
        controlItems.put(key, itemKeys);
    }

    /** Host: the control class of the keys registered with none. */
    public void setDefaultControlType(Class<? extends Control> type) {
        defaultControlType = type;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        if (serviceClass == FormViewPluginProxy.class) {
            return (T) plugins;
        }
        return null;
    }

    /**
     * The control of the key, made on first use: a plug-in may supply it in onGetControl, else it is an instance
     * of the class registered for the key (else the default class, a plain Control unless the host set one). A
     * container gets the child controls registered for its key.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control != null) {
            return (T) control;
        }
        if (controlsInCreation.add(key)) {
            try {
                OnGetControlArgs e = new OnGetControlArgs(this, key);
                plugins.fireOnGetControl(e);
                control = e.getControl();
            } finally {
                controlsInCreation.remove(key);
            }
        }
        if (control == null) {
            control = newControl(controlTypes.getOrDefault(key, defaultControlType));
            control.setKey(key);
        }
        if (control.getView() == null) {
            control.setView(this);
        }
        controls.put(key, control);
        if (control instanceof Container && ((Container) control).getItems().isEmpty()) {
            for (String itemKey : controlItems.getOrDefault(key, Collections.<String>emptyList())) {
                ((Container) control).getItems().add(getControl(itemKey));
            }
        }
        return (T) control;
    }

    private static Control newControl(Class<? extends Control> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create control " + type.getName(), e);
        }
    }

    /** Keeps the controls a plug-in built at run time. */
    @Override
    public void createControlIndex(List<?> items) {
        if (items != null) {
            controlIndex.addAll(items);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControl(key).setVisible(Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControl(key).setEnable(Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            rowEnables.put(key + "#" + rowIndex, Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    /** The metadata plug-ins set on the control with updateControlMetadata. */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, Collections.emptyMap());
    }

    /** The stand-in has no client to refresh. */
    @Override
    public void updateView() {
    }

    /** The stand-in has no client to refresh. */
    @Override
    public void updateView(String key) {
    }

    /** The stand-in has no client to refresh. */
    @Override
    public void updateView(String key, int rowIndex) {
    }

    /** The stand-in has no client: the other view's actions stay with it. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        // The delay is ignored here: the callback waits until the host calls fireClientCallBacks,
        // whereas the platform's client calls back by itself after the given milliseconds.
        clientCallBacks.add(name);
    }

    /** Host: the client calls back: fires clientCallBack for each pending callback, in order. */
    public void fireClientCallBacks() {
        List<String> pending = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        for (String name : pending) {
            plugins.fireClientCallBack(new ClientCallBackEvent(this, name));
        }
    }

    @Override
    public void showTipNotification(String message) {
        addMessage(new ViewMessage(ViewMessage.Kind.TIP, message, null));
    }

    @Override
    public void showTipNotification(String message, Integer milliseconds) {
        // The duration is ignored here, and the tip is recorded like any other; the platform's
        // client shows the tip for the given milliseconds.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        addMessage(new ViewMessage(ViewMessage.Kind.ERROR, message, null));
    }

    @Override
    public void showSuccessNotification(String message) {
        addMessage(new ViewMessage(ViewMessage.Kind.SUCCESS, message, null));
    }

    @Override
    public void showErrMessage(String errorCode, String title) {
        addMessage(new ViewMessage(ViewMessage.Kind.ERR_MESSAGE, title, errorCode));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        addMessage(new ViewMessage(ViewMessage.Kind.OPERATION_RESULT, result == null ? null : result.getMessage(),
            result == null ? null : String.valueOf(result.isSuccess())));
    }

    @Override
    public void showLoading(LocaleString text) {
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, ConfirmTypes.Default, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, confirmType, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack) {
        showConfirm(message, detail, options, confirmType, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
        showConfirm(message, detail, options, confirmType, callBack, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue) {
        addMessage(ViewMessage.confirm(message, detail, options, confirmType, callBack, btnNameMaps, customValue));
    }

    private void addMessage(ViewMessage message) {
        LOG.info(getEntityId() + " shows " + message);
        messages.add(message);
    }

    /** Notifications, messages and confirmations shown, in order. */
    public List<ViewMessage> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    /**
     * Host: the user answers a confirmation: confirmCallBack goes to the listener's plug-in, or to every plug-in
     * when the listener names none.
     */
    public void answerConfirm(ViewMessage confirmation, MessageBoxResult result) {
        ConfirmCallBackListener callBack = confirmation.getCallBack();
        if (callBack == null) {
            return;
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, callBack.getCallBackId(), result,
            confirmation.getCustomValue());
        if (callBack.getPlugin() != null) {
            callBack.getPlugin().confirmCallBack(evt);
        } else {
            plugins.fireConfirmCallBack(evt);
        }
    }

    /** Records the child form (with this view as its parent) and has the opener open it. */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(getEntityId());
        parameter.setRootPageId(formShowParameter.getRootPageId());
        shownForms.add(parameter);
        FormOpener formOpener = opener;
        if (formOpener != null) {
            formOpener.open(this, parameter);
        }
    }

    /** The show parameters of the child forms opened, in order. */
    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes the form unless a plug-in cancels in beforeClosed; then the parent's plug-in named by the close
     * callback gets closedCallBack with the returned data.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.fireBeforeClosed(e);
        if (e.isCancel()) {
            return;
        }
        closed = true;
        IFormView parent = getParentView();
        CloseCallBack closeCallBack = formShowParameter.getCloseCallBack();
        if (parent instanceof FormView && closeCallBack != null) {
            ((FormView) parent).fireClosedCallBack(closeCallBack, returnData);
        }
        SessionManager.getCurrent().remove(getPageId());
        PageCache.release(getPageId());
    }

    /** A child form closed: closedCallBack to the callback's plug-in (or the plug-ins of the callback's class). */
    public void fireClosedCallBack(CloseCallBack closeCallBack, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, closeCallBack.getActionId(), data);
        if (closeCallBack.getPlugin() != null) {
            closeCallBack.getPlugin().closedCallBack(evt);
            return;
        }
        for (IFormPlugin plugin : plugins.getPlugIns()) {
            if (plugin.getClass().getName().equals(closeCallBack.getClassName())) {
                plugin.closedCallBack(evt);
            }
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /**
     * beforeDoOperation (a plug-in may cancel: its cancel message is shown as a tip), the operation (its operation
     * plug-ins on the form's data, see OperationServiceImpl, then its own work), then afterDoOperation with the
     * result; a result with a message is shown last. The app's operations named
     * "donothing..." are of the do-nothing kind (Donothing).
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = operateKey.startsWith("donothing") ? new Donothing(operateKey, this, option)
            : new FormOperate(operateKey, this, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.fireBeforeDoOperation(before);
        if (before.isCancel()) {
            String cancelMessage = before.getCancelMessage();
            if (cancelMessage != null && !cancelMessage.isEmpty()) {
                showTipNotification(cancelMessage);
            }
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            cancelled.setMessage(cancelMessage);
            return cancelled;
        }
        OperationResult result = OperationServiceImpl.execute(operateKey, getOperationData(),
            () -> doOperation(operateKey, option));
        plugins.fireAfterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            showOperationResult(result);
        }
        return result;
    }

    /** The data objects the form's operations work on: none on a dynamic form. */
    protected DynamicObject[] getOperationData() {
        return new DynamicObject[0];
    }

    /** The operation itself; a dynamic form keeps no data in the store, so only close has an effect. */
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        if ("close".equals(operateKey)) {
            close();
        }
        return result;
    }
}
