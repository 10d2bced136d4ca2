// Stands in for the platform class kd.bos.form.control.Control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/**
 * A control of an opened form. It keeps what a plug-in sets on it and the listeners registered on it;
 * the host (or a test) fires a user action with {@link #click()}, {@link #itemClick(String, String)},
 * {@link #upload(Object[])} and {@link #remove(Object[])}.
 */
public class Control {

    private String key;
    private IFormView view;
    private boolean visible = true;
    private boolean enable = true;
    private String lock;
    private final Map<Class<?>, List<Object>> listeners = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /** The statuses (e.g. "view") in which the control is locked. */
    public void setLock(String lock) {
        this.lock = lock;
    }

    public void addClickListener(ClickListener listener) {
        addListener(ClickListener.class, listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener(ItemClickListener.class, listener);
    }

    public void addUploadListener(UploadListener listener) {
        addListener(UploadListener.class, listener);
    }

    /** A user click: beforeClick to every click listener, then click unless one cancelled. */
    public void click() {
        fireClick();
    }

    /** Fires beforeClick and click; returns false when a listener cancelled the click. */
    protected boolean fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : getListeners(ClickListener.class)) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        EventObject evt = new EventObject(this);
        for (ClickListener listener : getListeners(ClickListener.class)) {
            listener.click(evt);
        }
        return true;
    }

    /**
     * A user click on an item (toolbar/menu item) of this control: beforeItemClick, then itemClick, then the
     * item's operation on the view when it has one.
     */
    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : getListeners(ItemClickListener.class)) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : getListeners(ItemClickListener.class)) {
            listener.itemClick(evt);
        }
        if (operationKey != null && !operationKey.isEmpty() && view != null) {
            view.invokeOperation(operationKey);
        }
    }

    /** Files/images uploaded into this control: upload, then afterUpload. */
    public void upload(Object[] urls) {
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener listener : getListeners(UploadListener.class)) {
            listener.upload(evt);
        }
        for (UploadListener listener : getListeners(UploadListener.class)) {
            listener.afterUpload(evt);
        }
    }

    /** Files/images removed from this control: remove, then afterRemove. */
    public void remove(Object[] urls) {
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener listener : getListeners(UploadListener.class)) {
            listener.remove(evt);
        }
        for (UploadListener listener : getListeners(UploadListener.class)) {
            listener.afterRemove(evt);
        }
    }

    protected <L> void addListener(Class<L> type, L listener) {
        List<Object> list = listeners.computeIfAbsent(type, t -> new ArrayList<>());
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }

    /** The listeners of the given kind registered on this control, in registration order. */
    public <L> List<L> getListeners(Class<L> type) {
        List<L> result = new ArrayList<>();
        for (Object listener : listeners.getOrDefault(type, new ArrayList<>())) {
            result.add(type.cast(listener));
        }
        return result;
    }
}
