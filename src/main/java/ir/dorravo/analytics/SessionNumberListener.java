/*
 * Callback that Metrix.getSessionNumber calls once with the persisted session count.
 */
package ir.dorravo.analytics;

/** Receives the current session's number, counted across the app's starts. */
public interface SessionNumberListener {

    void onSessionNumberChanged(int sessionNumber);
}
