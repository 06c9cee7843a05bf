/*
 * Tests how LauncherActivity routes. With validated internet it finishes and opens the web app's
 * URL in an ACTION_VIEW intent, or opens the URL passed in the RETURN_URL extra instead. Without
 * internet it stays open and shows a gate. The gate's icon tells "no active network" apart from
 * "no validated internet", and a retry click re-checks until a connection works.
 */
package ir.syrorix.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private LauncherActivity launch(Intent intent) {
        LauncherActivity activity =
                Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // setup runs the activity through resume, and idle then finishes any work it posted to the
        // main looper during start, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent openedLink(LauncherActivity activity) {
        // The launcher must have handed off and closed, and its next started activity must be the
        // view intent.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        return next;
    }

    @Test
    public void opensTheWebApp() {
        Host.network(app, true);
        LauncherActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://www.webapp.example", openedLink(activity).getDataString());
    }

    @Test
    public void opensTheReturnLinkThatPaymentHandsOver() {
        Host.network(app, true);
        // The extra's value is opened exactly as given, query string included.
        String back = "https://www.webapp.example?pay_intent=i-7";
        LauncherActivity activity = launch(new Intent(app, LauncherActivity.class)
                .putExtra("ir.syrorix.studio.RETURN_URL", back));
        assertEquals(back, openedLink(activity).getDataString());
    }

    @Test
    public void offlineShowsTheGateUntilARetryFindsInternet() {
        // With no active default network, the gate shows the wifi-off icon.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        LauncherActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(activity.isFinishing());
        assertEquals(AppResources.drawable.ic_gate_wifi_off, gateIcon(activity));

        // A network without validated internet shows the other gate.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(true);
        // The network is now active but lacks VALIDATED, so after the retry the icon switches to
        // cloud-off.
        Host.network(app, false);
        retry(activity);
        assertEquals(AppResources.drawable.ic_gate_cloud_off, gateIcon(activity));

        // Once the network is validated, the same gate's retry finishes the launcher and opens the
        // web app.
        Host.network(app, true);
        retry(activity);
        assertEquals("https://www.webapp.example", openedLink(activity).getDataString());
    }

    private static ViewGroup gate(LauncherActivity activity) {
        // Assumes the gate is the first child of the content view, with the icon at index 0 and
        // the retry button at index 1. Any change to that layout breaks these lookups.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int gateIcon(LauncherActivity activity) {
        // Compares resource ids, because Robolectric records which drawable resource created the
        // image.
        return shadowOf(((ImageView) gate(activity).getChildAt(0)).getDrawable())
                .getCreatedFromResId();
    }

    private static void retry(LauncherActivity activity) {
        gate(activity).getChildAt(1).performClick();
        // The click may post work, and idle lets that work finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
