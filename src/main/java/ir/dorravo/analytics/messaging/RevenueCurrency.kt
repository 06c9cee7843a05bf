/*
 * The currency of a Revenue message; Metrix passes it through unchanged.
 */
package ir.dorravo.analytics.messaging

enum class RevenueCurrency { IRR, USD, EUR }
