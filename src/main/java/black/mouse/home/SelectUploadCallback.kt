/*
 * Turns a GeckoView file prompt into a plain function value by passing the session, prompt and
 * pending result straight to MainActivity.selectUpload.
 */
package black.mouse.home

import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

internal class SelectUploadCallback(
    private val activity: MainActivity,
) : (
    GeckoSession,
    GeckoSession.PromptDelegate.FilePrompt,
    GeckoResult<GeckoSession.PromptDelegate.PromptResponse>,
) -> Unit {
    override fun invoke(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.FilePrompt,
        result: GeckoResult<GeckoSession.PromptDelegate.PromptResponse>,
    ) = activity.selectUpload(session, prompt, result)
}
