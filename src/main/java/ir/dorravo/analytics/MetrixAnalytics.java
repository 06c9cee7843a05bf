package ir.dorravo.analytics;

import ir.dorravo.Metrix;
import ir.dorravo.analytics.messaging.MessageChannel;
import ir.dorravo.analytics.messaging.RevenueCurrency;
import ir.dorravo.analytics.messaging.UserGender;
import ir.dorravo.internal.ExecutorsKt;

import java.util.Map;

/**
 * Provides tools to track the in-app events and revenues.
 * */
public class MetrixAnalytics {

    /**
     * Tracks a revenue event identified by its slug.
     *
     * @param slug   The slug of your desired revenue event.
     * @param amount The revenue value.
     * @param currency The currency of your revenue.
     */
    public static void newRevenue(String slug, double amount, RevenueCurrency currency) {
        // Queued on the CPU executor, so this returns before the revenue is recorded.
        ExecutorsKt.cpuExecutor(() -> Metrix.newRevenue(slug, amount, currency));
    }

    /**
     * Tracks a revenue event identified by its slug, in {@link RevenueCurrency#IRR}.
     *
     * @param slug   The slug of your desired revenue event.
     * @param amount The revenue value.
     */
    public static void newRevenue(String slug, double amount) {
        // Defaults the currency to IRR.
        newRevenue(slug, amount, RevenueCurrency.IRR);
    }

    /**
     * Same as {@link MetrixAnalytics#newRevenue(String, double)}, but identifies the revenue event
     * by its name instead of its slug.
     *
     * @param revenueName The revenue name to track.
     * @param revenueValue The revenue value to track.
     */
    public static void newRevenueByName(final String revenueName, double revenueValue) {
        // Defaults the currency to IRR, like the slug variant.
        newRevenueByName(revenueName, revenueValue, RevenueCurrency.IRR);
    }

    /**
     * Same as {@link MetrixAnalytics#newRevenue(String, double, RevenueCurrency)}, but identifies
     * the revenue event by its name instead of its slug.
     *
     * @param revenueName The revenue name to track.
     * @param revenueValue The revenue value to track.
     * @param currency The currency of your revenue.
     */
    public static void newRevenueByName(String revenueName,
                                        double revenueValue,
                                        RevenueCurrency currency) {
        ExecutorsKt.cpuExecutor(() -> Metrix.newRevenueByName(revenueName, revenueValue, currency));
    }

    /**
     * Tracks a custom event identified by its slug.
     *
     * @param slug The slug of your desired event.
     * @param attrs An optional map of your event's attributes.
     */
    public static void newEvent(String slug, Map<String, Object> attrs) {
        // The map reference is captured, not copied, so changes made before the queued call runs
        // may be seen by it.
        ExecutorsKt.cpuExecutor(() -> Metrix.newEvent(slug, attrs));
    }

    /**
     * Same as {@link MetrixAnalytics#newEvent(String, Map)}, but identifies the event by its name
     * instead of its slug.
     *
     * @param eventName The name of your desired event.
     * @param attrs An optional map of your event's attributes.
     */
    public static void newEventByName(String eventName, Map<String, Object> attrs) {
        ExecutorsKt.cpuExecutor(() -> Metrix.newEventByName(eventName, attrs));
    }

    /**
     * Tracks a custom event identified by its slug, with no attributes.
     *
     * @param slug The slug of your desired event.
     */
    public static void newEvent(String slug) {
        // A null attribute map is passed through as is.
        newEvent(slug, null);
    }

    /**
     * Same as {@link MetrixAnalytics#newEvent(String)}, but identifies the event by its name
     * instead of its slug.
     *
     * @param eventName The name of your desired event.
     */
    public static void newEventByName(String eventName) {
        newEventByName(eventName, null);
    }

    /**
     * Registers a listener that receives Metrix's session ID.
     *
     * @param listener The object handling the session ID callback.
     */
    public static void setSessionIdListener(SessionIdListener listener) {
        // Metrix.getSessionId runs later on the executor, so the listener is not handed over when
        // this returns.
        ExecutorsKt.cpuExecutor(() -> Metrix.getSessionId(listener));
    }

    /**
     * Registers a listener that receives Metrix's session number.
     *
     * @param listener The object handling the session number callback.
     */
    public static void setSessionNumberListener(SessionNumberListener listener) {
        // Like the session ID listener, the hand-over happens later on the executor.
        ExecutorsKt.cpuExecutor(() -> Metrix.getSessionNumber(listener));
    }

