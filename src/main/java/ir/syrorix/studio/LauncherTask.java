/*
 * Wraps a LauncherActivity step as a Runnable, so it can be posted or scheduled, with the step
 * fixed by the index given at construction.
 */
package ir.syrorix.studio;

/** Runs one of the {@link LauncherActivity} steps, chosen by index. */
public final class LauncherTask implements Runnable {

    public final int index;

    public final LauncherActivity activity;

    public LauncherTask(LauncherActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override public final void run() {
        // Index 0 calls onAdIdUnavailable; every other value, negatives included, falls through to
        // runConnectivityCheck.
        switch (index) {
            case 0 -> LauncherActivity.onAdIdUnavailable(activity);
            default -> LauncherActivity.runConnectivityCheck(activity);
        }
    }
}
