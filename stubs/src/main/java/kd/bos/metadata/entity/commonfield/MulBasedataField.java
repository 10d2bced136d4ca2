// Stands in for the platform class kd.bos.metadata.entity.commonfield.MulBasedataField.
package kd.bos.metadata.entity.commonfield;

/** A field holding several base-data rows of one entity. */
public class MulBasedataField extends Field<Object> {

    private String baseEntityId;

    /** The number of the base-data entity, e.g. "bd_currency". */
    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
