// Stands in for the platform class kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforeDeleteRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String entryKey;
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(Object source, String entryKey, int[] rowIndexs) {
        super(source);
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    /**
     * Always false in this stub, which has no setCancel, unlike the platform class.
     */
    public boolean isCancel() {
        return cancel;
    }
}
