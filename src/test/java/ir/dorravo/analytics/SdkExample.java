/*
 * A runnable sample rather than a check: it makes the usual app calls, waits for the SDK's
 * executor, then prints each pending StoredMessage as the JSON line the store would save.
 */
package ir.dorravo.analytics;

import ir.dorravo.Metrix;
import ir.dorravo.internal.ExecutorsKt;
import ir.dorravo.internal.messaging.message.StoredMessage;
import ir.dorravo.messaging.postoffice.store.MessageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * A short example of the SDK as an app calls it, printing what the SDK stored. Not a test; run
 * with {@code mvn -B -q test -Dtest=SdkExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws InterruptedException {
        MetrixAnalytics.setSessionIdListener(id -> System.out.println("session id " + id));
        MetrixAnalytics.setSessionNumberListener(n -> System.out.println("session number " + n));
        MetrixAnalytics.setUserIdListener(id -> System.out.println("user id " + id));
        MetrixAnalytics.newRevenue("buy_coins", 250_000);
        MetrixAnalytics.newEvent("level_up", Map.of("level", 7, "mode", "story"));
        MetrixAnalytics.User.setCity("Tehran");

        // Queued after all earlier calls on the single SDK thread, so the count-down marks them
        // done; this wait has no timeout.
        CountDownLatch done = new CountDownLatch(1);
        ExecutorsKt.cpuExecutor(done::countDown);
        done.await();
        MessageStore store = Metrix.INSTANCE.getPostOffice().getMessageStore();
        for (StoredMessage message : store.getPendingMessages()) {
            // The store's own MessageMoshi writes the nested message with its type label.
            System.out.println("stored " + store.getMoshi().toJson(message));
        }
    }
}
