package B;

import android.app.AlertDialog;
import android.content.Context;

import f.e_2;

/**
 * Stand-in for the app-compat alert dialog builder, kept under its minified name: a() builds a real
 * android.app.AlertDialog from the parameters in b.
 */
public final class k_2 {

    private final Context context;

    public final e_2 b = new e_2();

    public k_2(Context context) {
        this.context = context;
    }

    public AlertDialog a() {
        return new AlertDialog.Builder(context)
                .setTitle(b.d)
                .setMessage(b.f)
                .setPositiveButton(b.g, b.h)
                .setNegativeButton(b.i, b.j)
                .setOnCancelListener(b.k)
                .create();
    }
}
