/*
 * Singleton subclass of BillingManager that declares the purchasable items and decides what each
 * task does to the app. checkTask is the entry point: it routes a task to a dialog plus applyTask,
 * to a confirmation BillingForm, to applyTask directly, or to revokeTask. The two effects are ad
 * removal, which sends an event to the current form and saves AppData, and tickets, which add
 * coins. The static app, formManager and appData fields are filled only by the private
 * constructor, so getInstance must run before any other member here uses them.
 */
package system.billing;

import form.SubForm;

import ralrarex.android.form.FormBase;
import ralrarex.android.form.FormManager;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Language;
import ralrarex.android.util.SecureString;

import main.AppData;

import system.RalrarexText;
import system.billing.ui.ApplyTask;
import system.billing.ui.BillingManager;
import system.form.BillingForm;

public class MyBilling extends BillingManager {

    protected static IApplication app;
    protected static FormManager formManager;
    protected static AppData appData;

    /**
     * Creates the instance on the first call and stores it in the inherited instance field, so
     * later calls return the same object.
     */
    public static MyBilling getInstance() {
        if (instance == null)
            instance = new MyBilling();
        return (MyBilling) instance;
    }

    private MyBilling() {
        app = IApplication.getInstance();
        formManager = app.getFormManager();
        appData = AppData.getInstance();
        publicKey = new SecureString(
                "YOUR_BASE64_PUBLIC_KEY");
    }

    /**
     * The third entry of each row follows the underscore key format that BillingItem parses into
     * base name and option, so "ad" and "ticket" are the base names that applyTask and revokeTask
     * test for.
     */
    public final void initItems() {
        boolean chinese = Language.isChinese();
        setItems(new String[][] {
                {
                        "00",
                        "0000",
                        "ad_off_case0",
                        chinese ? "广告OFF+横屏" : "Remove ads"
                        , "", "0",
                        ""
                },
                {
                        "10",
                        "1100",
                        "ticket_1_case0",
                        chinese ? "券|张|张" : "Ticket||Ticket"
                        , "", "0",
                        ""
                },
                {
                        "20",
                        "0100",
                        "ticket_10_case0_00",
                        chinese ? "券|张|张set" : "Tickets||Tickets"
                        , "", "0",
                        ""
                },
                {
                        "21",
                        "0100",
                        "ticket_10_case0_01",
                        chinese ? "券|张|张set" : "Tickets||Tickets"
                        , "", "0",
                        ""
                }
                });
    }

    /**
     * Returns false only when a ticket grant would take saveData.values[0] above 999; for example
     * 995 plus 10 gives 1005, which refuses the task. Every other task is routed and reported as
     * accepted.
     */
    @Override
    public final boolean checkTask(ApplyTask task) {
        boolean s = true;
        // A text task carrying extra, which is the tab-separated "id\textra" form, shows that text
        // in a dialog and is then applied straight away.
        if (task.hasText() && task.extra != null) {
            formManager.openSubForm(SubForm.newDialogForm(
                    task.itemId
                    , SecureString.stringOf(task.extra)
                    , ""));
            applyTask(task);
        } else if (task.type == 0) {
            if (task.hasContent() && task.baseName.matches("ticket")
                    && appData.saveData.values[0] + task.value.getValue() > 999) {
                s = false;
            } else if (task.showForm)
                formManager.openSubForm(new BillingForm(task));
            else
                applyTask(task);
        } else if (task.type == 1) {
            revokeTask(task);
        }
        return s;
    }

    @Override
    public final void applyTask(ApplyTask task) {

        // The base name selects the effect; v is the quantity, for example 10 for a ticket_10 key.
        String n = SecureString.stringOf(task.baseName);
        int v = task.value.getValue();
        if (n.equals("ad")) {

            FormBase currentForm = formManager.getCurrentForm();
            // The event is sent with -1 here, while revokeTask sends a rotation index in the range
            // 0 to 3.
            currentForm.sendEvent(720896, -1);
            try {
                appData.save();
            } catch (Exception e) {
            }

            // The four forms are added against the current form; the summary is added first and
            // the closing message last.
            if (task.showForm) {
                formManager.addForm(currentForm, SubForm.newSummaryForm(
                        "0&"
                        + RalrarexText.get("画面上没有广告<br>"
                                + "而且可以使用<co=60,100,200>横屏</co><br>"
                                + "!"), ""));

                formManager.addForm(currentForm, SubForm.newDialogForm(
                        0
                        , RalrarexText.get("广告解除！"), ""));

                formManager.addForm(
                        currentForm
                        , SubForm.newDialogForm(
                                0
                                ,
                                RalrarexText
                                        .get(
                                                "而且可以旋转屏幕了!!"
                                                        + "菜单ｰ｢系统｣-｢设定变更｣中可以切换横屏的ON/OFF。")
                                , ""));

                formManager.addForm(
                        currentForm
                        , SubForm.newDialogForm(
                                0
                                , RalrarexText.get("画面也更新完毕，用全新的心情<br>"
                                        + "开始经营吧!")
                                , ""));

            }

        } else if (n.equals("ticket")) {
            appData.addCoins(v);
        }

        // The base class step runs after every effect, including base names that match neither
        // branch.
        super.applyTask(task);

    }

    @Override
    public final void revokeTask(ApplyTask task) {

        String n = SecureString.stringOf(task.baseName);
        int v = task.value.getValue();
        if (n.equals("ad")) {

            // In landscape the reported rotation is advanced by one, modulo 4; for example
            // rotation 3 becomes 0 and rotation 1 becomes 2.
            int o = app.getRotation();
            if (app.getScreenWidth() > app.getScreenHeight()) {
                o += 1;
                o %= 4;
            }
            formManager.getCurrentForm().sendEvent(720896, o);
            try {
                appData.save();
            } catch (Exception e) {
            }

        } else if (n.equals("ticket")) {
        }
        // As in applyTask, the base class step runs after the local effect.
        super.revokeTask(task);
    }

    /**
     * Returns true when the base class reports a form open. Otherwise it returns true only when
     * form 0 exists, is active and has an id other than 0 or 1; a missing or inactive form 0 gives
     * false.
     */
    @Override
    public final boolean isFormOpen() {
        boolean s = true;

        if (!super.isFormOpen()) {

            FormBase form = formManager
                    .getForm(0);
            if (form != null
                    && form.isActive()) {
                int t = form.getId();
                if (t == 0 || t == 1)
                    s = false;
            } else
                s = false;
        }

        return s;
    }

}