    /**
     * Registers a listener that receives the user's Metrix ID.
     *
     * @param listener The object handling the user ID callback.
     */
    public static void setUserIdListener(UserIdListener listener) {
        // Runs on the caller's thread, unlike the other listeners; a null listener throws
        // NullPointerException here when the method reference is evaluated.
        Metrix.setUserIdListener(listener::onUserIdReceived);
    }

    /**
     * Enables managing user attributes.
     * */
    public static class User {

        /**
         * Sets the first name of the current user.
         *
         * @param firstName The value of first name attribute of the current user.
         */
        public static void setFirstName(String firstName) {
            // Every attribute setter is queued on the CPU executor and returns before the
            // attribute changes.
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setFirstName(firstName));
        }

        /**
         * Sets the last name of the current user.
         *
         * @param lastName The value of last name attribute of the current user.
         */
        public static void setLastName(String lastName) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setLastName(lastName));
        }

        /**
         * Sets the city of the current user.
         *
         * @param city The value of city attribute of the current user.
         */
        public static void setCity(String city) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setCity(city));
        }

        /**
         * Sets the region of the current user.
         *
         * @param region The value of region attribute of the current user.
         */
        public static void setRegion(String region) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setRegion(region));
        }

        /**
         * Sets the locality of the current user.
         *
         * @param locality The value of locality attribute of the current user.
         */
        public static void setLocality(String locality) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setLocality(locality));
        }

        /**
         * Sets the email address of the current user.
         *
         * @param emailAddress The value of email address attribute of the current user.
         */
        public static void setEmail(String emailAddress) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setEmailAddress(emailAddress));
        }

        /**
         * Sets the hashed email address of the current user.
         *
         * @param hashedEmailAddress The value of hashed email address attribute of the current user.
         */
        public static void setHashedEmail(String hashedEmailAddress) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setHashedEmailAddress(hashedEmailAddress));
        }

        /**
         * Sets the phone number of the current user.
         *
         * @param phoneNumber The value of phone number attribute of the current user.
         */
        public static void setPhoneNumber(String phoneNumber) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setPhoneNumber(phoneNumber));
        }

        /**
         * Sets the hashed phone number of the current user.
         *
         * @param hashedPhoneNumber The value of hashed phone number attribute of the current user.
         */
        public static void setHashedPhoneNumber(String hashedPhoneNumber) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setHashedPhoneNumber(hashedPhoneNumber));
        }

        /**
         * Sets the country of the current user.
         *
         * @param country The value of country attribute of the current user.
         */
        public static void setCountry(String country) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setCountry(country));
        }

        /**
         * Sets the birthday of the current user.
         *
         * @param birthday The value of birthday attribute of the current user.
         */
        public static void setBirthday(Long birthday) {
            // Unboxed on the caller's thread, so a null birthday throws NullPointerException
            // before anything is queued.
            long value = birthday;
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setBirthday(value));
        }

        /**
         * Sets the gender of the current user.
         *
         * @param gender The value of gender attribute of the current user.
         */
        public static void setGender(UserGender gender) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setGender(gender));
        }

        /**
         * Sets the FCM token of the current user.
         *
         * @param fcmToken The FCM token to identify the current user.
         */
        public static void setFcmToken(String fcmToken) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setFcmToken(fcmToken));
        }

        /**
         * Sets a custom attribute of the current user.
         *
         * @param key A string representing key of the user custom attribute.
         * @param value An object representing value of the user custom attribute.
         */
        public static void setCustomAttribute(String key, Object value) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setCustomAttribute(key, value));
        }

        /**
         * Sets your custom unique ID for the current user.
         *
         * @param userCustomId A user custom unique identifier.
         */
        public static void setUserCustomId(String userCustomId) {
            // The ID is set on the caller's thread at once, while the matching user attribute is
            // updated later on the executor.
            Metrix.setUserCustomId(userCustomId);
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setUserCustomId(userCustomId));
        }

        /**
         * Deletes the custom user id assigned to current user.
         * */
        public static void deleteUserCustomId() {
            Metrix.deleteUserCustomId();
            // The ID is removed at once; the user attribute is overwritten with an empty string
            // later on the executor.
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().setUserCustomId(""));
        }

        /**
         * Disables the given message channel for the current user.
         *
         * @param messageChannel The channel to be disabled.
         */
        public static void channelDisabled(MessageChannel messageChannel) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().disableMessageChannel(messageChannel));
        }

        /**
         * Enables the given message channel for the current user.
         *
         * @param messageChannel The channel to be enabled.
         */
        public static void channelEnabled(MessageChannel messageChannel) {
            ExecutorsKt.cpuExecutor(() -> Metrix.getUserAttrs().enableMessageChannel(messageChannel));
        }
    }
}
