// Stands in for the platform class kd.bos.entity.datamodel.events.BizDataEventArgs.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/**
 * Fired when a model creates its data: a plug-in may hand in the data object to use instead.
 */
public class BizDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private Object dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
