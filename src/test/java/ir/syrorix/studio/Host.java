/*
 * Sets up the Robolectric environment that the app's tests run in. It registers the store package
 * and binds its billing intent to a BillingServiceStandIn, and it sets the active network's
 * capabilities. It also drives the main looper until a condition holds and feeds the purchase
 * sheet's result back into PaymentActivity. Tests call installStore before opening an activity,
 * then runUntil or answerSheet while the app works on other threads.
 */
package ir.syrorix.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import ir.mservices.market.BillingServiceStandIn;

import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Does the host's part that Android does on a phone: the store's install and bind, the looper. */
final class Host {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private Host() {}

    /** Installs the store stand-in as the package ir.mservices.market with its billing service. */
    static BillingServiceStandIn installStore(Application app) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = StoreConfig.PACKAGE;
        info.versionName = "7.0.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = StoreConfig.PACKAGE;
        // Registering the package lets package-manager lookups find the store as installed.
        shadowOf(app.getPackageManager()).installPackage(info);
        BillingServiceStandIn store = new BillingServiceStandIn(app);
        // Robolectric hands this store object to any bindService call whose intent matches this
        // action and package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StoreConfig.BIND_ACTION).setPackage(StoreConfig.PACKAGE),
                new ComponentName(StoreConfig.PACKAGE, "BillingService"), store);
        return store;
    }

    /** Gives the active network internet, validated or not. */
    static void network(Context app, boolean validated) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // INTERNET is always added and VALIDATED only on request, so a test can set up a
        // connection that is active but unverified. The capabilities attach to whichever network
        // is currently active.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is ten seconds, expressed in nanoseconds of wall-clock time. The condition
        // usually depends on other threads, so each pass both runs the looper and sleeps.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            // idle runs the tasks that are due now without advancing the looper clock, so delayed
            // posts need idleFor instead.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Waits for the purchase sheet, then hands its answer back to the activity; onTheWay may change
     * the answer's data.
     */
    static void answerSheet(PaymentActivity activity, BillingServiceStandIn store,
            Consumer<Intent> onTheWay) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // The activity starts the sheet through startIntentSenderForResult, which Robolectric
        // records instead of showing, so this waits until that record exists.
        runUntil(() -> shadow.getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        // The PendingIntent's saved intent identifies which sheet was asked for, and the store
        // computes the result that sheet would return.
        Instrumentation.ActivityResult result = store.sheetResult(
                sheetOf(((RoboIntentSender) request.intentSender).getPendingIntent()));
        // onTheWay receives the same Intent object that is delivered afterwards, so any change a
        // test makes to the purchase data reaches the activity.
        onTheWay.accept(result.getResultData());
        // Delivers the result with the recorded request code, as Android does when the sheet
        // closes.
        activity.onActivityResult(request.requestCode, result.getResultCode(),
                result.getResultData());
    }

    /**
     * Recovers the intent wrapped in a PendingIntent, which Robolectric keeps on the
     * PendingIntent's shadow.
     */
    static Intent sheetOf(PendingIntent buyIntent) {
        return shadowOf(buyIntent).getSavedIntent();
    }
}
