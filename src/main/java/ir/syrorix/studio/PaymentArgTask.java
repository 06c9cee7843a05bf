package ir.syrorix.studio;

/** Runs one of the {@link PaymentActivity} steps that take a string argument, chosen by index. */
public final class PaymentArgTask implements Runnable {

    public final int index;

    public final PaymentActivity activity;

    public final String argument;

    /**
     * The index comes last, after the string argument.
     */
    public PaymentArgTask(PaymentActivity activity, String argument, int index) {
        this.index = index;
        this.activity = activity;
        this.argument = argument;
    }

    @Override public final void run() {
        // Index 0 launches the sheet and 1 finishes with the argument; any other index recovers
        // then finishes.
        switch (index) {
            case 0 -> PaymentActivity.runLaunchSheet(activity, argument);
            case 1 -> PaymentActivity.runFinishWith(activity, argument);
            default -> PaymentActivity.runRecoverThenFinish(activity, argument);
        }
    }
}
