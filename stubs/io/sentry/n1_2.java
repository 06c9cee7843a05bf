package io.sentry;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Sentry's client, kept under its minified name. It sends nothing: it keeps each
 * captured exception (n) and message (t) with the tags of the scope it was captured in, and logs a
 * line for each.
 */
public final class n1_2 {

    /** Each captured event as "exception: text {tags}" or "message: text {tags}". */
    public final List<String> events = new ArrayList<>();

    private O_2 scope = new O_2();

    public synchronized void n(Throwable throwable) {
        capture("exception: " + throwable);
    }

    public synchronized void t(String message) {
        capture("message: " + message);
    }

    /** Runs the callback with a new scope, in which the events it captures are tagged. */
    public synchronized void withScope(P0_2 callback) {
        O_2 outer = scope;
        scope = new O_2();
        try {
            callback.e(scope);
        } finally {
            scope = outer;
        }
    }

    private void capture(String event) {
        String line = event + " " + scope.tags;
        events.add(line);
        Log.i("Sentry", "captured " + line);
    }
}
