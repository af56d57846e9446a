/*
 * Carries an account id and name, with a recovery code only when one is issued.
 */
package black.mouse.home.identity

data class AccountResult(val accountId: Long, val name: String, val recoveryCode: String? = null)
