/*
 * Gender values that UserAttributes.setGender sends as the "gender" attribute.
 */
package ir.dorravo.analytics.messaging

enum class UserGender { MALE, FEMALE, OTHER }
