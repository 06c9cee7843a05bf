package ir.syrorix.studio;

import io.sentry.O_2;
import io.sentry.P0_2;
import io.sentry.n1_2;

/**
 * Holds a log call's arguments until a scope arrives through e.
 */
public final class ErrorLogReporter implements P0_2 {

    public final n1_2 logger;

    public final String tag;

    public final Throwable throwable;

    public final String message;

    public ErrorLogReporter(n1_2 logger, String tag, String message, Throwable throwable) {
        this.logger = logger;
        this.tag = tag;
        this.throwable = throwable;
        this.message = message;
    }

    @Override public final void e(O_2 scope) {
        // The throwable goes before the message here, unlike the constructor's order.
        Log.reportWithScope(logger, tag, throwable, message, scope);
    }
}
