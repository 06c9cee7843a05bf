/*
 * Two threads carry the work. onCreate parses the link and starts launchSheet on a worker, which
 * binds to the store and hands the pending intent to send on the UI thread. The store's answer
 * comes back in onActivityResult, which either verifies the purchase on another worker or, when no
 * data came back, picks between the blocked dialog and a recovery sweep. Most paths end in
 * finishWith, which logs an outcome code and returns to the web app; the blocked dialog instead
 * calls finish directly. A main-thread watchdog ends the wait after 20 seconds, and sku, intentId
 * and startedAt are set in onCreate and read by every later step.
 */
package ir.syrorix.studio;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.sentry.ScopesAdapter;

import org.json.JSONObject;

/**
 * Runs a Myket in-app purchase for the sku named in the opening link, verifies
 * it off the UI thread and returns to the web app.
 *
 * The link carries the {@code sku}, {@code intent} and {@code payload} query
 * parameters. Any failure leads to a toast or a return to the web app.
 */
public class PaymentActivity extends AppCompatActivity {

    private static final String TAG = "PaymentActivity";
    /**
     * Request code matched in onActivityResult so that only the purchase sheet's result is handled
     * here.
     */
    private static final int RC_PURCHASE = 1001;
    /** On MIUI, an empty result sooner than this is treated as a silent block. */
    private static final long BLOCKED_THRESHOLD_MS = 1500;
    /** Give up waiting for the purchase sheet after this long. */
    private static final long WATCHDOG_MS = 20_000;
    /** Delay before leaving once a toast has been shown. */
    private static final long TOAST_SETTLE_MS = 600;

    /**
     * Bound to the main looper, so the watchdog and the delayed return run on the UI thread even
     * when posted from worker threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Removed by send once the sheet opens, by onActivityResult and by finishWith, so it fires
     * only when the sheet never appears.
     */
    private final Runnable watchdog = () -> finishWith("TIMEOUT", null);

