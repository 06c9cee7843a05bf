/*
 * Wraps the store's in-app billing service (API 3, product type inapp) in blocking calls. connect
 * checks that the store package exists, binds with BIND_AUTO_CREATE and waits up to five seconds
 * on a latch released by onServiceConnected. getBuyIntent, getPurchases and consume each read the
 * current binder and return null, an empty list or false when it is absent or the call throws. The
 * caller owns the client and must close it to unbind.
 */
package ir.syrorix.studio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Client for Myket's in-app billing service ({@code ir.mservices.market}).
 */
final class StoreBilling implements AutoCloseable {

    private static final String TAG = "StoreBilling";
    private static final long BIND_TIMEOUT_MS = 5_000L;
    private static final String TYPE_INAPP = "inapp";
    private static final int API = 3;

    private final Context context;
    /**
     * Written by the connection callbacks and read by the query methods, possibly on different
     * threads; reset to null on disconnect so later calls return their failure value.
     */
    private final AtomicReference<IInAppBillingService> service = new AtomicReference<>();
    /**
     * Counted down only once, so await gates only the first connection; a reconnect after a
     * disconnect does not reset it.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    /**
     * True only when bindService returned true, so close unbinds just once and never for a
     * connection that was not bound.
     */
    private boolean bound;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service.set(IInAppBillingService.Stub.asInterface(binder));
            connected.countDown();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            service.set(null);
        }
    };

    private StoreBilling(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Binds to Myket's in-app billing service and waits for the connection; returns null if the
     * store is not installed, the bind fails or it times out.
     */
    public static StoreBilling connect(Context ctx) {
        if (!storeInstalled(ctx)) {
            Log.w(TAG, StoreConfig.PACKAGE + " not installed");
            return null;
        }
        StoreBilling client = new StoreBilling(ctx);
        Intent bind = new Intent(StoreConfig.BIND_ACTION);
        bind.setPackage(StoreConfig.PACKAGE);
        try {
            // A SecurityException from bindService is logged and leaves bound false, which makes
            // connect return null.
            client.bound = client.context.bindService(bind, client.connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "bindService threw", e);
        }
        if (!client.bound) return null;
        try {
            // Android delivers onServiceConnected on the main thread, so calling connect there
            // stalls for the full timeout.
            if (!client.connected.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "bind timed out");
                client.close();
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            client.close();
            return null;
        }
        return client;
    }

    /** True when the Myket store package is installed. */
    public static boolean storeInstalled(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(StoreConfig.PACKAGE, 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override public void close() {
        if (bound) {
            // The IllegalArgumentException from unbinding a connection the system no longer knows
            // is ignored, so close can be called again.
            try { context.unbindService(connection); } catch (IllegalArgumentException ignored) {}
            bound = false;
        }
    }

    /** Returns the store's buy-intent bundle for the product, or null on failure. */
    public Bundle getBuyIntent(String productId, String developerPayload) {
        // Reads the binder into a local once, so a disconnect after the null check cannot change
        // it mid-call.
        IInAppBillingService s = service.get();
        if (s == null) return null;
        try {
            return s.getBuyIntent(API, context.getPackageName(), productId, TYPE_INAPP, developerPayload);
        } catch (Throwable t) {
            Log.w(TAG, "getBuyIntent threw sku=" + productId, t);
            return null;
        }
    }

    /** Lists owned in-app purchases as {purchase data, signature} pairs. */
    public List<String[]> getPurchases() {
        List<String[]> out = new ArrayList<>();
        IInAppBillingService s = service.get();
        if (s == null) return out;
        Bundle owned;
        try {
            // Passes null as the continuation token and never follows one, so only the first page
            // the store returns is listed.
            owned = s.getPurchases(API, context.getPackageName(), TYPE_INAPP, null);
        } catch (Throwable t) {
            Log.w(TAG, "getPurchases threw", t);
            return out;
        }
        // A missing RESPONSE_CODE defaults to -1, so only an explicit 0 is treated as success.
        if (owned == null || owned.getInt("RESPONSE_CODE", -1) != 0) return out;
        ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> sigs = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (items == null) return out;
        for (int i = 0; i < items.size(); i++) {
            // Signatures pair with items by index; 3 items and 2 signatures give the third pair an
            // empty-string signature.
            String sig = (sigs != null && i < sigs.size()) ? sigs.get(i) : "";
            out.add(new String[]{items.get(i), sig});
        }
        return out;
    }

    /** Consumes a purchase token so the product can be bought again. Returns true on success. */
    public boolean consume(String purchaseToken) {
        IInAppBillingService s = service.get();
        if (s == null) return false;
        try {
            int rc = s.consumePurchase(API, context.getPackageName(), purchaseToken);
            Log.i(TAG, "consume rc=" + rc);
            return rc == 0;
        } catch (Throwable t) {
            Log.w(TAG, "consume threw", t);
            return false;
        }
    }
}
