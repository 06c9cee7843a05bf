/*
 * Decides where the app goes at start. onCreate defers to a LauncherTask on the main handler, and
 * the static entry points below lead to checkConnectivity. That check either opens the web app in
 * a viewer and finishes, or shows a gate screen. The gate's retry posts a new LauncherTask, so the
 * whole start runs again rather than just the check.
 */
package ir.syrorix.studio;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The app's start: opens the web app, at the return link that PaymentActivity hands over when there
 * is one; without internet it shows a gate screen with a retry.
 */
public class LauncherActivity extends Activity {

    private static final String TAG = "Launcher";
    /** Set by PaymentActivity.returnToWebApp. */
    static final String EXTRA_RETURN_URL = "ir.syrorix.studio.RETURN_URL";
    /**
     * Kept apart from BillingApi.baseUrl; changing that field does not move this one.
     */
    private static final String WEB_APP_URL = "https://www.webapp.example";

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // This app has no advertising-ID provider (no Google Play services).
        handler.post(new LauncherTask(this, 0));
    }

    static void onAdIdUnavailable(LauncherActivity activity) {
        // This Log is the app's own class, which also writes to android.util.Log.
        Log.i(TAG, "no advertising ID provider");
        runConnectivityCheck(activity);
    }

    static void runConnectivityCheck(LauncherActivity activity) {
        activity.checkConnectivity();
    }

    private void checkConnectivity() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        // No service, or no active network, leaves caps null, which gets the wifi-off gate.
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps == null) {
            showGate(AppResources.drawable.ic_gate_wifi_off);
            return;
        }
        // A network the system has not validated as reaching the internet, such as one behind a
        // sign-in page, gets the cloud-off gate.
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            showGate(AppResources.drawable.ic_gate_cloud_off);
            return;
        }
        String url = getIntent().getStringExtra(EXTRA_RETURN_URL);
        if (url == null) url = WEB_APP_URL;
        Log.i(TAG, "opening " + url);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // Finishing keeps the launcher out of the back stack behind the opened page.
        finish();
    }

    /** Shows the icon with a retry that runs the connectivity check again. */
    private void showGate(int icon) {
        Log.w(TAG, "no internet, showing the gate");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(getColor(AppResources.color.backgroundColor));
        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        box.addView(image);
        Button retry = new Button(this);
        retry.setText("تلاش دوباره");
        retry.setOnClickListener(v -> handler.post(new LauncherTask(this, 1)));
        box.addView(retry);
        // Replaces the whole content each time, so repeated retries do not stack gates.
        setContentView(box);
    }
}
