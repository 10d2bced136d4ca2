// Stands in for the platform class kd.bos.form.field.events.AfterF7SelectEvent.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient ListSelectedRowCollection listSelectedRowCollection;
    private final transient List<Object> inputValues;

    /** rows: the rows picked in the F7 list; inputValues: what the user typed into the field instead. */
    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows, List<Object> inputValues) {
        super(source);
        this.listSelectedRowCollection = rows;
        this.inputValues = inputValues == null ? new ArrayList<>() : inputValues;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public List<Object> getInputValues() {
        return inputValues;
    }
}
