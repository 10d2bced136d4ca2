// Stands in for the platform class kd.bos.entity.property.CreateDateProp.
package kd.bos.entity.property;

/**
 * The creation time of a bill.
 */
public class CreateDateProp extends DateProp {

    private static final long serialVersionUID = 1L;
}
