// Stands in for the platform class kd.bos.dataentity.entity.DataEntityBase.
package kd.bos.dataentity.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A data object with a type and a primary key.
 */
public abstract class DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();

    public abstract IDataEntityType getDataEntityType();
}
