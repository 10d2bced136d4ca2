// Stands in for the platform class kd.bos.orm.query.QCP.
package kd.bos.orm.query;

/**
 * Compare operators of a QFilter.
 */
public class QCP {

    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";

    private QCP() {
    }
}
