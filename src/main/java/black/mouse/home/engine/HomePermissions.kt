/*
 * Acts as the GeckoView permission delegate for one browser screen: it refuses anything outside a
 * short list and asks the user through dialogs. Each handler first checks that the session is
 * still the controller's active one and that a page prompt may be shown. It then records the
 * current page origin and the controller's document epoch. Both values are checked again when the
 * user answers, so a grant given after navigation, a session switch or the activity finishing
 * becomes a rejection. Android runtime permissions are passed to requestAndroid, with that same
 * check as its isCurrent callback.
 */
package black.mouse.home.engine

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import black.mouse.home.model.HomeState
import black.mouse.home.model.HomeUrls
import black.mouse.home.ui.showGlassDialog
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PermissionDelegate as GeckoPermissionDelegate

class HomePermissions(
    private val activity: Activity,
    private val state: HomeState,
    private val controller: HomeController,
    private val requestAndroid: (
        permissions: Array<String>,
        isCurrent: () -> Boolean,
        callback: GeckoPermissionDelegate.Callback
    ) -> Unit
) : GeckoPermissionDelegate {
    // Answers given later are only honoured while the session is still shown and, if given, on the same origin.
    private fun active(
        session: GeckoSession,
        origin: String? = null
    ): Boolean = controller.activeSession === session && !activity.isFinishing &&
        (origin == null || origin == HomeUrls.origin(state.current?.url.orEmpty()))

    override fun onAndroidPermissionsRequest(
        session: GeckoSession,
        permissions: Array<String>?,
        callback: GeckoPermissionDelegate.Callback
    ) {
        // Only camera, microphone and location may be requested from Android on a page's behalf.
        val allowed = setOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        // A null array, or any single permission outside that set, rejects the whole request
        // rather than just the extra entry.
        if (!active(session) || !canPresentPagePrompt(activity, controller, session) ||
            permissions == null || !permissions.all(allowed::contains)
        ) {
            callback.reject()
            return
        }
        val origin = HomeUrls.origin(state.current?.url.orEmpty())
        val epoch = controller.documentEpoch
        // The array is copied before it is forwarded. isCurrent stays true only while the same
        // session is active on the origin captured here and the document epoch has not moved. For
        // example, epoch 4 at request time and 5 after a reload makes it false.
        requestAndroid(permissions.toList().toTypedArray(), { active(session, origin) && controller.documentEpoch == epoch }, callback)
    }

    override fun onContentPermissionRequest(
        session: GeckoSession,
        perm: GeckoPermissionDelegate.ContentPermission
    ): GeckoResult<Int> {
        // This check runs before everything else, so a hidden or replaced session gets a deny even
        // for autoplay.
        if (!active(session)) return GeckoResult.fromValue(GeckoPermissionDelegate.ContentPermission.VALUE_DENY)
        // Autoplay is settled without a dialog: inaudible playback is always allowed and audible
        // playback always denied. Neither case depends on canPresentPagePrompt.
        if (perm.permission == GeckoPermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE) {
            return GeckoResult.fromValue(GeckoPermissionDelegate.ContentPermission.VALUE_ALLOW)
        }
        if (perm.permission == GeckoPermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE) {
            return GeckoResult.fromValue(GeckoPermissionDelegate.ContentPermission.VALUE_DENY)
        }
        if (!canPresentPagePrompt(activity, controller, session)) return GeckoResult.fromValue(GeckoPermissionDelegate.ContentPermission.VALUE_DENY)
        // Only these four permission kinds get a prompt; any other kind returns deny from inside
        // the when.
        val label = when (perm.permission) {
            GeckoPermissionDelegate.PERMISSION_GEOLOCATION ->
                state.text("доступ к местоположению", "location access")
            GeckoPermissionDelegate.PERMISSION_PERSISTENT_STORAGE ->
                state.text("хранение данных сайта на устройстве", "persistent storage on this device")
            GeckoPermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS ->
                state.text("воспроизведение защищённых аудио и видео", "protected audio and video playback")
            GeckoPermissionDelegate.PERMISSION_STORAGE_ACCESS ->
                state.text("использование данных для входа на этот сайт", "site data access for sign-in")
            else -> return GeckoResult.fromValue(GeckoPermissionDelegate.ContentPermission.VALUE_DENY)
        }
        // The result is returned still pending, and exactly one of the dialog's positive, negative
        // or cancel listeners completes it.
        val result = GeckoResult<Int>()
        val origin = HomeUrls.origin(state.current?.url.orEmpty())
        val epoch = controller.documentEpoch
        // The title shows the requesting URI's origin and falls back to the current page's origin
        // when that is null.
        val siteOrigin = HomeUrls.origin(perm.uri)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(siteOrigin ?: origin)
            .setMessage(state.text("Разрешить $label?", "Allow $label?"))
            .setPositiveButton(state.text("Разрешить", "Allow")) { _, _ ->
                result.complete(
                    if (active(session, origin) && controller.documentEpoch == epoch) {
                        // Allow is produced only if the staleness check still passes when the
                        // button is pressed; otherwise the click yields deny.
                        GeckoPermissionDelegate.ContentPermission.VALUE_ALLOW
                    } else {
                        GeckoPermissionDelegate.ContentPermission.VALUE_DENY
                    }
                )
            }
            .setNegativeButton(state.text("Запретить", "Deny")) { _, _ ->
                result.complete(GeckoPermissionDelegate.ContentPermission.VALUE_DENY)
            }
            .setOnCancelListener { result.complete(GeckoPermissionDelegate.ContentPermission.VALUE_DENY) }
            .create()
        showGlassDialog(activity, dialog)
        return result
    }

    override fun onMediaPermissionRequest(
        session: GeckoSession,
        uri: String,
        video: Array<GeckoPermissionDelegate.MediaSource>?,
        audio: Array<GeckoPermissionDelegate.MediaSource>?,
        callback: GeckoPermissionDelegate.MediaCallback
    ) {
        val origin = HomeUrls.origin(state.current?.url.orEmpty())
        val epoch = controller.documentEpoch
        // Only the first camera source and the first microphone source are used; other source
        // kinds are ignored.
        val camera = video?.firstOrNull { it.source == GeckoPermissionDelegate.MediaSource.SOURCE_CAMERA }
        val microphone = audio?.firstOrNull { it.source == GeckoPermissionDelegate.MediaSource.SOURCE_MICROPHONE }
        // Rejects when neither array is given, or when a given array has no matching source or the
        // app lacks the matching Android permission. This handler never asks Android itself. For
        // example, a video array holding no camera source rejects the request even if the audio
        // part would pass.
        if (!active(session) || !canPresentPagePrompt(activity, controller, session) ||
            (video == null && audio == null) ||
            (video != null && (camera == null || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) ||
            (audio != null && (microphone == null || ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED))
        ) {
            callback.reject()
            return
        }
        // Names only the devices actually requested; for example, both arrays give "camera and
        // microphone" in English.
        val requested = listOfNotNull(
            if (video != null) state.text("камере", "camera") else null,
            if (audio != null) state.text("микрофону", "microphone") else null
        ).joinToString(state.text(" и ", " and "))
        val dialog = AlertDialog.Builder(activity)
            .setTitle(HomeUrls.origin(uri))
            .setMessage(state.text("Разрешить доступ к $requested?", "Allow access to $requested?"))
            .setPositiveButton(state.text("Разрешить", "Allow")) { _, _ ->
                if (active(session, origin) && controller.documentEpoch == epoch) {
                    // One of the two may be null when only video or only audio was requested.
                    callback.grant(camera, microphone)
                } else {
                    callback.reject()
                }
            }
            .setNegativeButton(state.text("Запретить", "Deny")) { _, _ -> callback.reject() }
            .setOnCancelListener { callback.reject() }
            .create()
        showGlassDialog(activity, dialog)
    }
}
