/*
 * Runs one billing check: it clears ConnectForm.checked, loads and updates the BillingManager
 * singleton, and shuts the service down when billing reports completion or anything is thrown.
 */
package system;

import system.billing.ui.BillingManager;
import system.form.ConnectForm;

final class BillingCheckTask implements Runnable {

    final RalrarexService service;

    BillingCheckTask(RalrarexService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        ConnectForm.checked = false;
        try {
            BillingManager manager = BillingManager.getInstance();
            manager.load(true);
            manager.update(true);
            if (manager.isCompleted())
                service.shutdown();
        } catch (Throwable t) {
            service.shutdown();
        } finally {
            ConnectForm.checked = true;
            service.onCheckFinished();
        }
    }
}
