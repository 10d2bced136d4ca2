// Stands in for the platform class kd.bos.db.tx.TX.
package kd.bos.db.tx;

/**
 * Transactions on the data store: a required transaction joins the thread's open one; the
 * outermost one puts the store back as it was at its start when it closes marked for rollback.
 */
public class TX {

    private static final ThreadLocal<TXHandle> OPEN = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle required() {
        TXHandle open = OPEN.get();
        if (open != null) {
            return new TXHandle(open, null);
        }
        TXHandle outermost = new TXHandle(null, OPEN::remove);
        OPEN.set(outermost);
        return outermost;
    }

    /** Runs outside any transaction. */
    public static TXHandle notSupported() {
        return new TXHandle(null, null);
    }

    public static TXHandle notSupported(String name) {
        return notSupported();
    }
}
