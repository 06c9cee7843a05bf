package f;

import android.content.DialogInterface;

/**
 * Stand-in for the app-compat alert dialog's parameters, kept under their minified names.
 */
public final class e_2 {

    /** The title. */
    public CharSequence d;
    /** The message. */
    public CharSequence f;
    /** The positive button's text and click listener. */
    public CharSequence g;
    public DialogInterface.OnClickListener h;
    /** The negative button's text and click listener. */
    public CharSequence i;
    public DialogInterface.OnClickListener j;
    /** Called when the dialog is cancelled, as by BACK. */
    public DialogInterface.OnCancelListener k;
}
