/*
 * Routes a dialog button click to one of two static PaymentActivity handlers, passing the dialog
 * and button id through unchanged, with the handler fixed by the index given at construction.
 */
package ir.syrorix.studio;

import android.content.DialogInterface;

/** Handles a {@link PaymentActivity} dialog button, chosen by index. */
public final class PaymentDialogClickListener implements DialogInterface.OnClickListener {

    public final int index;

    public final PaymentActivity activity;

    public PaymentDialogClickListener(PaymentActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        // Index 0 opens permission settings; any other value dismisses and finishes.
        switch (index) {
            case 0 -> PaymentActivity.openPermissionSettings(activity, dialog, which);
            default -> PaymentActivity.dismissAndFinish(activity, dialog, which);
        }
    }
}
