/*
 * A shared, stateless callback for slots that require a () -> Unit.
 */
package black.mouse.home.ui

/** Action that does nothing. */
object HomeNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
