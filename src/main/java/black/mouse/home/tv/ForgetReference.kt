package black.mouse.home.tv

/**
 * A zero-argument function object bound to a TvActivity receiver that calls its forget method.
 */
private class ForgetReference(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, TvActivity::class.java, "forget", "forget()V", 0),
    kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        (this.receiver as TvActivity).forget()
    }
}
