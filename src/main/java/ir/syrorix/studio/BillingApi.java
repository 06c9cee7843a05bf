/*
 * Posts a purchase's data, signature and intent id as UTF-8 JSON to the web app and reduces the
 * answer to a Result. Only an HTTP 200 whose JSON body has granted set to true yields granted. Any
 * other status returns not granted with that status, and its body is never read.
 */
package ir.syrorix.studio;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The web app's purchase verification endpoint. */
public final class BillingApi {

    /** The web app's base address; a run or a test points it at its own server. */
    public static volatile String baseUrl = "https://www.webapp.example";

    /**
     * Used for both the connect and the read timeout; exceeding either throws an IOException out
     * of verify.
     */
    private static final int TIMEOUT_MS = 15_000;

    private BillingApi() {}

    /** The server's verdict: granted only when it grants, with the HTTP status it answered. */
    static final class Result {
        final boolean granted;
        final int httpStatus;

        Result(boolean granted, int httpStatus) {
            this.granted = granted;
            this.httpStatus = httpStatus;
        }
    }

    /** Sends the purchase to the server for verification; throws when it can't be reached. */
    static Result verify(String purchaseData, String signature, String intentId)
            throws IOException, JSONException {
        byte[] body = new JSONObject()
                .put("purchaseData", purchaseData)
                .put("signature", signature)
                .put("intent", intentId)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
        // The path is appended to baseUrl as is, so baseUrl must not end with a slash.
        HttpURLConnection c = (HttpURLConnection)
                new URL(baseUrl + "/api/payments/myket/verify").openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) return new Result(false, status);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) answer.write(buf, 0, n);
            }
            // optBoolean gives false when granted is missing or can't be read as a boolean; a body
            // that isn't JSON throws a JSONException instead.
            return new Result(
                    new JSONObject(answer.toString("UTF-8")).optBoolean("granted"), status);
        } finally {
            c.disconnect();
        }
    }
}
