// Stands in for the platform class kd.bos.algo.Row.
package kd.bos.algo;

/**
 * One row of a DataSet.
 */
public interface Row {

    String getString(String field);
}
