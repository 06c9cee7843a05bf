/*
 * Holds the SDK's single set of parts, built by initialize: a MessageStore inside a PostOffice, a
 * MessageCourier over that post office, and UserAttributes over the courier. Every revenue, event
 * and attribute change therefore goes through the one courier into the one store. The session id
 * is new on every initialize, while the session count, the user id and the custom user id persist
 * in the "dorravo" preferences. initialize must run before any other call, since every field it
 * sets is lateinit or empty until then.
 */
package ir.dorravo

import android.content.Context
import android.content.SharedPreferences
import ir.dorravo.analytics.SessionIdListener
import ir.dorravo.analytics.SessionNumberListener
import ir.dorravo.analytics.UserIdListener
import ir.dorravo.analytics.messaging.RevenueCurrency
import ir.dorravo.internal.messaging.CustomEvent
import ir.dorravo.internal.messaging.Revenue
import ir.dorravo.internal.messaging.SendPriority
import ir.dorravo.internal.messaging.message.MessageCourier
import ir.dorravo.internal.user.UserAttributes
import ir.dorravo.json.MessageMoshi
import ir.dorravo.messaging.postoffice.PostOffice
import ir.dorravo.messaging.postoffice.store.MessageStore
import java.util.UUID

/** The SDK's core: its post office, the session and the user. Started by the app's Application. */
object Metrix {
    private lateinit var prefs: SharedPreferences
    lateinit var postOffice: PostOffice
        private set
    private lateinit var courier: MessageCourier
    private lateinit var userAttrs: UserAttributes
    /**
     * Empty until initialize, and each initialize replaces it with a new random UUID.
     */
    private var sessionId = ""
    private var sessionNumber = 0

    /** Starts a new session; the session number and the user's ids persist across starts. */
    @JvmStatic
    fun initialize(context: Context) {
        prefs = context.getSharedPreferences("dorravo", Context.MODE_PRIVATE)
        postOffice = PostOffice(MessageStore(context, MessageMoshi()))
        courier = MessageCourier(postOffice)
        userAttrs = UserAttributes(courier)
        sessionId = UUID.randomUUID().toString()
        // Read, bump and store: the first start reads the default 0 and gives 1, and the next
        // gives 2. apply writes in the background, but this field already holds the new value.
        sessionNumber = prefs.getInt("sessionNumber", 0) + 1
        prefs.edit().putInt("sessionNumber", sessionNumber).apply()
    }

    /**
     * Revenues are queued at IMMEDIATE priority and events at WHEN_POSSIBLE; the ByName forms fill
     * name and leave slug null.
     */
    @JvmStatic
    fun newRevenue(slug: String, amount: Double, currency: RevenueCurrency) =
        courier.newMessage(Revenue(slug, null, amount, currency), SendPriority.IMMEDIATE)

    @JvmStatic
    fun newRevenueByName(name: String, amount: Double, currency: RevenueCurrency) =
        courier.newMessage(Revenue(null, name, amount, currency), SendPriority.IMMEDIATE)

    @JvmStatic
    fun newEvent(slug: String, attributes: Map<String, Any?>?) =
        courier.newMessage(CustomEvent(slug, null, attributes), SendPriority.WHEN_POSSIBLE)

    @JvmStatic
    fun newEventByName(name: String, attributes: Map<String, Any?>?) =
        courier.newMessage(CustomEvent(null, name, attributes), SendPriority.WHEN_POSSIBLE)

    /**
     * Calls the listener once, on the caller's thread, with the current value; the listener is not
     * kept for later changes.
     */
    @JvmStatic
    fun getSessionId(listener: SessionIdListener) = listener.onSessionIdChanged(sessionId)

    @JvmStatic
    fun getSessionNumber(listener: SessionNumberListener) = listener.onSessionNumberChanged(sessionNumber)

    @JvmStatic
    fun setUserIdListener(listener: UserIdListener) = listener.onUserIdReceived(userId())

    @JvmStatic
    fun getUserAttrs() = userAttrs

    @JvmStatic
    fun setUserCustomId(userCustomId: String?) = prefs.edit().putString("userCustomId", userCustomId).apply()

    @JvmStatic
    fun deleteUserCustomId() = prefs.edit().remove("userCustomId").apply()

    /** The user's id, made on first use and kept. */
    private fun userId() = prefs.getString("userId", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("userId", it).apply() }
}
