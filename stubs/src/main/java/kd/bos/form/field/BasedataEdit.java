// Stands in for the platform class kd.bos.form.field.BasedataEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The edit control of a base-data field. {@link #click()} opens its F7 list on the view (after the
 * beforeF7Select listeners).
 */
public class BasedataEdit extends FieldEdit {

    private String displayProp;
    private final List<QFilter> qFilters = new ArrayList<>();

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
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
        if (getView() != null) {
            getView().showForm(parameter);
        }
    }
}
