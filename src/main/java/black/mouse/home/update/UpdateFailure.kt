/*
 * The same code string becomes both the code field and the exception message.
 */
package black.mouse.home.update

internal class UpdateFailure(val code: String) : IllegalStateException(code)
