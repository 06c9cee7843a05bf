package ir.syrorix.studio;

import android.app.ActivityOptions;

/**
 * Opts the given options into {@code PendingIntent} background activity starts.
 */
public abstract class BackgroundActivityOptions {

    /**
     * Changes and returns the same options; this setter exists only from API 33.
     */
    public static ActivityOptions allowBackgroundActivityStart(ActivityOptions options) {
        return options.setPendingIntentBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }
}
