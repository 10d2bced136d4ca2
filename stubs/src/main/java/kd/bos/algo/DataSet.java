// Stands in for the platform class kd.bos.algo.DataSet.
package kd.bos.algo;

import java.util.Iterator;

/**
 * Rows read from the database.
 */
public interface DataSet extends Iterable<Row> {

    boolean isEmpty();

    /** How many rows have a value in the field (how many different values when distinct). */
    int count(String field, boolean distinct);

    @Override
    Iterator<Row> iterator();
}
