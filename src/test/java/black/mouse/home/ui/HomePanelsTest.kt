package black.mouse.home.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import black.mouse.home.HomeApplication
import black.mouse.home.MainActivity
import black.mouse.home.enterHome
import black.mouse.home.screenshot
import black.mouse.home.identity.AccountProof
import black.mouse.home.model.SearchEngines
import black.mouse.home.settle
import black.mouse.home.update.ApkArchiveReader
import black.mouse.home.update.HomeUpdater
import black.mouse.home.update.UpdatePolicy
import black.mouse.home.vault.SiteLogin
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.WebExtension
import org.mozilla.geckoview.WebResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import black.mouse.home.engine.HomeUploadStoreTest
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import standin.AccountServer
import standin.SuggestionServer
import standin.UpdateFeedServer

/** The home screen's panels and chrome, driven the way a user does through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomePanelsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val activity get() = compose.activity
    private val home get() = compose.activity.home
    private val stops = mutableListOf<() -> Unit>()

    @After fun stop() {
        stops.forEach { it() }
        System.clearProperty("black.mouse.home.peers")
    }

    private fun peers(vararg pairs: Pair<String, String>) =
        System.setProperty("black.mouse.home.peers", pairs.joinToString(",") { "${it.first} ${it.second}" })

    private fun tap(tag: String) {
        compose.waitUntil(5_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performClick()
        compose.waitForIdle()
    }

    private fun open(address: String) {
        val field = if (activity.controller.activeSession == null) "start_address" else "address_bar"
        compose.onNodeWithTag(field).performTextInput(address)
        compose.onNodeWithTag(field).performImeAction()
        compose.waitForIdle()
    }

    private fun findEdit(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findEdit(group.getChildAt(it)) } }

    /** Types into the password dialog MainActivity shows and presses OK. */
    private var answered: AlertDialog? = null

    private fun answerPassword(password: String) {
        compose.settle { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== answered && it.isShowing } }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        answered = dialog
        compose.runOnUiThread {
            findEdit(dialog.window!!.decorView)!!.setText(password)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        compose.waitForIdle()
    }

    @Test
    fun aChosenSearchEngineIsUsedForQueriesAndTheThemeIsChosen() {
        compose.enterHome()
        tap("home_menu"); tap("menu_settings"); tap("settings_search"); tap("engine_duckduckgo")
        tap("settings_customize"); tap("theme_dark")
        assertEquals("dark", home.theme)
        tap("panel_close")
        open("mouse cheese")
        assertEquals(SearchEngines.searchUrl("mouse cheese", "duckduckgo"), activity.controller.activeSession?.uri)
    }

    @Test
    fun suggestionsShowUnderTheAddressBarForAQueryButNotForAnAddressOrASecret() {
        val server = SuggestionServer(listOf("mouse cheese", "mouse trap", "moose"))
        stops += server::stop
        peers("https://www.google.com/complete/search" to "${server.origin}/complete/search")
        compose.enterHome()
        open("https://start.example/")
        compose.onNodeWithTag("address_bar").performTextClearance()
        compose.onNodeWithTag("address_bar").performTextInput("mou")
        runBlocking {
            assertEquals(listOf("mouse cheese", "mouse trap"), activity.suggestions.suggest("mou"))
            assertEquals(emptyList<String>(), activity.suggestions.suggest("mouse.example/trap"))
            assertEquals(emptyList<String>(), activity.suggestions.suggest("password hunter2"))
        }
        compose.settle { compose.onAllNodesWithTag("suggestion_1").fetchSemanticsNodes().isNotEmpty() }
        tap("suggestion_1")
        assertEquals(SearchEngines.searchUrl("mouse trap", "google"), activity.controller.activeSession?.uri)
    }

    @Test
    fun adBlockingIsTurnedOffForOneSite() {
        compose.enterHome()
        // The built-in extension's background side, acknowledging each setting.
        compose.runOnUiThread {
            (activity.application as HomeApplication).runtime.webExtensionController.get("mouse-filter@mouse.black")
                .connect("mouse_filters", null, true, object : WebExtension.PortDelegate {
                    override fun onPortMessage(message: Any, port: WebExtension.Port) {
                        message as JSONObject
                        if (message.getString("type") == "settings") port.deliver(JSONObject().put("type", "ready").put("revision", message.getLong("revision")))
                    }
                })!!.deliver(JSONObject().put("type", "hello"))
        }
        open("https://ads.example/page")
        tap("home_menu"); tap("menu_site"); tap("site_protection"); tap("protection_site")
        assertTrue(activity.controller.filter.isSiteExcluded("https://ads.example/other"))
        assertFalse(activity.controller.filter.isSiteExcluded("https://news.example/"))
    }

    @Test
    fun theOverviewListsTheRoomsWindowsAndSelectingOneMakesItActive() {
        compose.enterHome()
        open("https://first.example/")
        val first = home.activeWindowId
        tap("home_new_window")
        open("https://second.example/")
        tap("home_windows")
        assertTrue(activity.controller.overviewVisible)
        tap("window_$first")
        assertEquals(first, home.activeWindowId)
        assertEquals("https://first.example/", activity.controller.activeSession?.uri)
    }

    @Test
    fun aPageDownloadIsSavedListedWithItsSizeAndOpened() {
        compose.enterHome()
        open("https://files.example/")
        val session = activity.controller.activeSession!!
        val body = ByteArray(3000) { it.toByte() }
        compose.runOnUiThread {
            session.contentDelegate!!.onExternalResponse(session, WebResponse("https://files.example/report.pdf", 200, emptyMap(), body.inputStream()))
        }
        val target = File(activity.filesDir, "report.pdf")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        compose.runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target))) }
        compose.settle { activity.downloads.single().complete }
        assertEquals(3000L, activity.downloads.single().written)
        assertTrue(body.contentEquals(target.readBytes()))
        tap("home_menu"); tap("menu_saved"); tap("saved_downloads")
        compose.onNodeWithText("report.pdf").assertExists()
        compose.onNodeWithText("Saved on device").assertExists()
        compose.onNodeWithContentDescription("Open file").performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.fromFile(target), view.data)
    }

    @Test
    fun aFilePromptIsAnsweredWithThePreparedFiles() {
        val folder = File(activity.filesDir, "documents").apply { mkdirs() }
        Robolectric.buildContentProvider(HomeUploadStoreTest.Documents::class.java).create("documents").get().folder = folder
        File(folder, "a").writeText("first")
        compose.enterHome()
        open("https://upload.example/")
        val session = activity.controller.activeSession!!
        val prompt = FilePrompt("f", null, FilePrompt.Type.MULTIPLE, arrayOf("text/plain"))
        var answer: GeckoResult<PromptResponse>? = null
        compose.runOnUiThread { answer = session.promptDelegate!!.onFilePrompt(session, prompt) }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        compose.runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://documents/a?name=notes.txt"))) }
        compose.settle { answer!!.poll() != null }
        val files = (answer!!.poll()!!.value as Array<*>).map { File((it as Uri).path!!) }
        assertEquals(listOf("notes.txt"), files.map { it.name })
        assertEquals("first", files.single().readText())
    }

    @Test
    fun signUpSyncUnlockPasswordsAndSignOut() {
        val server = AccountServer(File("src/main/assets/mouse-avatars/manifest.json"))
        stops += server::stop
        peers(AccountProof.SERVER_ORIGIN to server.origin, AccountProof.SERVER_PUBLIC_KEY to server.publicKey)
        compose.enterHome()
        tap("home_menu"); tap("menu_account")
        compose.onNodeWithTag("account_name").performTextInput("Ann")
        compose.onNodeWithTag("account_password").performTextInput("correct horse battery staple")
        tap("account_submit")
        compose.settle { home.profileKey.startsWith("account-") && activity.vault.state.value.unlocked }
        compose.onNodeWithTag("account_signed_in").assertExists()
        tap("panel_close")

        // Sync now reaches the account server.
        compose.runOnUiThread { home.bookmark("https://kept.example/", "Kept") }
        tap("home_menu"); tap("menu_settings"); tap("settings_sync"); tap("sync_now")
        compose.settle { activity.configSync()!!.state.value.lastSyncedAt != null }
        tap("panel_close")

        // A saved login: the locked vault asks for the password; a wrong one keeps it locked.
        runBlocking { activity.vault.save(SiteLogin(origin = "https://mail.example", username = "ann", password = "s3cret")) }
        activity.vault.lock()
        tap("home_menu"); tap("menu_saved"); tap("saved_passwords"); tap("passwords_unlock")
        answerPassword("a wrong password here")
        // The attempt ends with the vault still locked and the button ready again.
        compose.settle { compose.onAllNodes(hasTestTag("passwords_unlock") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(activity.vault.state.value.unlocked)
        tap("passwords_unlock")
        answerPassword("correct horse battery staple")
        compose.settle { activity.vault.state.value.unlocked }
        compose.settle { compose.onAllNodesWithText("mail.example").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("mail.example").performClick()
        compose.settle { compose.onAllNodesWithTag("password_revealed").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("password_revealed").assertTextEquals("ann · s3cret")
        compose.onNodeWithContentDescription("Delete password").performClick()
        tap("password_remove_confirm")
        compose.settle { compose.onAllNodesWithText("mail.example").fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<SiteLogin>(), runBlocking { activity.vault.list() })
        tap("panel_close")

        tap("home_menu"); tap("menu_account"); tap("account_sign_out")
        compose.settle { home.profileKey.startsWith("guest-") }
    }

    @Test
    fun privateModeKeepsTheWindowOutOfScreenshots() {
        compose.enterHome()
        compose.runOnUiThread { activity.controller.open("https://secret.example/", true, true) }
        compose.waitForIdle()
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        compose.runOnUiThread { activity.controller.closePrivate() }
        compose.waitForIdle()
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test
    @Config(shadows = [ApkArchiveReader::class])
    fun theUpdatesPanelChecksTheLocalUpdateServer() {
        val server = UpdateFeedServer(File("target/update-stand-in"), File("src/main/AndroidManifest.xml"), File("src/main/res"), 666, "6.0.66")
        stops += server::stop
        peers(UpdatePolicy.FEED to server.feedUrl(), UpdatePolicy.SIGNER to server.signerSha256,
            "https://github.com/example-owner/example-releases/releases/download/" to server.releaseRoot())
        // The installed app is signed with the release key.
        val release = activity.packageManager.getPackageArchiveInfo(server.apk.path, 0)!!
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = release.signingInfo
        compose.enterHome()
        tap("home_menu"); tap("menu_settings"); tap("settings_updates"); tap("update_check")
        runCatching { compose.settle { HomeUpdater.state(activity).value.phase == "available" } }.onFailure { error(HomeUpdater.state(activity).value.toString()) }
        compose.onNodeWithTag("update_download").assertExists()
    }
}
