/*
 * Serves as GeckoView's prompt delegate for saved logins, passing save and select requests
 * unchanged to the activity's loginDelegate and returning its pending result.
 */
package black.mouse.home

import org.mozilla.geckoview.Autocomplete
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

/**
 * Only the two login prompts are overridden, so every other prompt keeps the interface's default
 * handling.
 */
class MainActivityCredentialPrompts(
    private val activity: MainActivity,
) : GeckoSession.PromptDelegate {
    override fun onLoginSave(
        session: GeckoSession,
        request: GeckoSession.PromptDelegate.AutocompleteRequest<Autocomplete.LoginSaveOption>,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> = activity.loginDelegate.onLoginSave(session, request)

    override fun onLoginSelect(
        session: GeckoSession,
        request: GeckoSession.PromptDelegate.AutocompleteRequest<Autocomplete.LoginSelectOption>,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> = activity.loginDelegate.onLoginSelect(session, request)
}
