/*
 * Drives MainActivity through its Compose UI under Robolectric: tests tap tagged nodes, then
 * assert on the activity's controller, home model, vault, account and window state. Each test
 * starts with compose.enterHome and most open an address through the start or address field.
 * Helpers wait for a tag before tapping it, answer the password AlertDialog and pick avatars.
 * Local account, suggestion and update feed servers are wired in through the
 * black.mouse.home.peers system property. Each server's stop goes into stops, which runs after
 * every test before the property is cleared.
 */
package black.mouse.home.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.Lifecycle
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
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import black.mouse.home.HomeApplication
import black.mouse.home.MainActivity
import black.mouse.home.enterHome
import black.mouse.home.screenshot
import black.mouse.home.identity.AccountProof
import black.mouse.home.model.SearchEngines
import black.mouse.home.settle
import black.mouse.home.update.ApkArchiveReader
import black.mouse.home.update.HomeUpdateService
import black.mouse.home.update.HomeUpdater
import black.mouse.home.update.UpdatePolicy
import black.mouse.home.vault.SiteLogin
import black.mouse.home.engine.HomePreviewKey
import java.io.ByteArrayOutputStream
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
import org.mozilla.geckoview.GeckoSession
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
    /**
     * These are getters, so every use reads compose.activity again, and after scenario.recreate
     * they point at the new activity.
     */
    private val activity get() = compose.activity
    private val home get() = compose.activity.home
    /**
     * Cleanup actions, such as server stop functions, registered by tests and run in order after
     * each test.
     */
    private val stops = mutableListOf<() -> Unit>()

    /**
     * Runs every registered cleanup, then removes the peers property so the next test starts
     * without overrides.
     */
    @After fun stop() {
        stops.forEach { it() }
        System.clearProperty("black.mouse.home.peers")
    }

    /**
     * Writes each pair as its two values separated by a space and joins the pairs with commas; for
     * example ("a" to "b", "c" to "d") becomes "a b,c d". A later call replaces the whole
     * property, so a second accountServer displaces the first.
     */
    private fun peers(vararg pairs: Pair<String, String>) =
        System.setProperty("black.mouse.home.peers", pairs.joinToString(",") { "${it.first} ${it.second}" })

    /** A Mouse ID account server on this machine, pinned by the setting in place of any earlier one. */
    private fun accountServer() = AccountServer(File("src/main/assets/mouse-avatars/manifest.json")).also { server ->
        stops += server::stop
        // Sets this server's origin and public key under AccountProof's two names; the server
        // itself is built from the app's avatar manifest asset.
        peers(AccountProof.SERVER_ORIGIN to server.origin, AccountProof.SERVER_PUBLIC_KEY to server.publicKey)
    }

    /**
     * Waits up to five seconds for the tag, so nodes that appear after recomposition or background
     * work are found. It then clicks and waits for idle so the next step sees the result.
     */
    private fun tap(tag: String) {
        compose.waitUntil(5_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performClick()
        compose.waitForIdle()
    }

    private fun open(address: String) {
        // Uses the start page's field when no page session is active and the toolbar's address bar
        // otherwise; the IME action submits the typed text.
        val field = if (activity.controller.activeSession == null) "start_address" else "address_bar"
        compose.onNodeWithTag(field).performTextInput(address)
        compose.onNodeWithTag(field).performImeAction()
        compose.waitForIdle()
    }

    /**
     * Depth-first search through the view tree that returns the first EditText, or null when there
     * is none; it finds the password field inside the dialog's decor view.
     */
    private fun findEdit(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findEdit(group.getChildAt(it)) } }

    /** Types into the password dialog MainActivity shows and presses OK. */
    private var answered: AlertDialog? = null

    /**
     * Waits for a showing dialog that differs from the one answered last, because
     * getLatestAlertDialog can still return an already answered dialog; without the check a second
     * call could type into the old one.
     */
    private fun answerPassword(password: String) {
        compose.settle { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== answered && it.isShowing } }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        answered = dialog
        // Setting the text and clicking OK happen on the UI thread, which owns the dialog's views.
        compose.runOnUiThread {
            findEdit(dialog.window!!.decorView)!!.setText(password)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        compose.waitForIdle()
    }

    /**
     * Picks an engine and the dark theme in settings, checks that a plain query goes to that
     * engine's search URL, then recreates the activity to show the engine choice survives.
     */
    @Test
    fun aChosenSearchEngineIsUsedForQueriesAndTheThemeIsChosen() {
        compose.enterHome()
        tap("home_menu"); tap("menu_settings"); tap("settings_search"); tap("engine_duckduckgo")
        tap("settings_customize"); tap("theme_dark")
        assertEquals("dark", home.theme)
        tap("panel_close")
        open("mouse cheese")
        assertEquals(SearchEngines.searchUrl("mouse cheese", "duckduckgo"), activity.controller.activeSession?.uri)
        // Recreation builds a new MainActivity, and home is read again through the getter, so the
        // last assertion sees the restored choice rather than the old instance's field.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertEquals("duckduckgo", home.searchEngine)
    }

    @Test
    fun suggestionsShowUnderTheAddressBarForAQueryButNotForAnAddressOrASecret() {
        val server = SuggestionServer(listOf("mouse cheese", "mouse trap", "moose"))
        stops += server::stop
        // Points the default suggestion endpoint at the local server, which holds three phrases.
        peers("https://www.google.com/complete/search" to "${server.origin}/complete/search")
        compose.enterHome()
        open("https://start.example/")
        compose.onNodeWithTag("address_bar").performTextClearance()
        compose.onNodeWithTag("address_bar").performTextInput("mou")
        // Only phrases starting with the typed prefix come back: "moose" does not start with
        // "mou", so two of the three return. Address-like input and input containing the word
        // password get no suggestions.
        runBlocking {
            assertEquals(listOf("mouse cheese", "mouse trap"), activity.suggestions.suggest("mou"))
            assertEquals(emptyList<String>(), activity.suggestions.suggest("mouse.example/trap"))
            assertEquals(emptyList<String>(), activity.suggestions.suggest("password hunter2"))
        }
        compose.settle { compose.onAllNodesWithTag("suggestion_1").fetchSemanticsNodes().isNotEmpty() }
        // suggestion_1 is the second row, so the tap searches for "mouse trap" with the default
        // engine.
        tap("suggestion_1")
        assertEquals(SearchEngines.searchUrl("mouse trap", "google"), activity.controller.activeSession?.uri)
    }

    @Test
    fun thePageMenuFindsTextReloadsFromOriginAndOpensTheReader() {
        compose.enterHome()
        open("https://find.example/")
        val session = activity.controller.activeSession!!
        tap("page_menu"); tap("page_find")
        compose.onNodeWithTag("find_query").performTextInput("cheese")
        compose.waitForIdle()
        // The page has no matching content, so the count reads 0/0, but the finder has still
        // received the query.
        compose.onNodeWithTag("find_count").assertTextEquals("0/0")
        // Polling the finder reports the search string it last received; it is "cheese" while the
        // bar is open and null after find_close.
        assertEquals("cheese", session.finder.find(null, 0).poll()!!.searchString)
        tap("find_close")
        compose.onNodeWithTag("find_query").assertDoesNotExist()
        assertEquals(null, session.finder.find(null, 0).poll()!!.searchString)

        tap("page_menu"); tap("page_reload_origin")
        // Reload from origin has to pass the bypass-cache flag, which the session records as its
        // last load flags.
        assertEquals(GeckoSession.LOAD_FLAGS_BYPASS_CACHE, session.lastLoadFlags)
        // The reader label appears when the reader opens and goes away when the original page is
        // restored, and no error status is left behind.
        tap("page_menu"); tap("page_reader")
        compose.onNodeWithText("Reader mode").assertExists()
        tap("page_menu"); tap("page_original")
        compose.onNodeWithText("Reader mode").assertDoesNotExist()
        assertEquals(null, activity.controller.currentStatus.error)
    }

    @Test
    fun aRefusedOrRepeatedAddressLeavesNoStopAndHistoryRowsKeepTheirOwnTitles() {
        compose.enterHome()
        open("https://alpha.example/")
        // Acts as the engine reporting a title for the first page, so its history row can carry
        // that title.
        compose.runOnUiThread { activity.controller.activeSession!!.let { it.contentDelegate!!.onTitleChange(it, "Alpha") } }
        compose.onNodeWithTag("address_bar").performTextClearance()
        open("https://beta.example/")
        // A javascript: address is refused, and reopening the current address starts no new load.
        // In both cases no stop button shows and loading stays false.
        for (address in listOf("javascript:alert(1)", "https://beta.example/")) {
            compose.onNodeWithTag("address_bar").performTextClearance()
            open(address)
            compose.onNodeWithTag("address_stop").assertDoesNotExist()
            assertFalse(activity.controller.currentStatus.loading)
        }
        // The second page's title is set only after the repeated open. History lists the newest
        // first, and each row keeps the title it got while current.
        compose.runOnUiThread { activity.controller.activeSession!!.let { it.contentDelegate!!.onTitleChange(it, "Beta") } }
        tap("home_menu"); tap("menu_saved"); tap("saved_history")
        assertEquals(listOf("Beta" to "https://beta.example/", "Alpha" to "https://alpha.example/"), home.history.map { it.title to it.url })
        compose.onNodeWithText("Beta").assertExists()
    }

    @Test
    fun aPagesColoursReachTheSystemBarsAndItsScrollHidesTheControls() {
        compose.enterHome()
        open("https://colours.example/")
        val session = activity.controller.activeSession!!
        // The page's content script answers the appearance config with its colours.
        compose.runOnUiThread {
            (activity.application as HomeApplication).runtime.webExtensionController.get("mouse-filter@mouse.black")
                .connect("mouse_page_appearance", session, true, object : WebExtension.PortDelegate {
                    // Replies only to a page-appearance-config message, echoing its revision and
                    // giving a top and a bottom colour.
                    override fun onPortMessage(message: Any, port: WebExtension.Port) {
                        message as JSONObject
                        if (message.getString("type") == "page-appearance-config") port.deliver(JSONObject().put("type", "page-appearance")
                            .put("revision", message.getLong("revision")).put("top", "#112233").put("bottom", "#445566"))
                    }
                })
        }
        compose.waitForIdle()
        // The top colour #112233 becomes the opaque status bar colour 0xFF112233.
        assertEquals(0xFF112233.toInt(), activity.window.statusBarColor)
        // The navigation bar colour while the controls are still shown, kept to compare after they
        // return.
        val chrome = activity.window.navigationBarColor
        // A 400 pixel scroll hides the browser controls; only then does the bottom page colour,
        // 0xFF445566, reach the navigation bar.
        compose.runOnUiThread { session.scrollDelegate!!.onScrollChanged(session, 0, 400) }
        compose.waitForIdle()
        assertFalse(activity.controller.browserControlsVisible)
        assertEquals(0xFF445566.toInt(), activity.window.navigationBarColor)
        // Swiping down on the page shows the controls again and restores the earlier navigation
        // bar colour.
        compose.onNodeWithTag("page_surface").performTouchInput { swipeDown() }
        compose.waitForIdle()
        assertTrue(activity.controller.browserControlsVisible)
        assertEquals(chrome, activity.window.navigationBarColor)
    }

    @Test
    fun adBlockingIsTurnedOffForOneSite() {
        compose.enterHome()
        // The built-in extension's background side, acknowledging each setting.
        compose.runOnUiThread {
            (activity.application as HomeApplication).runtime.webExtensionController.get("mouse-filter@mouse.black")
                .connect("mouse_filters", null, true, object : WebExtension.PortDelegate {
                    // Answers each settings message with ready and the same revision; the hello is
                    // delivered once, right after connecting.
                    override fun onPortMessage(message: Any, port: WebExtension.Port) {
                        message as JSONObject
                        if (message.getString("type") == "settings") port.deliver(JSONObject().put("type", "ready").put("revision", message.getLong("revision")))
                    }
                })!!.deliver(JSONObject().put("type", "hello"))
        }
        open("https://ads.example/page")
        tap("home_menu"); tap("menu_site"); tap("site_protection"); tap("protection_site")
        // The exclusion covers the whole site: another path on the same host is excluded, and a
        // different host is not.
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
        // Selecting the first window's tile makes it active again and brings back its session at
        // the first address.
        tap("window_$first")
        assertEquals(first, home.activeWindowId)
        assertEquals("https://first.example/", activity.controller.activeSession?.uri)
    }

    @Test
    fun aPageDownloadIsSavedListedWithItsSizeAndOpened() {
        compose.enterHome()
        open("https://files.example/")
        val session = activity.controller.activeSession!!
        // 3000 bytes whose values run 0 to 255 and repeat, so the file check compares content as
        // well as length.
        val body = ByteArray(3000) { it.toByte() }
        compose.runOnUiThread {
            // An external response starts a download, which asks for a save location with
            // ACTION_CREATE_DOCUMENT.
            session.contentDelegate!!.onExternalResponse(session, WebResponse("https://files.example/report.pdf", 200, emptyMap(), body.inputStream()))
        }
        val target = File(activity.filesDir, "report.pdf")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // Answers the create-document request with a file URI in filesDir, as a user's pick would;
        // the download then writes all 3000 bytes there.
        compose.runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target))) }
        compose.settle { activity.downloads.single().complete }
        assertEquals(3000L, activity.downloads.single().written)
        assertTrue(body.contentEquals(target.readBytes()))
        tap("home_menu"); tap("menu_saved"); tap("saved_downloads")
        compose.onNodeWithText("report.pdf").assertExists()
        compose.onNodeWithText("Saved on device").assertExists()
        // Open file launches ACTION_VIEW on the same file URI.
        compose.onNodeWithContentDescription("Open file").performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.fromFile(target), view.data)
    }

    @Test
    fun aFilePromptIsAnsweredWithThePreparedFiles() {
        val folder = File(activity.filesDir, "documents").apply { mkdirs() }
        // Registers HomeUploadStoreTest's Documents provider under the documents authority, backed
        // by this folder, so the content URI below reaches file a.
        Robolectric.buildContentProvider(HomeUploadStoreTest.Documents::class.java).create("documents").get().folder = folder
        File(folder, "a").writeText("first")
        compose.enterHome()
        open("https://upload.example/")
        val session = activity.controller.activeSession!!
        // A MULTIPLE prompt accepting text/plain; its answer is a GeckoResult that the test polls.
        val prompt = FilePrompt("f", null, FilePrompt.Type.MULTIPLE, arrayOf("text/plain"))
        var answer: GeckoResult<PromptResponse>? = null
        compose.runOnUiThread { answer = session.promptDelegate!!.onFilePrompt(session, prompt) }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The URI names file a and carries name=notes.txt. The copy handed back takes that name,
        // while its contents come from a.
        compose.runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://documents/a?name=notes.txt"))) }
        compose.settle { answer!!.poll() != null }
        // The response value is an array of Uris whose paths are local file copies.
        val files = (answer!!.poll()!!.value as Array<*>).map { File((it as Uri).path!!) }
        assertEquals(listOf("notes.txt"), files.map { it.name })
        assertEquals("first", files.single().readText())
        // Closing the window lets its upload copies go.
        val window = home.activeWindowId
        // Closing the window deletes its upload copies, so the copy no longer exists.
        tap("home_windows"); tap("window_close_$window")
        assertFalse(files.single().exists())
    }

    /**
     * Opens the picker from the Mouse ID panel and saves preset until the panel shows it. The picker
     * may still be loading the account's avatars, so the preset is chosen again until Save takes it.
     */
    private fun chooseAvatar(preset: String) {
        tap("profile_choose_mouse")
        compose.settle {
            // Save is checked first, so a pass that already chose the preset saves instead of
            // choosing again; each pass ends by checking for profile_avatar_selected.
            val save = compose.onAllNodes(hasTestTag("avatar_choose") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
            if (save) compose.onNodeWithTag("avatar_choose").performClick()
            else if (compose.onAllNodesWithTag("avatar_option_$preset").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithTag("avatar_option_$preset").performClick()
            compose.onAllNodesWithTag("profile_avatar_selected").fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Creates Ann's Mouse ID from the open account panel and waits for her unlocked vault. */
    private fun signUp() {
        compose.onNodeWithTag("account_name").performTextInput("Ann")
        compose.onNodeWithTag("account_password").performTextInput("correct horse battery staple")
        tap("account_submit")
        // Sign-up counts as done once the profile key switches to an account- key and the vault
        // reports unlocked.
        compose.settle { home.profileKey.startsWith("account-") && activity.vault.state.value.unlocked }
    }

    @Test
    fun signUpSyncUnlockPasswordsAndSignOut() {
        accountServer()
        compose.enterHome()
        tap("home_menu"); tap("menu_account")
        // A guest's preset is saved on this device and shows in the Mouse ID panel.
        chooseAvatar("mouse-m02-oleg")
        // Submitting with an empty name is refused with this error before any sign-up.
        tap("account_submit")
        compose.onNodeWithTag("account_error").assertTextEquals("Enter your name")
        signUp()
        compose.onNodeWithTag("account_signed_in").assertExists()
        // The account saves a preset on the server, and the panel shows it.
        chooseAvatar("mouse-m01-ivan")
        assertTrue(activity.account.state.value.avatar != null)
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
        // Tapping the site reveals the login as the username and password joined by a middle dot.
        compose.onNodeWithText("mail.example").performClick()
        compose.settle { compose.onAllNodesWithTag("password_revealed").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("password_revealed").assertTextEquals("ann · s3cret")
        // A lock forgets the revealed password.
        compose.runOnUiThread { activity.vault.lock() }
        tap("passwords_unlock")
        answerPassword("correct horse battery staple")
        compose.settle { activity.vault.state.value.unlocked && compose.onAllNodesWithText("mail.example").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("password_revealed").assertDoesNotExist()
        // A removal confirmed after a lock fails; the unlock drops its error, and the removal then goes through.
        compose.onNodeWithContentDescription("Delete password").performClick()
        compose.runOnUiThread { activity.vault.lock() }
        tap("password_remove_confirm")
        compose.settle { compose.onAllNodesWithText("Unlock passwords first").fetchSemanticsNodes().isNotEmpty() }
        tap("passwords_unlock")
        answerPassword("correct horse battery staple")
        compose.settle { activity.vault.state.value.unlocked && compose.onAllNodesWithText("mail.example").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Unlock passwords first").assertDoesNotExist()
        compose.onNodeWithContentDescription("Delete password").performClick()
        tap("password_remove_confirm")
        compose.settle { compose.onAllNodesWithText("mail.example").fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<SiteLogin>(), runBlocking { activity.vault.list() })
        tap("panel_close")

        // The numeric account id is kept for signing in again after sign-out returns to a guest
        // profile.
        val number = activity.account.state.value.accountId!!
        tap("home_menu"); tap("menu_account"); tap("account_sign_out")
        compose.settle { home.profileKey.startsWith("guest-") }

        // Signing in again by number.
        tap("home_menu"); tap("menu_account"); tap("account_mode_sign_in"); tap("account_submit")
        // Sign-in mode needs the number, and an empty submit gives this error.
        compose.onNodeWithTag("account_error").assertTextEquals("Enter your Mouse ID number")
        compose.onNodeWithTag("account_number").performTextInput("$number")
        compose.onNodeWithTag("account_password").performTextInput("correct horse battery staple")
        tap("account_submit")
        // Sign-in succeeds when the profile key becomes account- followed by the same number.
        compose.settle { home.profileKey == "account-$number" }
    }

    @Test
    fun aGuestHomeOpensFromTheLockedScreenWithItsOwnVaultAndAStartPage() {
        accountServer()
        compose.enterHome()
        // Signed up from the panel while a page is open; the new account is then offered an avatar.
        open("https://guest.example/")
        tap("home_menu"); tap("menu_account")
        signUp()
        // One close for each panel still open after sign-up.
        tap("panel_close"); tap("panel_close")
        open("https://account.example/")
        // Another server's key is pinned now, so the saved sign-in no longer verifies.
        accountServer()
        // On recreation the saved sign-in fails to verify against the newly set key. Startup stays
        // locked and offers a guest restore.
        compose.activityRule.scenario.recreate()
        // Cancel leaves startup locked; only confirming opens a guest profile.
        tap("restore_guest"); tap("restore_guest_cancel")
        assertTrue(activity.startupLocked)
        tap("restore_guest"); tap("restore_guest_confirm")
        compose.settle { home.profileKey.startsWith("guest-") && !activity.startupLocked }
        // The vault follows the new guest profile, and the home shows the start page with no page
        // session.
        assertEquals(home.profileKey, activity.vault.profileKey)
        assertEquals("mouse://start", home.current!!.url)
        assertEquals(null, activity.controller.activeSession)
    }

    @Test
    fun anInstalledAppShowsLaunchesAndIsRemoved() {
        compose.enterHome()
        open("https://app.example/start")
        val session = activity.controller.activeSession!!
        // Reports a manifest whose start_url is relative; the installed app resolves it against
        // the page's host, giving the /app path there.
        compose.runOnUiThread { session.contentDelegate!!.onWebAppManifest(session, JSONObject().put("name", "Cheese").put("start_url", "/app")) }
        tap("home_menu"); tap("menu_apps"); tap("apps_install_current")
        val app = home.webApps.single()
        tap("home_menu"); tap("menu_apps")
        compose.onNodeWithText("Cheese").assertExists()
        tap("app_item_${app.id}")
        assertEquals("https://app.example/app", activity.controller.activeSession?.uri)
        tap("home_menu"); tap("menu_apps")
        // A long press on the item opens its menu with Remove.
        compose.onNodeWithTag("app_item_${app.id}").performTouchInput { longClick() }
        compose.onNodeWithText("Remove").performClick()
        compose.waitForIdle()
        assertTrue(home.webApps.isEmpty())
    }

    @Test
    fun privateModeKeepsTheWindowOutOfScreenshots() {
        compose.enterHome()
        tap("home_private_window")
        assertTrue(home.privateMode)
        open("https://secret.example/")
        // Masks FLAG_SECURE out of the window flags. It is set while private mode is on, and back
        // leaves private mode and clears it.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        // A page opened in private mode leaves no history row.
        assertTrue(home.history.none { it.url == "https://secret.example/" })
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertFalse(home.privateMode)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test
    fun aWindowClosesFromItsTileAndMovesIntoARoomThatIsMadeAndRenamed() {
        compose.enterHome()
        open("https://one.example/")
        val one = home.activeWindowId
        tap("home_new_window")
        open("https://two.example/")
        val two = home.activeWindowId
        tap("home_windows")
        tap("window_close_$one")
        // Closing from the tile removes the window from home.windows.
        assertTrue(home.windows.none { it.id == one })

        // A new room is appended after the first one and becomes the active room.
        tap("room_add")
        compose.onNodeWithTag("room_name").performTextInput("Kitchen")
        tap("room_name_save")
        assertEquals(listOf("Kitchen"), home.rooms.drop(1).map { it.name })
        val kitchen = home.rooms[1].id
        assertEquals(kitchen, home.activeRoomId)
        tap("room_rename")
        compose.onNodeWithTag("room_name").performTextClearance()
        compose.onNodeWithTag("room_name").performTextInput("Den")
        tap("room_name_save")
        assertEquals("Den", home.rooms[1].name)

        // Back in the first room, the window moves into the new one and the pager follows it.
        compose.onNodeWithTag("home_rooms").performTouchInput { swipeRight() }
        compose.waitForIdle()
        assertEquals(home.rooms[0].id, home.activeRoomId)
        // Moves the second window from its tile into the renamed room, whose name and tile are
        // then shown.
        tap("window_move_$two"); tap("move_to_$kitchen")
        assertEquals(kitchen, home.windows.single { it.id == two }.roomId)
        compose.onNodeWithText("Den").assertIsDisplayed()
        compose.onNodeWithTag("window_$two").assertIsDisplayed()
    }

    @Test
    fun theRoomGridShowsTwelveTilesThenTheOverflowAndAnAddTileWhileThereIsRoom() {
        compose.enterHome()
        val room = home.activeRoomId
        // Opens thirteen page windows; filtering out start pages leaves them in opening order.
        compose.runOnUiThread { repeat(13) { home.newWindow(false, "https://n$it.example/") } }
        tap("home_windows")
        val pages = home.windows.filter { it.url != "mouse://start" }
        val grid = compose.onNodeWithTag("room_grid_$room")
        // The twelfth page, index 11, is a regular tile, and the thirteenth, index 12, is reached
        // through the overflow entry. The add tile is absent while the grid is full.
        grid.performScrollToNode(hasTestTag("window_${pages[11].id}"))
        grid.performScrollToNode(hasTestTag("home_overflow_window_${pages[12].id}"))
        compose.onAllNodesWithTag("room_add_window_$room").assertCountEquals(0)
        compose.onAllNodesWithTag("window_${pages[12].id}").assertCountEquals(1)

        // Closing two pages frees room, so the add tile appears; tapping it opens a start page in
        // the same room.
        tap("window_close_${pages[12].id}")
        grid.performScrollToNode(hasTestTag("window_${pages[11].id}"))
        tap("window_close_${pages[11].id}")
        grid.performScrollToNode(hasTestTag("room_add_window_$room"))
        tap("room_add_window_$room")
        assertEquals("mouse://start", home.current!!.url)
        assertEquals(room, home.current!!.roomId)
    }

    @Test
    fun theOverviewKeepsNoBlankCaptureAndShowsStoredPreviewsAfterARestart() {
        compose.enterHome()
        open("https://first.example/")
        val first = home.current!!
        tap("home_new_window")
        open("https://second.example/")
        // The page on screen and the waiting window off screen are captured; this host's copies
        // hold no picture, so nothing is kept.
        tap("home_windows")
        // Waits until no capture is pending. The first window's key then has nothing stored, and
        // no in-memory preview is kept.
        compose.settle { activity.controller.waitingPreviews.isEmpty() }
        assertTrue(activity.controller.previews.isEmpty())
        val key = HomePreviewKey.of(home.profileKey, first)!!
        assertEquals(null, activity.controller.previewStore.read(key))

        // A stored preview with content shows on its card, and again after a restart.
        val pixels = Bitmap.createBitmap(36, 72, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED); setPixel(0, 0, Color.BLUE) }
        assertTrue(activity.controller.previewStore.write(key, ByteArrayOutputStream().also { pixels.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()))
        // Tapping the overview twice reopens it, and the card then shows the stored preview.
        tap("home_windows"); tap("home_windows")
        compose.settle { compose.onAllNodesWithTag("window_preview_${first.id}", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // After recreation the preview is found again from the store; useUnmergedTree reaches the
        // tag inside the merged card.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        tap("home_windows")
        compose.settle { compose.onAllNodesWithTag("window_preview_${first.id}", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @Config(shadows = [ApkArchiveReader::class])
    fun theUpdatesPanelChecksTheLocalUpdateServer() {
        // Serves a package built from the app's manifest and resources with version code 666 and
        // version name 6.0.66.
        val server = UpdateFeedServer(File("target/update-stand-in"), File("src/main/AndroidManifest.xml"), File("src/main/res"), 666, "6.0.66")
        stops += server::stop
        // Redirects the feed, the signer digest and the release download root to the local server.
        peers(UpdatePolicy.FEED to server.feedUrl(), UpdatePolicy.SIGNER to server.signerSha256,
            "https://github.com/example-owner/example-releases/releases/download/" to server.releaseRoot())
        // The installed app is signed with the release key.
        val release = activity.packageManager.getPackageArchiveInfo(server.apk.path, 0)!!
        // Copies the served package's signing info onto the installed package so the signer check
        // can match.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = release.signingInfo
        compose.enterHome()
        tap("home_menu"); tap("menu_settings"); tap("settings_updates"); tap("update_check")
        // On timeout the test fails with the updater state's text instead of a bare settle
        // failure.
        runCatching { compose.settle { HomeUpdater.state(activity).value.phase == "available" } }.onFailure { error(HomeUpdater.state(activity).value.toString()) }
        tap("update_download")
        compose.settle { HomeUpdater.state(activity).value.phase == "downloading" }
        // The download runs in HomeUpdateService. The test takes the started service intent and
        // runs the service for one command.
        Robolectric.buildService(HomeUpdateService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
        compose.settle { HomeUpdater.state(activity).value.phase == "ready" }
        val allow = "Allow updates from Mouse in Android settings, then tap Install."
        compose.onNodeWithText(allow).assertExists()
        // The user allows installs in Android's settings and comes back.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // With installs allowed, moving through STARTED back to RESUMED makes the panel check
        // again and drop the hint.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.settle { compose.onAllNodesWithText(allow).fetchSemanticsNodes().isEmpty() }
    }
}
