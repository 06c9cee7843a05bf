/*
 * Holds a log call's Sentry scopes, tag, message and throwable until a scope is supplied, then
 * hands all of them plus that scope to Log.reportWithScope.
 */
package ir.syrorix.studio;

import io.sentry.IScope;
import io.sentry.IScopes;
import io.sentry.ScopeCallback;

/**
 * Holds a log call's arguments until a scope arrives through run.
 */
public final class ErrorLogReporter implements ScopeCallback {

    public final IScopes logger;

    public final String tag;

    public final Throwable throwable;

    public final String message;

    public ErrorLogReporter(IScopes logger, String tag, String message, Throwable throwable) {
        this.logger = logger;
        this.tag = tag;
        this.throwable = throwable;
        this.message = message;
    }

    @Override public final void run(IScope scope) {
        // The throwable is passed before the message, the reverse of the constructor's parameter
        // order.
        Log.reportWithScope(logger, tag, throwable, message, scope);
    }
}