    private long startedAt;
    /**
     * Empty defaults keep the outcome log and the return link free of null before onCreate parses
     * the link.
     */
    private String sku = "";
    private String intentId = "";

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        startedAt = System.currentTimeMillis();
        try {
            // A missing intent or data Uri makes param return empty strings, which ends in
            // BAD_LINK below.
            Uri data = getIntent() != null ? getIntent().getData() : null;
            sku = param(data, "sku");
            intentId = param(data, "intent");
            String payload = param(data, "payload");
            if (sku.isEmpty() || payload.isEmpty()) {
                finishWith("BAD_LINK", null); // sku or payload missing
                return;
            }
            // Armed before the worker starts, so a hang while binding to the store also ends in
            // TIMEOUT.
            handler.postDelayed(watchdog, WATCHDOG_MS);
            // Binding to the store runs off the UI thread.
            new Thread(() -> launchSheet(payload), "StorePurchase").start();
        } catch (Throwable t) {
            fail("CREATE", t);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request != RC_PURCHASE) {
            super.onActivityResult(request, result, data);
            return;
        }
        // A result arrived, so the timeout no longer applies.
        handler.removeCallbacks(watchdog);
        try {
            // Missing data or extras default to -1 and null, which routes to onNoPurchase.
            int responseCode = data != null ? data.getIntExtra("RESPONSE_CODE", -1) : -1;
            String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
            String signature = data != null ? data.getStringExtra("INAPP_DATA_SIGNATURE") : null;
            if (purchaseData == null) {
                onNoPurchase(result, responseCode);
                return;
            }
            // A missing signature is passed on as an empty string rather than null.
            verifyInBackground(purchaseData, signature == null ? "" : signature);
        } catch (Throwable t) {
            fail("RESULT", t);
        }
    }

    /* ---------------- purchase -------------------------------------------- */

    /** Asks for the native pending intent and sends it; never blocks the caller. */
    private void launchSheet(String payload) {
        // connect may return null; try-with-resources skips close for a null resource, so the null
        // check below is reached safely.
        try (StoreBilling billing = StoreBilling.connect(this)) {
            if (billing == null) {
                // Tells a missing store, which gets a toast, apart from a bind failure, which
                // leaves silently.
                boolean installed = StoreBilling.storeInstalled(this);
                finishWith(
                        installed ? "BIND_FAILED" : "STORE_NOT_INSTALLED",
                        installed ? null : "مایکت روی این گوشی نصب نیست.");
                return;
            }
            Bundle buy = billing.getBuyIntent(sku, payload);
            int code = buy != null ? buy.getInt("RESPONSE_CODE", -1) : -1;
            PendingIntent intent =
                    buy != null ? buy.getParcelable("BUY_INTENT") : null;
            // A null bundle yields code -1, so the outcome is BUY_INTENT_-1; a nonzero store code
            // such as 7 gives BUY_INTENT_7.
            if (code != 0 || intent == null) {
                finishWith("BUY_INTENT_" + code,
                        "این بسته الان قابل خرید نیست. کمی بعد دوباره امتحان کن.");
                return;
            }
            runOnUiThread(() -> send(intent));
        } catch (Throwable t) {
            fail("LAUNCH", t);
        }
    }

    /** Opens the purchase sheet; on API 34+ with background-start options. */
    private void send(PendingIntent intent) {
        try {
            Bundle options = null;
            // Below API 34, options stays null and the sheet starts with default options.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                options = BackgroundActivityOptions
                        .allowBackgroundActivityStart(ActivityOptions.makeBasic())
                        .toBundle();
            }
            startIntentSenderForResult(
                    intent.getIntentSender(), RC_PURCHASE, new Intent(), 0, 0, 0, options);
            // Reached only when startIntentSenderForResult did not throw, so the watchdog keeps
            // running if sending failed.
            handler.removeCallbacks(watchdog); // real hand-off
        } catch (IntentSender.SendIntentException e) {
            finishWith("SEND_FAILED", null); // sheet did not open
        } catch (Throwable t) {
            fail("SEND", t);
        }
    }

    /** No purchase data came back: decide between silent-block and cancel. */
    private void onNoPurchase(int result, int responseCode) {
        // RESULT_OK or any positive store code means the store really answered. For example,
        // RESULT_CANCELED with code -1 after 800 ms on a device reporting a MIUI version shows the
        // dialog; the same result after 2000 ms goes to recovery instead.
        boolean real = result == RESULT_OK || responseCode > 0;
        if (!real && elapsedMs() < BLOCKED_THRESHOLD_MS
                && !DeviceInfo.miuiVersion().isEmpty()) {
            Log.i(TAG, "outcome=blocked elapsed=" + elapsedMs() + "ms");
            showBlockedDialog();
            return;
        }
        // For example, RESULT_CANCELED with no code gives the outcome RC_0_RESP_-1.
        recoverThenFinish("RC_" + result + "_RESP_" + responseCode);
    }

    /* ---------------- verification ---------------------------------------- */

    /** Verifies the purchase off the UI thread, consumes it when granted, then returns. */
    private void verifyInBackground(String purchaseData, String signature) {
        showWorking();
        new Thread(() -> {
            try {
                // Runs on the worker thread; r.httpStatus goes into the outcome code when the
                // purchase is not granted.
                BillingApi.Result r = BillingApi.verify(purchaseData, signature, intentId);
                if (r.granted) {
                    // Consume completes, or logs its failure, before the return starts, because
                    // both run in order on this thread.
                    consume(purchaseData);
                    finishWith(null, null);
                } else {
                    finishWith("VERIFY_" + r.httpStatus,
                            "پرداختت ثبت شد. سکه‌ها تا چند لحظه دیگه اضافه می‌شن.");
                }
            } catch (Throwable t) {
                fail("VERIFY", t);
            }
        }, "StoreVerify").start();
    }

    /** Consumes a granted purchase. */
    private void consume(String purchaseData) {
        // Opens its own store connection, separate from the one launchSheet used.
        try (StoreBilling billing = StoreBilling.connect(this)) {
            String token = tokenOf(purchaseData);
            if (billing != null && !token.isEmpty()) billing.consume(token);
        } catch (Throwable t) {
            Log.w(TAG, "consume failed", t);
        }
    }

    /** After a no-purchase outcome: re-query and consume anything the server grants. */
    private void recoverThenFinish(String outcome) {
        showWorking();
        new Thread(() -> {
            try (StoreBilling billing = StoreBilling.connect(this)) {
                if (billing != null) {
                    // Each entry supplies purchase data at index 0 and its signature at index 1,
                    // passed to verify in that order.
                    for (String[] p : billing.getPurchases()) {
                        if (BillingApi.verify(p[0], p[1], intentId).granted) {
                            String token = tokenOf(p[0]);
                            if (!token.isEmpty()) billing.consume(token);
                        }
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "recovery sweep failed", t);
            }
            // Placed after the try, so the activity leaves even when the sweep throws.
            finishWith(outcome, null);
        }, "StoreRecover").start();
    }

    private static String tokenOf(String purchaseJson) {
        try {
            // A missing purchaseToken gives an empty string; a parse failure is reported and also
            // gives an empty string, and callers skip consume in both cases.
            return new JSONObject(purchaseJson).optString("purchaseToken", "");
        } catch (Throwable t) {
            try {
                ScopesAdapter.getInstance().captureException(t);
            } catch (Throwable ignored) {
            }
            return "";
        }
    }

    /* ---------------- navigation out -------------------------------------- */

    /** Log, optionally toast, then return to the web app. */
    private void finishWith(String outcome, String message) {
        // Stops the watchdog from firing a second outcome after this one.
        handler.removeCallbacks(watchdog);
        // A successful purchase passes a null outcome and is logged as outcome=ok.
        Log.i(TAG, "outcome=" + (outcome == null ? "ok" : outcome)
                + " sku=" + sku
                + " elapsed=" + elapsedMs() + "ms"
                + " mfr=" + DeviceInfo.manufacturer()
                + " sdk=" + DeviceInfo.sdkInt()
                + " miui=" + DeviceInfo.miuiVersion()
                + " storeV=" + DeviceInfo.storeVersion(this));
        // Callers include worker threads, so the toast and navigation are posted to the UI thread.
        runOnUiThread(() -> {
            if (message == null) {
                returnToWebApp();
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                // The delay lets the toast appear before the activity leaves.
                handler.postDelayed(this::returnToWebApp, TOAST_SETTLE_MS);
            }
        });
    }

    /** Returns to the web app in a fresh LauncherActivity task. */
    private void returnToWebApp() {
        // intentId is added as pay_intent even when it is empty.
        Uri back =
                Uri.parse("https://www.webapp.example")
                        .buildUpon()
                        .appendQueryParameter("pay_intent", intentId)
                        .build();
        Log.i(TAG, "returning to web app at " + back);
        // NEW_TASK with CLEAR_TASK makes LauncherActivity the root of a fresh task and clears the
        // existing task.
        startActivity(
                new Intent(this, LauncherActivity.class)
                        .putExtra(LauncherActivity.EXTRA_RETURN_URL, back.toString())
                        .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void fail(String stage, Throwable t) {
        try {
            // Wrapped so that a reporting failure cannot stop the activity from finishing.
            ScopesAdapter.getInstance().captureMessage(stage);
        } catch (Throwable ignored) {
        }
        Log.w(TAG, "payment failed at " + stage, t);
        // For example, a NullPointerException during launch gives EX_LAUNCH_NullPointerException.
        finishWith("EX_" + stage + "_" + t.getClass().getSimpleName(), null);
    }

    /**
     * Explains the store permission needed after a silent block; the positive
     * button opens StorePermissionActivity.
     */
    private void showBlockedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Fills the builder's parameter block directly instead of calling its setters.
        AlertController.AlertParams params = builder.P;
        params.mTitle = "باید بریم تو مایکت";
        params.mMessage = "توی صفحه‌ی تنظیمات، دسترسی زیر رو به مایکت بده.\n\n"
                + "نمایش پنجره‌های بازشو در حین اجرا در پس‌زمینه\n"
                + "Display pop-up windows while running in the background";
        params.mPositiveButtonText = "باز کردن تنظیمات مایکت";
        params.mPositiveButtonListener = (dialog, which) -> {
            startActivity(new Intent(this, StorePermissionActivity.class));
            finish();
        };
        params.mNegativeButtonText = "بعداً";
        params.mNegativeButtonListener = (dialog, which) -> finish();
        // All three exits call finish without finishWith, so this path neither logs an outcome nor
        // returns to the web app.
        params.mOnCancelListener = dialog -> finish(); // BACK dismisses too
        builder.create().show();
    }

    /** Shows a blocking progress screen while work runs in the background. */
    private void showWorking() {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(() -> {
            android.widget.LinearLayout box =
                    new android.widget.LinearLayout(this);
            box.setOrientation(android.widget.LinearLayout.VERTICAL);
            box.setGravity(android.view.Gravity.CENTER);
            box.setBackgroundColor(0xFF0B0B0B);
            box.setClickable(true); // swallow taps while the verdict is pending
            box.addView(new android.widget.ProgressBar(this));
            android.widget.TextView label = new android.widget.TextView(this);
            label.setText("داریم پرداختت رو بررسی می‌کنیم…");
            label.setTextColor(Color.WHITE);
            label.setTextSize(16);
            label.setGravity(android.view.Gravity.CENTER);
            android.widget.LinearLayout.LayoutParams lp =
                    new android.widget.LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts 16 dp to pixels; at density 2.0 the margin is 32 px.
            lp.topMargin = (int) (16 * getResources().getDisplayMetrics().density);
            box.addView(label, lp);
            // Replaces the whole content view, so the progress screen covers everything shown
            // before.
            setContentView(box);
        });
    }

    private long elapsedMs() {
        // Wall-clock time since onCreate; a change to the system clock shifts this value.
        return System.currentTimeMillis() - startedAt;
    }

    private static String param(Uri uri, String key) {
        if (uri == null) return "";
        String v = uri.getQueryParameter(key);
        // Trimmed, so a value made only of spaces counts as missing.
        return v == null ? "" : v.trim();
    }

    /* ---------------- steps run by the step classes ----------------------- */

    static void runLaunchSheet(PaymentActivity activity, String payload) {
        // Each of these static helpers forwards to the matching private step on the given
        // activity.
        activity.launchSheet(payload);
    }

    static void runFinishWith(PaymentActivity activity, String outcome) {
        activity.finishWith(outcome, null);
    }

    static void runRecoverThenFinish(PaymentActivity activity, String outcome) {
        activity.recoverThenFinish(outcome);
    }

    static void runReturnToWebApp(PaymentActivity activity) {
        activity.returnToWebApp();
    }

    static void runShowWorking(PaymentActivity activity) {
        activity.showWorking();
    }

    static void runTimeout(PaymentActivity activity) {
        // Gives the same outcome as the watchdog.
        activity.finishWith("TIMEOUT", null);
    }

    /**
     * The dialog argument is ignored; only the activity is finished.
     */
    static void dismissBlockedDialogAndFinish(PaymentActivity activity, DialogInterface dialog) {
        activity.finish();
    }

    static void openPermissionSettings(PaymentActivity activity, DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, StorePermissionActivity.class));
        activity.finish();
    }

    static void dismissAndFinish(PaymentActivity activity, DialogInterface dialog, int which) {
        activity.finish();
    }
}
