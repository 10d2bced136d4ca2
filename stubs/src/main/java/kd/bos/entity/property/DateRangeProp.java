// Stands in for the platform class kd.bos.entity.property.DateRangeProp.
package kd.bos.entity.property;

/**
 * A start-end date field: its two dates are kept in date properties of their own, it holds no value itself.
 */
public class DateRangeProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
