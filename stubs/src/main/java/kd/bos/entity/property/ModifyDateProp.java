// Stands in for the platform class kd.bos.entity.property.ModifyDateProp.
package kd.bos.entity.property;

/**
 * The last modification time of a bill.
 */
public class ModifyDateProp extends DateProp {

    private static final long serialVersionUID = 1L;
}
