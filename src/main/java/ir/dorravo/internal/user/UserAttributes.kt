/*
 * Turns each setter call into one UserAttributesChange holding a single key, queued with the
 * courier at WHEN_POSSIBLE priority. Nothing is batched or remembered here, so two calls make two
 * messages. A null argument is kept as a null entry under its key rather than skipped.
 */
package ir.dorravo.internal.user

import ir.dorravo.analytics.messaging.MessageChannel
import ir.dorravo.analytics.messaging.UserGender
import ir.dorravo.internal.messaging.SendPriority
import ir.dorravo.internal.messaging.UserAttributesChange
import ir.dorravo.internal.messaging.message.MessageCourier

/** The user's attributes: each change is sent as a message. */
class UserAttributes(private val courier: MessageCourier) {
    fun setFirstName(firstName: String?) = change("firstName", firstName)
    fun setLastName(lastName: String?) = change("lastName", lastName)
    fun setCity(city: String?) = change("city", city)
    fun setRegion(region: String?) = change("region", region)
    fun setLocality(locality: String?) = change("locality", locality)
    fun setEmailAddress(email: String?) = change("email", email)
    fun setHashedEmailAddress(hashedEmail: String?) = change("hashedEmail", hashedEmail)
    fun setPhoneNumber(phoneNumber: String?) = change("phoneNumber", phoneNumber)
    fun setHashedPhoneNumber(hashedPhoneNumber: String?) = change("hashedPhoneNumber", hashedPhoneNumber)
    fun setCountry(country: String?) = change("country", country)
    fun setBirthday(birthday: Long) = change("birthday", birthday)
    fun setGender(gender: UserGender?) = change("gender", gender)
    /**
     * Sends the "customUserId" attribute; this is separate from Metrix.setUserCustomId, which only
     * writes shared preferences.
     */
    fun setUserCustomId(userCustomId: String?) = change("customUserId", userCustomId)
    /**
     * The token goes to the courier's push-token path, not into an attribute map.
     */
    fun setFcmToken(fcmToken: String?) = courier.pushTokenReceived(fcmToken)
    /**
     * Sends one channel per message under "channels"; for example, disabling SMS sends channels =
     * {SMS=false}.
     */
    fun disableMessageChannel(channel: MessageChannel) = change("channels", mapOf(channel.name to false))
    fun enableMessageChannel(channel: MessageChannel) = change("channels", mapOf(channel.name to true))

    /**
     * Goes into customAttributes and leaves attributes empty.
     */
    fun setCustomAttribute(key: String, value: Any?) =
        send(UserAttributesChange(customAttributes = mapOf(key to value)))

    private fun change(key: String, value: Any?) = send(UserAttributesChange(attributes = mapOf(key to value)))

    private fun send(change: UserAttributesChange) = courier.newMessage(change, SendPriority.WHEN_POSSIBLE)
}
