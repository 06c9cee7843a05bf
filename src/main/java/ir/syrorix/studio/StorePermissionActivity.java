package ir.syrorix.studio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens the system settings screen for the store (Myket) package and finishes.
 *
 * <p>It tries the MIUI permissions editor first, then falls back to the standard App info screen.
 */
public class StorePermissionActivity extends AppCompatActivity {

    private static final String TAG = "StorePermission";

    private static final String MIUI_PERM_EDITOR = "miui.intent.action.APP_PERM_EDITOR";

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The App info screen is tried only when the MIUI editor fails to start.
        if (!openMiuiPermissionEditor() && !openAppDetails()) {
            Log.w(TAG, "no settings screen available for " + StoreConfig.PACKAGE);
        }
        // Finishes in every case, including when neither screen could be opened.
        finish();
    }

    /** MIUI-specific permission editor for the store package. */
    private boolean openMiuiPermissionEditor() {
        Intent intent = new Intent(MIUI_PERM_EDITOR);
        // An explicit component; where it does not exist, startActivity throws and start returns
        // false.
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", StoreConfig.PACKAGE);
        return start(intent);
    }

    /** Standard Android App info screen for the store package. */
    private boolean openAppDetails() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + StoreConfig.PACKAGE));
        return start(intent);
    }

    private boolean start(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
