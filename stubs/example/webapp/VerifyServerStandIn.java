/*
 * Reads a JSON body holding purchaseData and signature, checks the SHA1withRSA signature against
 * storeKey, and records purchaseToken in grantedTokens; it answers 200, 403 when unsigned, 409 for
 * a repeated token, 405 for a non-POST request, and 400 when parsing or crypto fails, with granted
 * true only for 200.
 */
package example.webapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the web app's purchase verification server: the JDK's HttpServer on 127.0.0.1. It
 * grants a purchase whose signature verifies against the store's key, once per purchase token, and
 * refuses anything else with an HTTP error status.
 */
public final class VerifyServerStandIn implements AutoCloseable {

    private final HttpServer server;
    private final PublicKey storeKey;
    private final Set<String> grantedTokens = ConcurrentHashMap.newKeySet();

    public VerifyServerStandIn(PublicKey storeKey) throws IOException {
        this.storeKey = storeKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/payments/myket/verify", this::handle);
        server.start();
    }

    /** The address to point BillingApi.baseUrl at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            JSONObject request = new JSONObject(new String(
                    exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String purchase = request.getString("purchaseData");
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(storeKey);
            verifier.update(purchase.getBytes(StandardCharsets.UTF_8));
            boolean signed = verifier.verify(
                    Base64.getDecoder().decode(request.getString("signature")));
            String token = new JSONObject(purchase).getString("purchaseToken");
            status = !"POST".equals(exchange.getRequestMethod()) ? 405
                    : !signed ? 403
                    : grantedTokens.add(token) ? 200 : 409;
        } catch (Exception e) {
            status = 400;
        }
        byte[] body = ("{\"granted\":" + (status == 200) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
