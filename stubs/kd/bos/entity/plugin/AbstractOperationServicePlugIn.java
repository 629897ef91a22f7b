// Stand-in for the host platform, written from its callers: the base of an operation plug-in; each
// step does nothing unless the plug-in overrides it.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs args) {
    }

    public void onAddValidators(AddValidatorsEventArgs args) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
