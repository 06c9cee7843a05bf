/*
 * A buy runs in two steps: getBuyIntent puts the package, sku and payload on the sheet's pending
 * intent, and sheetResult reads them back from that intent. One paid sheet uses up payNext. A sku
 * already in owned for that package is refused with ITEM_ALREADY_OWNED until it is consumed, and
 * every method locks on this instance.
 */
package ir.mservices.market;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Myket's in-app billing service and its purchase sheet (the store is not rebuilt).
 * It answers unpaid: the sheet comes back cancelled, with no purchase, unless payNextPurchase (a
 * test's or the runner's own call) pays the next one. A paid purchase is signed with this
 * stand-in's own key and listed by getPurchases until consumePurchase removes it.
 */
public final class BillingServiceStandIn extends IInAppBillingService.Stub {

    public static final String PACKAGE = "ir.mservices.market";
    private static final String SHEET_ACTION = PACKAGE + ".PURCHASE_SHEET";
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keys;
    /** Unconsumed purchases by token: {package, sku, purchase data, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean payNext;

    public BillingServiceStandIn(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A fresh RSA pair is made for each instance, unlike the store's fixed key, so verifiers
        // must take publicKey from this same instance.
        keys = generator.generateKeyPair();
    }

    /** The key that the store's signatures verify against. */
    public PublicKey publicKey() {
        return keys.getPublic();
    }

    public synchronized void payNextPurchase() {
        payNext = true;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        Bundle out = new Bundle();
        int code = !supported(apiVersion, type) ? BILLING_UNAVAILABLE
                : find(packageName, sku) != null ? ITEM_ALREADY_OWNED : OK;
        out.putInt("RESPONSE_CODE", code);
        if (code == OK) {
            Intent sheet = new Intent(SHEET_ACTION).setPackage(PACKAGE)
                    .putExtra("packageName", packageName)
                    .putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            out.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, sheet,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return out;
    }

    /** What the purchase sheet opened by a buy intent returns to the app. */
    public synchronized Instrumentation.ActivityResult sheetResult(Intent sheet)
            throws GeneralSecurityException, JSONException {
        Intent data = new Intent();
        if (!payNext) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
                    data.putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        payNext = false;
        String token = UUID.randomUUID().toString();
        String purchase = new JSONObject()
                .put("packageName", sheet.getStringExtra("packageName"))
                .put("productId", sheet.getStringExtra("sku"))
                .put("developerPayload", sheet.getStringExtra("developerPayload"))
                .put("purchaseToken", token)
                .put("purchaseTime", System.currentTimeMillis())
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(purchase.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        owned.put(token, new String[] {
                sheet.getStringExtra("packageName"), sheet.getStringExtra("sku"), purchase, signature});
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    /**
     * continuationToken is ignored and every purchase comes back in one bundle with no
     * INAPP_CONTINUATION_TOKEN, unlike the v3 billing service, which may page its results.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle out = new Bundle();
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] p : owned.values()) {
            if (!p[0].equals(packageName)) continue;
            items.add(p[1]);
            data.add(p[2]);
            signatures.add(p[3]);
        }
        out.putInt("RESPONSE_CODE", supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE);
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return out;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName,
            String purchaseToken) {
        String[] p = owned.get(purchaseToken);
        if (p == null || !p[0].equals(packageName)) return ITEM_NOT_OWNED;
        owned.remove(purchaseToken);
        return OK;
    }

    private static boolean supported(int apiVersion, String type) {
        return apiVersion == 3 && "inapp".equals(type);
    }

    private String[] find(String packageName, String sku) {
        for (String[] p : owned.values()) {
            if (p[0].equals(packageName) && p[1].equals(sku)) return p;
        }
        return null;
    }
}
