/*
 * Builder copies P into a platform android.app.AlertDialog.Builder, whereas the library's create
 * returns its own AlertDialog type.
 */
package androidx.appcompat.app;

import android.content.Context;

/**
 * Stand-in for the app-compat alert dialog: its Builder builds a real android.app.AlertDialog from
 * the parameters in P.
 */
public final class AlertDialog {

    private AlertDialog() {}

    public static final class Builder {

        private final Context context;

        public final AlertController.AlertParams P = new AlertController.AlertParams();

        public Builder(Context context) {
            this.context = context;
        }

        public android.app.AlertDialog create() {
            return new android.app.AlertDialog.Builder(context)
                    .setTitle(P.mTitle)
                    .setMessage(P.mMessage)
                    .setPositiveButton(P.mPositiveButtonText, P.mPositiveButtonListener)
                    .setNegativeButton(P.mNegativeButtonText, P.mNegativeButtonListener)
                    .setOnCancelListener(P.mOnCancelListener)
                    .create();
        }
    }
}
