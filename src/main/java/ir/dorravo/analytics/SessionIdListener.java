/*
 * Callback that Metrix.getSessionId calls once with the current session id.
 */
package ir.dorravo.analytics;

/** Receives the current session's ID. */
public interface SessionIdListener {

    void onSessionIdChanged(String sessionId);
}
