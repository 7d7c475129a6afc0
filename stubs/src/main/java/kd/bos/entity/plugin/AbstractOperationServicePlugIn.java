// Stand-in for the platform's operation plug-in base: the operation service creates the plug-in a form names for an operation and calls its event.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Only beginOperationTransaction exists in this stub; the platform's base class has more events,
 * such as onAddValidators.
 */
public abstract class AbstractOperationServicePlugIn {

    /** Runs on the operation's data entities; a throw fails them in the OperationResult. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
