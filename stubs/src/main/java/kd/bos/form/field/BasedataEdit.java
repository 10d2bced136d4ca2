// Stands in for the platform class kd.bos.form.field.BasedataEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The edit control of a base-data field. {@link #click()} opens its F7 list on the view (after the
 * beforeF7Select listeners); the host (or a test) hands the picked rows back with {@link #selectF7}.
 */
public class BasedataEdit extends FieldEdit {

    private String displayProp;
    private final List<QFilter> qFilters = new ArrayList<>();
    private ListShowParameter f7ShowParameter;

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The F7 filters set by plug-ins on the control. */
    public List<QFilter> getQFilters() {
        return new ArrayList<>(qFilters);
    }

    public void setQFilter(QFilter filter) {
        qFilters.clear();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        if (filters != null) {
            qFilters.addAll(filters);
        }
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(BeforeF7SelectListener.class, listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        addListener(AfterF7SelectListener.class, listener);
    }

    /**
     * Opens the F7 list: beforeF7Select to the listeners, then (unless cancelled) the list of the base data
     * with the control's filters and the listeners' custom filters is shown on the view.
     */
    @Override
    public void click() {
        IDataModel model = getModel();
        IDataEntityProperty property = model == null ? null : model.getProperty(getKey());
        ListShowParameter parameter = new ListShowParameter();
        if (property instanceof BasedataProp) {
            parameter.setBillFormId(((BasedataProp) property).getBaseEntityId());
        }
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener listener : getListeners(BeforeF7SelectListener.class)) {
            listener.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.getQFilters().addAll(qFilters);
        filterParameter.getQFilters().addAll(evt.getCustomQFilters());
        parameter.setListFilterParameter(filterParameter);
        f7ShowParameter = parameter;
        if (getView() != null) {
            getView().showForm(parameter);
        }
    }

    /** The parameter of the F7 list last opened by {@link #click()} (null when none was opened). */
    public ListShowParameter getF7ShowParameter() {
        return f7ShowParameter;
    }

    /**
     * The user picked rows in the F7 list: their primary keys become the field's value (one key, or all keys
     * for a multi-select field), then afterF7Select to the listeners.
     */
    public void selectF7(ListSelectedRowCollection rows) {
        Object[] pks = rows == null ? new Object[0] : rows.getPrimaryKeyValues();
        IDataModel model = getModel();
        if (model != null) {
            model.setValue(getKey(), valueOf(pks));
        }
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, rows, new ArrayList<>());
        for (AfterF7SelectListener listener : getListeners(AfterF7SelectListener.class)) {
            listener.afterF7Select(evt);
        }
    }

    protected Object valueOf(Object[] pks) {
        return pks == null || pks.length == 0 ? null : pks[0];
    }
}
