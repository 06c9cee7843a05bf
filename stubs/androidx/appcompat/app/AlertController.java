/*
 * Holds only the title, message, two buttons and cancel listener that Builder reads.
 */
package androidx.appcompat.app;

import android.content.DialogInterface;

/**
 * Stand-in for the app-compat alert dialog's controller: only the parameters that its builder
 * holds.
 */
public final class AlertController {

    private AlertController() {}

    public static final class AlertParams {

        public CharSequence mTitle;
        public CharSequence mMessage;
        public CharSequence mPositiveButtonText;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;
        /** Called when the dialog is cancelled, as by BACK. */
        public DialogInterface.OnCancelListener mOnCancelListener;
    }
}
