/*
 * Drives MessageCourier directly over a fresh PostOffice and MessageStore in the Robolectric app.
 * It covers storing, counting, saving and relaying a message, dropping a repeated id, capping
 * pending messages per type with one aggregated warning, and ignoring absent push tokens. Warnings
 * are read back from ShadowLog by tag.
 */
package ir.dorravo.internal.messaging.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ir.dorravo.analytics.messaging.RevenueCurrency;
import ir.dorravo.internal.messaging.FCMToken;
import ir.dorravo.internal.messaging.Revenue;
import ir.dorravo.internal.messaging.SendPriority;
import ir.dorravo.json.MessageMoshi;
import ir.dorravo.messaging.postoffice.PostOffice;
import ir.dorravo.messaging.postoffice.store.MessageStore;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MessageCourierTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets its own store and courier.
     */
    private final PostOffice postOffice = new PostOffice(new MessageStore(app, new MessageMoshi()));
    private final MessageCourier courier = new MessageCourier(postOffice);

    private List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void aMessageIsStoredCountedSavedAndItsPriorityRelayed() {
        List<PostOffice.PriorityNotice> notices = new ArrayList<>();
        // A Kotlin (T) -> Unit lambda written in Java must return Unit.INSTANCE.
        postOffice.getPriorityRelay().subscribe(n -> {
            notices.add(n);
            return Unit.INSTANCE;
        });
        // Java must pass the id, since the Kotlin default can't be used here; m-1 makes the id
        // checkable after the reload.
        Revenue revenue = new Revenue("buy", null, 10, RevenueCurrency.EUR, "m-1");
        courier.newMessage(revenue, SendPriority.IMMEDIATE, true);

        MessageStore store = postOffice.getMessageStore();
        // Equality holds because the same revenue instance is compared, not an equal copy.
        assertEquals(List.of(new StoredMessage(revenue, SendPriority.IMMEDIATE, true)),
                store.getPendingMessages());
        assertEquals(1, (int) store.getPendingCounts().get("revenue"));
        assertEquals(List.of(new PostOffice.PriorityNotice(SendPriority.IMMEDIATE)), notices);

        // Saved: a store started anew reads it back.
        MessageStore restarted = new MessageStore(app, new MessageMoshi());
        StoredMessage back = restarted.getPendingMessages().get(0);
        assertEquals("m-1", back.getMessage().getId());
        assertEquals(RevenueCurrency.EUR, ((Revenue) back.getMessage()).getCurrency());
        assertTrue(back.getPersistent());
        assertTrue(restarted.getMessageIds().contains("m-1"));
        assertEquals(1, (int) restarted.getPendingCounts().get("revenue"));
    }

    @Test
    public void aRepeatedIdIsDropped() {
        courier.newMessage(new FCMToken("a", "same"), SendPriority.IMMEDIATE, false);
        // Same id, different token: the second is expected to be dropped, and the warning shows
        // its JSON without a type label.
        courier.newMessage(new FCMToken("b", "same"), SendPriority.LATE, false);
        assertEquals(1, postOffice.getMessageStore().getPendingMessages().size());
        assertEquals("Attempted to store message with duplicate id {Message={\"token\":\"b\",\"id\":\"same\"}}",
                logs("EventStore").get(0));
    }

    @Test
    public void pastTheConfiguredCapMessagesAreDroppedWithOneWarning() {
        // The cap key goes into SdkConfig's preference file before this courier and store exist.
        app.getSharedPreferences("dorravo_config", 0).edit()
                .putInt("maxPendingMessagesPerType", 2).commit();
        MessageCourier capped = new MessageCourier(
                new PostOffice(new MessageStore(app, new MessageMoshi())));
        // Five distinct tokens against a cap of 2: two are kept and three are dropped.
        for (int i = 0; i < 5; i++) capped.pushTokenReceived("t" + i);
        // Advances the paused main looper so Mlog's delayed flush runs and writes the one summed
        // warning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of(
                "Dropped 3 messages of type fcmToken, too many messages of this type are pending {Pending Count=2}"),
                logs("EventStore"));
    }

    @Test
    public void noPushTokenMakesNoMessage() {
        courier.pushTokenReceived(null);
        // Neither a null nor an empty token may become a message.
        courier.pushTokenReceived("");
        assertTrue(postOffice.getMessageStore().getPendingMessages().isEmpty());
    }
}
