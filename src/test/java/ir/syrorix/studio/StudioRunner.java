/*
 * Drives the whole app inside Robolectric from a single entry link. It installs the store, starts
 * a verify server, and resolves each intent through the manifest to one of the app's activities.
 * Each resolved activity runs until it finishes, and any of the app's own activities it started
 * are queued next, so a payment link flows on to the launcher. Between activities it prints the
 * app's log lines, and once the queue is empty it prints toasts, dialogs and queued downloads.
 */
package ir.syrorix.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import example.webapp.VerifyServerStandIn;

import ir.mservices.market.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Starts the app with Robolectric as its host, doing what Android does: it opens the activity that
 * the manifest routes the link in -Dlink to (the launcher's with none), follows the app's own
 * activities that it starts, and prints what the app logged and did. Not a test; run with
 * {@code mvn -B -q test -Dtest=StudioRunner -Dlink='<link>'}.
 */
@RunWith(RobolectricTestRunner.class)
public class StudioRunner {

    /**
     * Only these tags are printed, which leaves out the framework's own logging.
     */
    private static final List<String> APP_TAGS = List.of(
            "Launcher", "PaymentActivity", "StoreBilling", "StorePermission", "SaveImage");
    /**
     * Allows 30 seconds of wall-clock time per activity, expressed in nanoseconds.
     */
    private static final long TIME_LIMIT_NS = 30_000_000_000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        BillingServiceStandIn store = Host.installStore(app);
        Host.network(app, true);
        try (VerifyServerStandIn server = new VerifyServerStandIn(store.publicKey())) {
            BillingApi.baseUrl = server.baseUrl();
            // An empty -Dlink starts a normal launch from the home screen.
            String link = System.getProperty("link", "");
            Deque<Intent> starts = new ArrayDeque<>();
            // Adding BROWSABLE means only activities whose filters declare that category can
            // resolve the link, as when a browser opens it.
            starts.add(link.isEmpty()
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                            .addCategory(Intent.CATEGORY_BROWSABLE));
            while (!starts.isEmpty()) {
                // Setting the package limits resolution to the app's own activities.
                Intent intent = starts.poll().setPackage(app.getPackageName());
                List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(intent, 0);
                if (targets.isEmpty()) {
                    System.out.println("no activity of the app opens " + intent);
                    continue;
                }
                // When several activities accept the intent, the first match wins.
                Class<? extends Activity> target = Class.forName(targets.get(0).activityInfo.name)
                        .asSubclass(Activity.class);
                System.out.println("open " + target.getSimpleName() + " " + describe(intent));
                Activity activity = Robolectric.buildActivity(target, intent).setup().get();
                runUntilFinished(activity, store);
                printLogs();
                ShadowActivity shadow = shadowOf(activity);
                // Drains every start the activity made, in order. Only explicit intents to this
                // app's components are queued, while others, such as the web app's view intent,
                // are only printed.
                for (Intent next; (next = shadow.getNextStartedActivity()) != null; ) {
                    System.out.println("started " + describe(next));
                    if (next.getComponent() != null
                            && app.getPackageName().equals(next.getComponent().getPackageName())) {
                        starts.add(next);
                    }
                }
            }
        }
        // Prints only the latest toast, even if several were shown.
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog " + shadowOf((AlertDialog) dialog).getTitle());
        }
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Walks ids from 0 through the request count, skipping any id with no request, so either
        // 0-based or 1-based numbering is covered.
        for (long id = 0; id <= downloads.getRequestCount(); id++) {
            DownloadManager.Request r = downloads.getRequest(id);
            if (r == null) continue;
            System.out.println("download " + shadowOf(r).getUri() + " to "
                    + shadowOf(r).getDestination() + " as " + shadowOf(r).getMimeType());
        }
    }

    /** Runs the main looper, with its clock, until the activity finishes or the time limit. */
    private static void runUntilFinished(Activity activity, BillingServiceStandIn store)
            throws Exception {
        boolean sheetAnswered = false;
        long end = System.nanoTime() + TIME_LIMIT_NS;
        while (!activity.isFinishing() && System.nanoTime() < end) {
            // Advancing the looper clock 10 ms per pass runs delayed posts such as timeouts and
            // waits after toasts, while the sleep gives background threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The sheet is answered only once. The cast means an intent sender from any activity
            // other than PaymentActivity would throw here.
            if (!sheetAnswered && shadowOf(activity).getLastIntentSenderRequest() != null) {
                // The store's purchase sheet answers, as the store would.
                Host.answerSheet((PaymentActivity) activity, store, data -> {});
                sheetAnswered = true;
            }
            Thread.sleep(10);
        }
    }

    private static String describe(Intent intent) {
        // Names an explicit intent by its short class and an implicit one by its action, then
        // appends the data and extras when present.
        return (intent.getComponent() != null
                ? intent.getComponent().getShortClassName() : intent.getAction())
                + (intent.getData() != null ? " " + intent.getDataString() : "")
                + (intent.getExtras() != null ? " " + intent.getExtras() : "");
    }

    private static void printLogs() {
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            if (APP_TAGS.contains(log.tag)) System.out.println("log " + log.tag + ": " + log.msg);
        }
        // Clears the log so the next activity's print shows only its own lines.
        ShadowLog.clear();
    }
}
