/*
 * Checks the public MetrixAnalytics calls end to end against the live Metrix store. Each test
 * makes its calls, waits for the SDK's executor to drain, then reads Metrix's pending messages in
 * the order they were queued. Positions such as get(0) assume the store holds nothing else when a
 * test begins.
 */
package ir.dorravo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ir.dorravo.Metrix;
import ir.dorravo.analytics.messaging.MessageChannel;
import ir.dorravo.analytics.messaging.RevenueCurrency;
import ir.dorravo.analytics.messaging.UserGender;
import ir.dorravo.internal.ExecutorsKt;
import ir.dorravo.internal.messaging.CustomEvent;
import ir.dorravo.internal.messaging.FCMToken;
import ir.dorravo.internal.messaging.Revenue;
import ir.dorravo.internal.messaging.SendPriority;
import ir.dorravo.internal.messaging.UserAttributesChange;
import ir.dorravo.internal.messaging.message.StoredMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The SDK as an app calls it; the app's Application has started Metrix. */
@RunWith(RobolectricTestRunner.class)
public class MetrixAnalyticsTest {

    /** Waits until the SDK's executor has run everything queued before. */
    private static void drain() throws InterruptedException {
        // The executor is single-threaded and first in first out, so this latch counts down only
        // after every earlier task; the five-second wait makes a stuck queue fail instead of hang.
        CountDownLatch done = new CountDownLatch(1);
        ExecutorsKt.cpuExecutor(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static List<StoredMessage> pending() {
        // The store's live list, read again on each call.
        return Metrix.INSTANCE.getPostOffice().getMessageStore().getPendingMessages();
    }

    @Test
    public void revenuesAreStoredPendingInRialsByDefault() throws Exception {
        // The two-argument newRevenue is expected to default to rials and, like every revenue, to
        // IMMEDIATE priority.
        MetrixAnalytics.newRevenue("buy_coins", 50_000);
        MetrixAnalytics.newRevenueByName("Coins", 2.5, RevenueCurrency.USD);
        drain();
        Revenue bySlug = (Revenue) pending().get(0).getMessage();
        assertEquals("buy_coins", bySlug.getSlug());
        assertEquals(50_000, bySlug.getRevenue(), 0);
        assertEquals(RevenueCurrency.IRR, bySlug.getCurrency());
        assertEquals(SendPriority.IMMEDIATE, pending().get(0).getPriority());
        Revenue byName = (Revenue) pending().get(1).getMessage();
        assertEquals("Coins", byName.getName());
        assertEquals(RevenueCurrency.USD, byName.getCurrency());
    }

    @Test
    public void eventsAreStoredPendingWithTheirAttributes() throws Exception {
        MetrixAnalytics.newEvent("level_up", Map.of("level", 3));
        MetrixAnalytics.newEventByName("Opened");
        drain();
        CustomEvent bySlug = (CustomEvent) pending().get(0).getMessage();
        assertEquals("level_up", bySlug.getSlug());
        assertEquals(Map.of("level", 3), bySlug.getAttributes());
        CustomEvent byName = (CustomEvent) pending().get(1).getMessage();
        assertEquals("Opened", byName.getName());
        // The name-only event carries no attributes, which stay null rather than empty.
        assertNull(byName.getAttributes());
    }

    @Test
    public void theListenersReceiveTheSessionAndTheUser() throws Exception {
        String[] got = new String[3];
        MetrixAnalytics.setSessionIdListener(id -> got[0] = id);
        MetrixAnalytics.setSessionNumberListener(n -> got[1] = String.valueOf(n));
        MetrixAnalytics.setUserIdListener(id -> got[2] = id);
        drain();
        // 36 is the length of a UUID string: 32 hex digits plus 4 hyphens.
        assertEquals(36, got[0].length());
        assertEquals("1", got[1]);
        String userId = got[2];

        // A new start is a new session of the same user.
        Metrix.initialize(RuntimeEnvironment.getApplication());
        // Listeners are called once, so they are set again to see the second start's values; the
        // session number goes from 1 to 2 and the user id stays the same.
        MetrixAnalytics.setSessionNumberListener(n -> got[1] = String.valueOf(n));
        MetrixAnalytics.setUserIdListener(id -> got[2] = id);
        drain();
        assertEquals("2", got[1]);
        assertEquals(userId, got[2]);
    }

    @Test
    public void userAttributesAreSentAndThePushTokenReachesTheCourier() throws Exception {
        MetrixAnalytics.User.setFirstName("Sara");
        MetrixAnalytics.User.setLastName("Karimi");
        MetrixAnalytics.User.setCity("Shiraz");
        MetrixAnalytics.User.setRegion("Fars");
        MetrixAnalytics.User.setLocality("Zand");
        MetrixAnalytics.User.setEmail("sara@example.com");
        MetrixAnalytics.User.setHashedEmail("h-email");
        MetrixAnalytics.User.setPhoneNumber("+98917");
        MetrixAnalytics.User.setHashedPhoneNumber("h-phone");
        MetrixAnalytics.User.setCountry("IR");
        MetrixAnalytics.User.setBirthday(631152000000L);
        MetrixAnalytics.User.setGender(UserGender.FEMALE);
        MetrixAnalytics.User.setCustomAttribute("plan", "gold");
        MetrixAnalytics.User.setUserCustomId("u-1");
        MetrixAnalytics.User.deleteUserCustomId();
        MetrixAnalytics.User.channelDisabled(MessageChannel.SMS);
        MetrixAnalytics.User.channelEnabled(MessageChannel.PUSH);
        MetrixAnalytics.User.setFcmToken("push-token");
        drain();

        Map<String, Object> sent = new HashMap<>();
        Map<String, Object> custom = new HashMap<>();
        List<StoredMessage> messages = pending();
        // Every message but the last is an attribute change; the last is the push token, which is
        // set last.
        for (StoredMessage m : messages.subList(0, messages.size() - 1)) {
            UserAttributesChange change = (UserAttributesChange) m.getMessage();
            // A key sent twice is joined with a comma, so channels becomes
            // {SMS=false},{PUSH=true}, and customUserId shows the set followed by the delete.
            change.getAttributes().forEach((k, v) -> sent.merge(k, v, (a, b) -> a + "," + b));
            custom.putAll(change.getCustomAttributes());
        }
        // Compared straight from memory, so birthday stays a Long and gender stays an enum.
        assertEquals(Map.ofEntries(Map.entry("firstName", "Sara"), Map.entry("lastName", "Karimi"),
                Map.entry("city", "Shiraz"), Map.entry("region", "Fars"),
                Map.entry("locality", "Zand"), Map.entry("email", "sara@example.com"),
                Map.entry("hashedEmail", "h-email"), Map.entry("phoneNumber", "+98917"),
                Map.entry("hashedPhoneNumber", "h-phone"), Map.entry("country", "IR"),
                Map.entry("birthday", 631152000000L), Map.entry("gender", UserGender.FEMALE),
                Map.entry("customUserId", "u-1,"),
                Map.entry("channels", "{SMS=false},{PUSH=true}")), sent);
        assertEquals(Map.of("plan", "gold"), custom);
        StoredMessage token = messages.get(messages.size() - 1);
        assertEquals("push-token", ((FCMToken) token.getMessage()).getToken());
        // Unlike the attribute changes, the token is expected at IMMEDIATE priority.
        assertEquals(SendPriority.IMMEDIATE, token.getPriority());
    }
}
