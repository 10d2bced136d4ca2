// Stands in for the platform class kd.bos.metadata.entity.commonfield.BasedataField.
package kd.bos.metadata.entity.commonfield;

/** A field holding one base-data object of one entity. */
public class BasedataField extends Field<Object> {

    private String baseEntityId;

    /** The number of the base-data entity, e.g. "hbss_sex". */
    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
