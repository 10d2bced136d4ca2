// Stands in for the platform class kd.bos.algo.Row.
package kd.bos.algo;

/**
 * One row of a DataSet.
 */
public interface Row {

    Object get(String field);

    String getString(String field);
}
