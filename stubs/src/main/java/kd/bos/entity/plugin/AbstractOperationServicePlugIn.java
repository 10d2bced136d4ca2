// Stands in for the platform class kd.bos.entity.plugin.AbstractOperationServicePlugIn.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * An operation plug-in of an entity's operation: the host fires beforeExecuteOperationTransaction (a plug-in may
 * cancel the operation), then beginOperationTransaction, then the operation's own work.
 */
public abstract class AbstractOperationServicePlugIn {

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
