/*
 * Wraps HomeController.pageBottomMenuOwner as a zero-argument function bound to a receiver.
 * Invoking it casts that receiver to HomeController and calls the method.
 */
package black.mouse.home.engine

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [HomeController.pageBottomMenuOwner]. */
internal class PageBottomMenuOwnerRef(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, HomeController::class.java, "pageBottomMenuOwner", "pageBottomMenuOwner()Lblack/mouse/home/engine/HomePageBottomMenu\$Owner;", 0),
    Function0<HomePageBottomMenu.Owner> {
    override fun invoke(): HomePageBottomMenu.Owner = (receiver as HomeController).pageBottomMenuOwner()
}
