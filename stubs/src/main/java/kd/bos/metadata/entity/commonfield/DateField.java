// Stands in for the platform class kd.bos.metadata.entity.commonfield.DateField.
package kd.bos.metadata.entity.commonfield;

import java.util.Date;

public class DateField extends Field<Date> {
}
