/*
 * A thin logging wrapper: info lines and plain warnings go only to logcat. A warning with a
 * throwable is also captured by Sentry inside a scope of its own, so the tags set in
 * reportWithScope apply to that one event.
 */
package ir.syrorix.studio;

import io.sentry.IScope;
import io.sentry.IScopes;
import io.sentry.ScopesAdapter;

/**
 * The app's log: lines go to android.util.Log, and a warning with a throwable is also reported to
 * Sentry with the log tag in its scope.
 */
final class Log {

    private Log() {}

    static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    static void w(String tag, String message, Throwable throwable) {
        android.util.Log.w(tag, message, throwable);
        IScopes sentry = ScopesAdapter.getInstance();
        sentry.withScope(new ErrorLogReporter(sentry, tag, message, throwable));
    }

    /** Called by ErrorLogReporter inside the scope that the report is captured in. */
    static void reportWithScope(IScopes logger, String tag, Throwable throwable, String message,
            IScope scope) {
        scope.setTag("tag", tag);
        scope.setTag("message", message);
        // Only the throwable is captured; the message reaches Sentry as a tag.
        logger.captureException(throwable);
    }
}
