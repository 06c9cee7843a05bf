/*
 * Tests where StorePermissionActivity sends the user to grant the store's permissions before
 * finishing. By default it opens MIUI's permission editor with the store package in extra_pkgname.
 * When no activity handles that intent, it opens the system app-details screen for the store
 * package instead.
 */
package ir.syrorix.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorePermissionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensMiuisPermissionEditorForTheStore() {
        StorePermissionActivity activity =
                Robolectric.buildActivity(StorePermissionActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", next.getAction());
        assertEquals("ir.mservices.market", next.getStringExtra("extra_pkgname"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offMiuiOpensTheStoresAppInfo() {
        // checkActivities makes starting an intent that no activity resolves fail, as on a device.
        // Without it, as in the first test, the MIUI intent starts even though nothing handles it.
        shadowOf(app).checkActivities(true);
        ComponentName settings = new ComponentName("com.android.settings", "AppDetails");
        // Registers only the app-details screen, with the filter its intent needs: that action,
        // the package scheme and the default category. So the app-details intent resolves while
        // the MIUI editor does not.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addDataScheme("package");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);

        StorePermissionActivity activity =
                Robolectric.buildActivity(StorePermissionActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:ir.mservices.market", next.getDataString());
        assertTrue(activity.isFinishing());
    }
}
