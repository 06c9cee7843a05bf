/*
 * Wraps one of three static PaymentActivity steps as a Runnable, chosen by the index fixed at
 * construction.
 */
package ir.syrorix.studio;

/** Runs one of the {@link PaymentActivity} steps, chosen by index. */
public final class PaymentStepTask implements Runnable {

    public final int index;

    public final PaymentActivity activity;

    public PaymentStepTask(PaymentActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override public final void run() {
        // 0 runs runReturnToWebApp and 1 runs runShowWorking; any other value, negatives included,
        // falls through to runTimeout.
        switch (index) {
            case 0 -> PaymentActivity.runReturnToWebApp(activity);
            case 1 -> PaymentActivity.runShowWorking(activity);
            default -> PaymentActivity.runTimeout(activity);
        }
    }
}
