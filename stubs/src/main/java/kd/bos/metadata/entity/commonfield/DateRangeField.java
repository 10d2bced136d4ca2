// Stands in for the platform class kd.bos.metadata.entity.commonfield.DateRangeField.
package kd.bos.metadata.entity.commonfield;

/** A start and an end date shown as one field; each date is kept in a date property of its own. */
public class DateRangeField extends Field<Object> {

    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }
}
