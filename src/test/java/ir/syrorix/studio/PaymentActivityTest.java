/*
 * Runs PaymentActivity end to end against a BillingServiceStandIn bound as the store and a
 * VerifyServerStandIn that checks purchases against the store's public key. Each link carries a
 * sku, an intent and a payload. Each test drives the store's purchase sheet and waits for the
 * activity to finish. It then checks the outcome the activity logged, which purchases the store
 * still owns, any toast shown, and that the activity returned to LauncherActivity with the web
 * app's pay_intent URL.
 */
package ir.syrorix.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import example.webapp.VerifyServerStandIn;

import io.sentry.Sentry;
import io.sentry.SentryEvent;

import ir.mservices.market.BillingServiceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    /**
     * The intent value i-1 comes back in the pay_intent return URL. A payload is required, as the
     * bad-link test shows.
     */
    private static final String LINK = "studio://pay?sku=coins_100&intent=i-1&payload=p-1";

    private final Application app = RuntimeEnvironment.getApplication();
    private BillingServiceStandIn store;
    private VerifyServerStandIn server;

    @After
    public void stopServer() {
        // Runs after every test, including failed ones, so a started server is always closed.
        if (server != null) server.close();
    }

    private void storeAndServer() throws Exception {
        store = Host.installStore(app);
        server = new VerifyServerStandIn(store.publicKey());
        // BillingApi.baseUrl is a static field, so this points every verify call in the process at
        // this test's server.
        BillingApi.baseUrl = server.baseUrl();
    }

    private PaymentActivity open(String link) {
        return Robolectric.buildActivity(
                PaymentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    private static boolean logged(String text) {
        // Matches by substring against any line logged under the activity's tag, so "outcome=ok
        // sku=coins_100" also matches a longer line.
        return ShadowLog.getLogsForTag("PaymentActivity").stream().anyMatch(l -> l.msg.contains(text));
    }

    private List<String> ownedPurchases() {
        // Asks the store, at API version 3 with no continuation token, for the in-app purchases it
        // owns. An empty list means every purchase has been consumed.
        return store.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    /** Buys the sku in the store directly, leaving the purchase unconsumed. */
    private void ownUnconsumed(String sku) throws Exception {
        // payNextPurchase makes the next sheet pay. The sheet's result is never handed to an
        // activity, so the purchase stays owned and unconsumed.
        store.payNextPurchase();
        store.sheetResult(Host.sheetOf((PendingIntent) store
                .getBuyIntent(3, app.getPackageName(), sku, "inapp", "p-0")
                .getParcelable("BUY_INTENT")));
    }

    private static void assertReturnedToWebApp(Activity activity, String intentId) {
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // The return URL is built from the link's intent parameter and travels in an extra, not as
        // data, for the launcher to open.
        assertEquals("https://www.webapp.example?pay_intent=" + intentId,
                next.getStringExtra("ir.syrorix.studio.RETURN_URL"));
    }

    /** Waits for the toast, then for the delay after it. */
    private static String toastThenLeave() throws InterruptedException {
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Assumes that 600 ms of looper time covers the activity's wait after the toast, so that
        // its finish can be asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndReturnsToTheWebApp() throws Exception {
        storeAndServer();
        store.payNextPurchase();
        PaymentActivity activity = open(LINK);
        // Leaving the result untouched means the sheet's own purchase data reaches the activity.
        Host.answerSheet(activity, store, data -> {});
        Host.runUntil(activity::isFinishing);
        assertTrue(logged("outcome=ok sku=coins_100"));
        // An empty list shows that the activity consumed the verified purchase.
        assertTrue(ownedPurchases().isEmpty());
        assertReturnedToWebApp(activity, "i-1");
    }

    @Test
    public void aLinkWithoutPayloadReturnsAtOnce() {
        // The outcome is BAD_LINK rather than STORE_NOT_INSTALLED even though no store is
        // installed, so the link is checked before the store.
        PaymentActivity activity = open("studio://pay?sku=coins_100&intent=i-2");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("outcome=BAD_LINK"));
        assertReturnedToWebApp(activity, "i-2");
    }

    @Test
    public void withoutTheStoreItSaysSo() throws Exception {
        // No store is installed here, so the activity cannot bind to the store.
        PaymentActivity activity = open(LINK);
        assertEquals("مایکت روی این گوشی نصب نیست.", toastThenLeave());
        assertTrue(logged("outcome=STORE_NOT_INSTALLED"));
        assertReturnedToWebApp(activity, "i-1");
    }

    @Test
    public void anUnconsumedSkuCantBeBoughtAgain() throws Exception {
        storeAndServer();
        // Owning coins_100 unconsumed makes the store refuse a new buy intent for it, and the
        // store's code 7 ends up in the outcome.
        ownUnconsumed("coins_100");
        PaymentActivity activity = open(LINK);
        assertEquals("این بسته الان قابل خرید نیست. کمی بعد دوباره امتحان کن.", toastThenLeave());
        assertTrue(logged("outcome=BUY_INTENT_7"));
        assertReturnedToWebApp(activity, "i-1");
    }

    @Test
    public void aCancelledSheetSweepsUpEarlierPurchases() throws Exception {
        storeAndServer();
        // The owned purchase is for a different sku, so the buy intent is granted. With no
        // payNextPurchase, the sheet answers with result code 0 and response 1.
        ownUnconsumed("coins_500");
        PaymentActivity activity = open(LINK);
        Host.answerSheet(activity, store, data -> {});
        Host.runUntil(activity::isFinishing);
        assertTrue(logged("outcome=RC_0_RESP_1"));
        // The earlier coins_500 purchase is gone even though this sheet was cancelled, so
        // purchases the store already owns are still processed after a cancel.
        assertTrue(ownedPurchases().isEmpty());
        assertReturnedToWebApp(activity, "i-1");
    }

    @Test
    public void aForgedPurchaseIsRefusedAndLeftUnconsumed() throws Exception {
        storeAndServer();
        store.payNextPurchase();
        PaymentActivity activity = open(LINK);
        // Rewriting the sku after the store produced the purchase data makes the server, which
        // holds the store's public key, reject it with 403.
        Host.answerSheet(activity, store, data -> data.putExtra("INAPP_PURCHASE_DATA",
                data.getStringExtra("INAPP_PURCHASE_DATA").replace("coins_100", "coins_900")));
        // The user still gets the toast shown here, while the purchase stays unconsumed, as the
        // count of 1 below confirms.
        assertEquals("پرداختت ثبت شد. سکه‌ها تا چند لحظه دیگه اضافه می‌شن.", toastThenLeave());
        assertTrue(logged("outcome=VERIFY_403"));
        assertEquals(1, ownedPurchases().size());
        assertReturnedToWebApp(activity, "i-1");
    }

    @Test
    public void anUnreachableServerIsReportedToSentry() throws Exception {
        // Sentry keeps its events here instead of sending them.
        List<SentryEvent> events = new CopyOnWriteArrayList<>();
        // The DSN only has to parse. Because beforeSend returns null after recording each event,
        // no event is sent anywhere.
        Sentry.init(options -> {
            options.setDsn("http://key@localhost/1");
            options.setBeforeSend((event, hint) -> {
                events.add(event);
                return null;
            });
        });
        storeAndServer();
        // Closing the server before the purchase makes the verify call fail to connect.
        server.close();
        store.payNextPurchase();
        PaymentActivity activity = open(LINK);
        Host.answerSheet(activity, store, data -> {});
        Host.runUntil(activity::isFinishing);
        // Closing Sentry flushes pending events before the assertions count them.
        Sentry.close();
        assertTrue(logged("outcome=EX_VERIFY_ConnectException"));
        // Expects two events: a message naming the failing step VERIFY, then the ConnectException
        // carrying the tags shown.
        assertEquals(2, events.size());
        assertEquals("VERIFY", events.get(0).getMessage().getFormatted());
        assertTrue(events.get(1).getThrowable() instanceof java.net.ConnectException);
        assertEquals(Map.of("message", "payment failed at VERIFY", "tag", "PaymentActivity"),
                events.get(1).getTags());
        assertReturnedToWebApp(activity, "i-1");
    }

    @Test
    public void aStoreThatNeverAnswersTimesOut() throws Exception {
        storeAndServer();
        PaymentActivity activity;
        // Holding the store's lock keeps its billing call from answering.
        synchronized (store) {
            activity = open(LINK);
            // Waits until the store is bound, so the billing call is made while the lock is still
            // held.
            Host.runUntil(() -> !shadowOf(app).getBoundServiceConnections().isEmpty());
            // Twenty seconds of looper time pass inside the lock, so the activity's timeout fires
            // while the store is still blocked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        }
        assertTrue(logged("outcome=TIMEOUT"));
        assertReturnedToWebApp(activity, "i-1");
        // Even after a timeout, the activity unbinds from the store.
        Host.runUntil(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void aSilentBlockOnMiuiAsksForTheStorePermission() throws Exception {
        // Setting a MIUI version property makes the activity treat the device as MIUI.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V140");
        storeAndServer();
        PaymentActivity activity = open(LINK);
        // MIUI answers the purchase sheet's request (code 1001) at once, with nothing.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertTrue(logged("outcome=blocked"));
        // Confirming the dialog starts StorePermissionActivity and finishes the payment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(StorePermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Host.runUntil(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
    }
}
