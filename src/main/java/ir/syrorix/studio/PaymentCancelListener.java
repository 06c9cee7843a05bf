/*
 * Forwards a dialog's cancel event, with the cancelled dialog and the activity captured at
 * construction, to PaymentActivity.dismissBlockedDialogAndFinish.
 */
package ir.syrorix.studio;

import android.content.DialogInterface;

public final class PaymentCancelListener implements DialogInterface.OnCancelListener {

    public final PaymentActivity activity;

    public PaymentCancelListener(PaymentActivity activity) {
        this.activity = activity;
    }

    @Override public final void onCancel(DialogInterface dialog) {
        PaymentActivity.dismissBlockedDialogAndFinish(activity, dialog);
    }
}
