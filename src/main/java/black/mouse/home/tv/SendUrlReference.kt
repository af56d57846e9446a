package black.mouse.home.tv

/**
 * A zero-argument function object bound to a TvActivity receiver that calls its sendUrl method.
 */
private class SendUrlReference(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, TvActivity::class.java, "sendUrl", "sendUrl()V", 0),
    kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        (this.receiver as TvActivity).sendUrl()
    }
}
