/*
 * Callback that Metrix.setUserIdListener calls once with the stored or newly made user id.
 */
package ir.dorravo.analytics;

/** Receives the user's Metrix ID. */
public interface UserIdListener {

    void onUserIdReceived(String metrixUserId);
}
