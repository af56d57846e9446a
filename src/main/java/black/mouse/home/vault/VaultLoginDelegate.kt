/*
 * Bridges GeckoView login autocomplete to a LocalPasswordVault: it answers login fetches from
 * stored metadata, and it asks the user through dialogs before saving a submitted login or filling
 * a chosen one. Each entry point first captures the session's origin, the vault instance and the
 * document epoch. It then returns a pending GeckoResult and does the vault work and dialogs on the
 * given coroutine scope. After every suspension it rechecks that capture through valid, so a
 * session switch, a vault swap, private mode or a non-https page ends in an empty list or a
 * dismissal. Every launched path completes its result, either directly or through the finally
 * block.
 */
package black.mouse.home.vault

import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import java.net.URI
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.mozilla.geckoview.Autocomplete
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

/**
 * All inputs are functions, so each check reads the current activity, session, URL, vault and
 * epoch rather than values taken at construction. canPresent defaults to allowing dialogs only
 * while the activity is RESUMED.
 */
class VaultLoginDelegate(
    private val activity: FragmentActivity,
    private val scope: CoroutineScope,
    private val getVault: () -> LocalPasswordVault,
    private val getCurrentSession: () -> GeckoSession,
    private val getCurrentUrl: () -> String,
    private val isPrivate: () -> Boolean,
    private val ensureUnlocked: suspend () -> Boolean,
    private val onStatus: (String) -> Unit = {},
    private val getDocumentEpoch: () -> Long = { 0L },
    private val canPresent: (GeckoSession) -> Boolean = {
        activity.lifecycle.currentState == Lifecycle.State.RESUMED
    }
) {
    // Only the domain-based fetch returns data, and only for the current session's https origin;
    // the other overrides never expose or store anything.
    val storageDelegate = object : Autocomplete.StorageDelegate {
        override fun onLoginFetch(domain: String): GeckoResult<Array<Autocomplete.LoginEntry>> {
            val result = GeckoResult<Array<Autocomplete.LoginEntry>>()
            val session = getCurrentSession()
            val origin = context(session)
            val vault = getVault()
            // The epoch is captured before any suspension, so valid can later tell whether the
            // document changed while metadata was loading.
            val ticket = getDocumentEpoch()
            if (origin == null || (URI(origin).host != domain && !URI(origin).host.endsWith(".$domain"))) {
                return GeckoResult.fromValue(emptyArray())
            }
            scope.launch {
                try {
                    val items = vault.metadataForOrigin(origin)
                    // Metadata is discarded if the session, origin, vault or epoch changed during
                    // the lookup.
                    if (!valid(session, origin, vault, ticket)) {
                        result.complete(emptyArray()); return@launch
                    }
                    result.complete(items.map { it.toGecko() }.toTypedArray())
                } catch (_: Exception) {
                    result.complete(emptyArray())
                }
            }
            return result
        }

        override fun onLoginFetch(): GeckoResult<Array<Autocomplete.LoginEntry>> =
            GeckoResult.fromValue(emptyArray())

        override fun onLoginSave(login: Autocomplete.LoginEntry) = Unit
    }

    // Runs the save prompt: it validates the submitted entry, skips exact duplicates, asks for
    // confirmation, unlocks the vault and only then writes, rechecking context between each step.
    fun onLoginSave(
        session: GeckoSession,
        request: GeckoSession.PromptDelegate.AutocompleteRequest<Autocomplete.LoginSaveOption>
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> {
        val result = GeckoResult<GeckoSession.PromptDelegate.PromptResponse>()
        val origin = context(session)
        val vault = getVault()
        val ticket = getDocumentEpoch()
        // Only the first save option is considered; an entry whose origin differs from the page's
        // canonical origin is dismissed at once.
        val entry = request.options.firstOrNull()?.value
        if (origin == null || entry == null || entry.origin != origin || !canPresent(session)) {
            return GeckoResult.fromValue(request.dismiss())
        }
        scope.launch {
            var completed = false
            try {
                // A guid is kept only if it is 36 lowercase hex digits or dashes; otherwise a
                // fresh random UUID becomes the id.
                val login = SiteLogin(
                    id = entry.guid?.takeIf { it.matches(Regex("[a-f0-9-]{36}")) } ?: UUID.randomUUID().toString(),
                    origin = entry.origin,
                    formActionOrigin = entry.formActionOrigin?.takeIf { it.isNotBlank() },
                    httpRealm = entry.httpRealm,
                    username = entry.username,
                    password = entry.password
                )
                LocalPasswordVault.validate(login)
                // Duplicates are only detected while the vault is already unlocked; when locked
                // this is null and the user is still prompted.
                val duplicate = if (vault.state.value.unlocked) {
                    vault.list(origin).firstOrNull {
                        it.username == login.username &&
                                it.formActionOrigin == login.formActionOrigin &&
                                it.httpRealm == login.httpRealm
                    }?.let { existing -> vault.readForOrigin(existing.id, origin).password == login.password }
                } else null
                if (duplicate == true) { result.complete(request.dismiss()); completed = true; return@launch }
                // documentStable = false lets a save proceed across a document epoch change, as
                // long as the session, origin and vault are unchanged.
                if (!valid(session, origin, vault, ticket, documentStable = false) || !canPresent(session)) {
                    result.complete(request.dismiss()); completed = true; return@launch
                }
                val accepted = confirm(
                    "Сохранить вход?",
                    "$origin\n${entry.username}\nТолько на этом устройстве",
                    "Сохранить"
                )
                // The unlock request comes after the user accepts, so declining never triggers an
                // unlock; context is rechecked again after unlocking because that also suspends.
                if (!accepted || !valid(session, origin, vault, ticket, documentStable = false) || !ensureUnlocked()) {
                    result.complete(request.dismiss()); completed = true; return@launch
                }
                if (!valid(session, origin, vault, ticket, documentStable = false)) {
                    result.complete(request.dismiss()); completed = true; return@launch
                }
                vault.save(login)
                // If context changed during the write, the login stays saved but the prompt is
                // dismissed.
                if (!valid(session, origin, vault, ticket, documentStable = false)) {
                    result.complete(request.dismiss()); completed = true; return@launch
                }
                result.complete(request.confirm(Autocomplete.LoginSaveOption(login.toGecko())))
                completed = true
                onStatus("Вход сохранён на устройстве")
            } catch (_: Exception) {
                onStatus("Не удалось сохранить вход. Сохранённые пароли не изменены.")
            } finally {
                // The prompt must always get an answer, even if saving failed.
                if (!completed) runCatching { result.complete(request.dismiss()) }
            }
        }
        return result
    }

    // Runs the fill prompt: it shows only vault logins whose ids Gecko offered for this origin,
    // lets the user pick one, unlocks, reads the password and confirms only if the pick still
    // matches an offered option.
    fun onLoginSelect(
        session: GeckoSession,
        request: GeckoSession.PromptDelegate.AutocompleteRequest<Autocomplete.LoginSelectOption>
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> {
        val result = GeckoResult<GeckoSession.PromptDelegate.PromptResponse>()
        val origin = context(session)
        val vault = getVault()
        val ticket = getDocumentEpoch()
        if (origin == null || !canPresent(session)) return GeckoResult.fromValue(request.dismiss())
        scope.launch {
            var completed = false
            try {
                // Keeps options whose hint has bit 8 set and bit 2 clear.
                val usernameOptions = request.options.filter {
                    it.hint and 8 != 0 && it.hint and 2 == 0
                }.map { it.value }
                val ids = usernameOptions
                    .filter { it.origin == origin && it.guid != null }
                    .mapNotNull { it.guid }
                    .toSet()
                // The list order follows the vault's metadata order, and chosenIndex indexes it
                // directly, because labels are mapped one to one from logins.
                val logins = vault.metadataForOrigin(origin)
                    .filter { it.id in ids }
                if (logins.isEmpty()) { result.complete(request.dismiss()); completed = true; return@launch }
                if (!valid(session, origin, vault, ticket) || !canPresent(session)) {
                    result.complete(request.dismiss()); completed = true; return@launch
                }
                // Blank usernames get a placeholder label so every row is selectable.
                val labels = logins.map { it.username.ifBlank { "Без логина" } }
                val chosenIndex = choose("Вход на $origin", labels)
                if (chosenIndex == null || !valid(session, origin, vault, ticket)) {
                    result.complete(request.dismiss()); completed = true; return@launch
                }
                if (!ensureUnlocked()) { result.complete(request.dismiss()); completed = true; return@launch }
                if (!valid(session, origin, vault, ticket)) {
                    result.complete(request.dismiss())
                    completed = true
                    return@launch
                }
                // The password is read only after the user chose and the vault is unlocked.
                val selected = vault.readForOrigin(logins[chosenIndex].id, origin)
                // The selected login is confirmed only if some offered option has its id, origin,
                // form action and realm; otherwise the prompt is dismissed.
                val autocompleteMatchesSite = usernameOptions.any {
                    it.guid == selected.id &&
                            it.origin == origin &&
                            it.formActionOrigin == selected.formActionOrigin &&
                            it.httpRealm == selected.httpRealm
                }
                if (autocompleteMatchesSite && valid(session, origin, vault, ticket)) {
                    result.complete(request.confirm(Autocomplete.LoginSelectOption(selected.toGecko())))
                } else {
                    result.complete(request.dismiss())
                }
                completed = true
            } catch (_: Exception) {
                onStatus("Заполнение отменено. Разблокируйте пароли и выберите поле ещё раз.")
            } finally {
                // The prompt must always get an answer, even if filling failed.
                if (!completed) runCatching { result.complete(request.dismiss()) }
            }
        }
        return result
    }

    // Returns the canonical https origin of the current URL, or null when the activity is
    // finishing or destroyed, browsing is private, the session is not the current one or uses
    // private mode, or canonicalisation throws.
    private fun context(session: GeckoSession? = getCurrentSession()): String? {
        return try {
            if (!activity.isFinishing && !activity.isDestroyed && !isPrivate() &&
                session != null && session === getCurrentSession() &&
                !session.settings.usePrivateMode
            ) LocalPasswordVault.canonicalOrigin(getCurrentUrl()).takeIf { it.startsWith("https://") } else null
        } catch (_: Exception) {
            null
        }
    }

    // With documentStable true, a captured ticket of 5 fails once the epoch reads 6.
    // Independently, the recomputed origin must equal the captured one, and getVault must return
    // the same instance.
    private fun valid(
        session: GeckoSession?, origin: String?, vault: LocalPasswordVault, ticket: Long,
        documentStable: Boolean = true
    ): Boolean = (!documentStable || getDocumentEpoch() == ticket) &&
            context(session) == origin && getVault() === vault

    // Suspends until the user answers; every listener resumes only while the continuation is
    // active, so a late click after cancellation is ignored. Back or outside-touch cancel counts
    // as false.
    private suspend fun confirm(title: String, message: String, positive: String) =
        suspendCancellableCoroutine<Boolean> { continuation ->
            val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive) { _, _ ->
                    if (continuation.isActive) continuation.resume(true)
                }
                .setNegativeButton("Не сейчас") { _, _ ->
                    if (continuation.isActive) continuation.resume(false)
                }
                .setOnCancelListener { if (continuation.isActive) continuation.resume(false) }
                .create()
            // Cancelling the coroutine closes the dialog, so no orphaned prompt remains.
            continuation.invokeOnCancellation { dialog.dismiss() }
            dialog.show()
        }

    // Resumes with the tapped row index, or null on the negative button or cancel.
    private suspend fun choose(title: String, labels: List<String>) =
        suspendCancellableCoroutine<Int?> { continuation ->
            val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(labels.toTypedArray()) { _, which ->
                    if (continuation.isActive) continuation.resume(which)
                }
                .setNegativeButton("Отмена") { _, _ ->
                    if (continuation.isActive) continuation.resume(null)
                }
                .setOnCancelListener { if (continuation.isActive) continuation.resume(null) }
                .create()
            continuation.invokeOnCancellation { dialog.dismiss() }
            dialog.show()
        }

    // Copies every field, including the password, into a Gecko login entry.
    private fun SiteLogin.toGecko(): Autocomplete.LoginEntry =
        Autocomplete.LoginEntry.Builder()
            .guid(id).origin(origin).formActionOrigin(formActionOrigin)
            .httpRealm(httpRealm).username(username).password(password).build()
}
