// Stands in for the platform class kd.bos.db.tx.TXHandle.
package kd.bos.db.tx;

import kd.bos.dataentity.entity.DataStore;

/**
 * An open transaction; close it (try-with-resources) after commit or markRollback.
 */
public class TXHandle implements AutoCloseable {

    private final TXHandle outer;
    private final Runnable onClose;
    private final Object snapshot;
    private boolean rollback;
    private boolean closed;

    /** outer: the transaction this one joins; onClose: set for an outermost required one. */
    TXHandle(TXHandle outer, Runnable onClose) {
        this.outer = outer;
        this.onClose = onClose;
        this.snapshot = onClose == null ? null : DataStore.snapshot();
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        }
        rollback = true;
    }

    public void commit() {
        // the data store keeps every save at once
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (onClose != null) {
            if (rollback) {
                DataStore.restore(snapshot);
            }
            onClose.run();
        }
    }
}
