/*
 * Runs two Flash devices inside one test process and moves files between them only through page
 * messages posted to each runtime's JavaScript bridge. Each device is a FlashService opened for a
 * profile and attached to a FlashActivity; the second, Phone, keeps its own folders and
 * preferences, so its device identity differs. A signal server, plus an account server in the
 * contacts test, runs locally, reached by pairing the app's origins with theirs in a system
 * property. Helpers join rooms, prove identities over one transcript and push blocks; ask waits
 * for each reply and answers any picker.
 */
package black.mouse.home.flash

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import black.mouse.home.identity.AccountProof
import black.mouse.home.identity.HomeAccountRepository
import black.mouse.home.identity.HomeCrypto
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import standin.AccountServer
import standin.SignalServerStandIn

/**
 * Two devices send files through Flash's native side, driven by the page's bridge messages: the
 * page itself runs in a WebView, which runs no page here.
 */
@RunWith(RobolectricTestRunner::class)
class FlashTransferTest {
    /** The second phone: its own files, no-backup files, preferences and so its own device identity. */
    class Phone : FlashService() {
        /**
         * Returns itself, so code that reaches for the application context still gets this
         * service's folders and preferences.
         */
        override fun getApplicationContext(): Context = this
        /**
         * Each folder is a subfolder of the shared one, created on demand; the first device uses
         * the unprefixed folders.
         */
        override fun getFilesDir() = File(baseContext.filesDir, "phone-files").apply { mkdirs() }
        override fun getNoBackupFilesDir() = File(baseContext.filesDir, "phone-nobackup").apply { mkdirs() }
        override fun getCacheDir() = File(baseContext.cacheDir, "phone-cache").apply { mkdirs() }
        /**
         * Preference files get a phone- prefix, so the two devices keep separate preferences under
         * the same names.
         */
        override fun getSharedPreferences(name: String, mode: Int) = baseContext.getSharedPreferences("phone-$name", mode)
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val signal = SignalServerStandIn()
    private val sender = "guest-aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa"
    private val receiver = "guest-bbbbbbbb-bbbb-bbbb-bbbb-bbbbbbbbbbbb"

    /**
     * Cleanups that a test adds; they run after the signal server is stopped.
     */
    private val stops = mutableListOf<() -> Unit>()

    @After fun stop() {
        signal.stop()
        stops.forEach { it() }
        // Clears the origin pairs that both tests set, so nothing carries into another test.
        System.clearProperty("black.mouse.home.peers")
    }

    /**
     * Makes a folder under the app's files and serves it through a FolderProvider under the given
     * authority.
     */
    private fun folder(authority: String, name: String) = File(app.filesDir, name).apply { mkdirs() }.also { root ->
        Robolectric.buildContentProvider(FolderProvider::class.java).create(authority).get().root = root
    }

    /** The invite the page makes for a room its device hosts. */
    private fun invite(room: JSONObject) = "mouse-flash://join#" + HomeCrypto.b64(JSONObject().put("v", 1).put("broker", room.getString("broker"))
        .put("roomId", room.getString("roomId")).put("joinToken", room.getString("joinToken")).put("expiresAt", room.getLong("expiresAt"))
        .put("secret", HomeCrypto.b64(ByteArray(32) { 3 })).put("attemptId", HomeCrypto.b64(ByteArray(16) { 4 })).toString().toByteArray())

    /** The page joins an invite's room. */
    private fun Device.join(invite: String) = Wire.parse(Wire.utf8(Wire.un64(invite.substringAfter('#'), 1, 6144)), 6144).let { fields ->
        ask("signal", JSONObject().put("operation", "join").put("broker", fields["broker"]).put("roomId", fields["roomId"]).put("joinToken", fields["joinToken"]))
    }

    /**
     * Both sides sign and verify over this one fixed SHA-256 hex, so each signature checks against
     * the same hash.
     */
    private val transcript = HomeCrypto.hex(HomeCrypto.sha256("transcript".toByteArray()))

    /** Each device proves its identity (the config's device) over the session's transcript to the other. */
    private fun prove(a: Device, deviceA: JSONObject, b: Device, deviceB: JSONObject) {
        // Runs in both directions: a signs and b verifies a's identity, then the reverse.
        for ((from, identity, to) in listOf(Triple(a, deviceA, b), Triple(b, deviceB, a))) {
            // The signature comes back as a string field of the reply.
            val signed = from.ask("identity-sign", JSONObject().put("transcriptHash", transcript)) as JSONObject
            to.ask("identity-verify", JSONObject().put("identity", identity).put("transcriptHash", transcript).put("signature", signed.getString("signature")))
        }
    }

    /**
     * Asks for at most one BLOCK from offset, so the last block is the remainder. For a file of 2
     * × BLOCK + 1234 bytes, offsets 0, BLOCK and 2 × BLOCK read BLOCK, BLOCK and 1234 bytes.
     */
    private fun Device.block(sourceId: String, file: JSONObject, offset: Long) = ask("read-block", JSONObject().put("sourceId", sourceId)
        .put("fileId", file.getString("id")).put("offset", offset).put("length", minOf(FlashFiles.BLOCK.toLong(), file.getLong("size") - offset))) as JSONObject

    /**
     * Hands the block to the receiver together with the sender's SHA-256, which the receiver
     * checks against the data.
     */
    private fun Device.write(receiveId: String, file: JSONObject, offset: Long, data: String, sha256: String) = ask("write-block", JSONObject()
        .put("receiveId", receiveId).put("fileId", file.getString("id")).put("offset", offset).put("data", data).put("sha256", sha256))

    /** The chosen files go from the receiver's offsets on, block by block; both sides finish. */
    private fun send(from: Device, chosen: JSONObject, to: Device, receiveId: String, offsets: Map<String, Long> = emptyMap()) {
        val sourceId = chosen.getString("sourceId")
        val files = chosen.getJSONObject("manifest").getJSONArray("files")
        for (file in List(files.length()) { files.getJSONObject(it) }) {
            // A file missing from offsets starts at 0; a resumed file starts at its checkpoint.
            var offset = offsets[file.getString("id")] ?: 0L
            while (offset < file.getLong("size")) {
                val next = from.block(sourceId, file, offset)
                to.write(receiveId, file, offset, next.getString("data"), next.getString("sha256"))
                // Advances by the bytes actually decoded from the reply rather than by the
                // requested length.
                offset += Wire.un64(next.getString("data"), 1, FlashFiles.BLOCK).size
            }
            // After the last block, the sender's whole-file hash is passed on, and the receiver
            // completes the file with it.
            val hash = from.ask("source-hash", JSONObject().put("sourceId", sourceId).put("fileId", file.getString("id"))) as JSONObject
            to.ask("complete-file", JSONObject().put("receiveId", receiveId).put("fileId", file.getString("id")).put("sha256", hash.getString("sha256")))
        }
        // The receiver finishes before the sender.
        to.ask("finish", JSONObject().put("receiveId", receiveId))
        from.ask("finish", JSONObject().put("sourceId", sourceId))
    }

    @Test
    fun filesGoFromOneDeviceToTheOtherAndResumeAfterAnInterruption() {
        // Pairs SignalClient.ORIGIN with the local signal server's origin, as one space-separated
        // pair.
        System.setProperty("black.mouse.home.peers", "${SignalClient.ORIGIN} ${signal.origin}")
        val outbox = folder("folders-a", "device-a")
        File(outbox, "notes.txt").writeText("Flash notes")
        // Two full blocks and 1234 bytes more, so the file spans three blocks and the last one is
        // short.
        val big = ByteArray(2 * FlashFiles.BLOCK + 1234) { (it % 251).toByte() }
        File(outbox, "big.bin").writeBytes(big)
        folder("folders-b", "device-b")
        // The first device is a plain FlashService and the second a Phone with its own storage;
        // each is opened for its own guest profile.
        val a = open(Robolectric.buildService(FlashService::class.java).create().get(), sender)
        val phone = Robolectric.buildService(Phone::class.java).create().get()
        val b = open(phone, receiver)
        // Each config's device object is the identity the other side verifies in prove.
        val deviceA = (a.ask("config") as JSONObject).getJSONObject("device")
        val deviceB = (b.ask("config") as JSONObject).getJSONObject("device")

        // The sender chooses files, opens a room and shares the invite; the receiver joins.
        val chosen = a.ask("choose-source") {
            Intent().apply {
                clipData = ClipData.newRawUri("", DocumentsContract.buildDocumentUri("folders-a", "big.bin"))
                clipData!!.addItem(ClipData.Item(DocumentsContract.buildDocumentUri("folders-a", "notes.txt")))
            }
        } as JSONObject
        // The created room's broker, id, join token and expiry become the invite.
        val invite = invite(a.ask("signal", JSONObject().put("operation", "create")) as JSONObject)
        a.ask("copy-invite", JSONObject().put("text", invite))
        assertEquals(invite, (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text)
        b.join(invite)
        prove(a, deviceA, b, deviceB)

        // Whether fresh or resumed, the receiver chooses the folders-b tree and names the peer
        // device and the manifest it expects.
        fun destination(resume: Boolean) = b.ask("choose-destination", JSONObject().put("peerDeviceId", deviceA.getString("deviceId"))
            .put("manifest", chosen.getJSONObject("manifest")).put("manifestHash", chosen.getString("manifestHash")).put("resume", resume), pickTree("folders-b")) as JSONObject
        var receiveId = destination(false).getString("receiveId")
        val sourceId = chosen.getString("sourceId")
        // Binds the source to the receiving device once the receive exists.
        a.ask("bind-peer", JSONObject().put("sourceId", sourceId).put("peerDeviceId", deviceB.getString("deviceId")))
        val files = chosen.getJSONObject("manifest").getJSONArray("files").let { rows -> List(rows.length()) { rows.getJSONObject(it) } }

        // A tampered block is refused.
        val bigFile = files.first { it.getString("path") == "big.bin" }
        val first = a.block(sourceId, bigFile, 0)
        // Flips byte 7 of the decoded block while keeping the original SHA-256, so the data and
        // the hash disagree.
        val tampered = HomeCrypto.b64(Wire.un64(first.getString("data"), 1, FlashFiles.BLOCK).also { it[7] = (it[7] + 1).toByte() })
        assertTrue(runCatching { b.write(receiveId, bigFile, 0, tampered, first.getString("sha256")) }.exceptionOrNull() is Failure)
        // The untouched first block is accepted, and it becomes the checkpoint the resume finds.
        b.write(receiveId, bigFile, 0, first.getString("data"), first.getString("sha256"))

        // The receiver is interrupted; its page finds the saved transfer and resumes where the last
        // checkpoint stands.
        b.ask("pause", JSONObject().put("receiveId", receiveId))
        // The paused receive is listed with its transfer id and the sending device.
        val saved = (b.ask("list-resumable") as JSONObject).getJSONArray("receive").getJSONObject(0)
        assertEquals(chosen.getJSONObject("manifest").getString("transferId"), saved.getString("transferId"))
        assertEquals(deviceA.getString("deviceId"), saved.getString("peerDeviceId"))
        val resumed = destination(true)
        receiveId = resumed.getString("receiveId")
        val offsets = resumed.getJSONArray("offsets").let { rows -> List(rows.length()) { rows.getJSONObject(it) } }.associate { it.getString("id") to it.getLong("offset") }
        // Exactly one block of big.bin was written before the pause, so it resumes at BLOCK.
        assertEquals(FlashFiles.BLOCK.toLong(), offsets[bigFile.getString("id")])
        // big.bin continues from BLOCK with its last two blocks; notes.txt is sent from its own
        // offset.
        send(a, chosen, b, receiveId, offsets)

        // The received folder holds both files, and Flash's downloads list them with their hashes.
        assertArrayEquals(big, File(app.filesDir, "device-b/big.bin").readBytes())
        assertEquals("Flash notes", File(app.filesDir, "device-b/notes.txt").readText())
        // FlashDownloads reads the phone's record for the receiving profile.
        val received = FlashDownloads(phone, receiver).refresh()
        assertEquals(listOf("big.bin", "notes.txt"), received.map { it.name }.sorted())
        // The recorded hash is the hex SHA-256 of the whole file.
        assertEquals(HomeCrypto.hex(HomeCrypto.sha256(big)), received.first { it.name == "big.bin" }.sha256)
    }

    @Test
    fun aContactsRequestForFilesIsAcceptedJoinedAndBoundAndTheirInvitesReachEachOther() {
        // A local account server built from the avatars manifest; its stop runs in the After
        // method.
        val accounts = AccountServer(File("src/main/assets/mouse-avatars/manifest.json"))
        stops += accounts::stop
        // Three comma-separated pairs: the signal origin, the account server origin and its public
        // key.
        System.setProperty("black.mouse.home.peers", "${SignalClient.ORIGIN} ${signal.origin},${AccountProof.SERVER_ORIGIN} ${accounts.origin},${AccountProof.SERVER_PUBLIC_KEY} ${accounts.publicKey}")
        // One full block and 99 bytes, so the photo goes in two blocks.
        val photo = ByteArray(FlashFiles.BLOCK + 99) { (it % 7).toByte() }
        File(folder("folders-c", "bob-outbox"), "photo.jpg").writeBytes(photo)
        folder("folders-d", "ann-inbox")
        val service = Robolectric.buildService(FlashService::class.java).create().get()
        val phone = Robolectric.buildService(Phone::class.java).create().get()
        val password = "correct horse battery staple"
        // Each account is signed up on its own device, so the two keep separate stores.
        val ann = runBlocking { HomeAccountRepository(service).signUp("Ann", password.toCharArray()) }.accountId
        val bob = runBlocking { HomeAccountRepository(phone).signUp("Bob", password.toCharArray()) }.accountId
        // Profiles named account- plus the id open Flash for a signed-in account.
        val a = open(service, "account-$ann")
        val b = open(phone, "account-$bob")
        val configA = a.ask("config") as JSONObject
        val configB = b.ask("config") as JSONObject
        val bobPhone = configB.getJSONObject("device").getString("deviceId")

        // Ann asks Bob's listening phone for files; Bob accepts with the files he chooses, through
        // the invite of a room he hosts.
        b.ask("account-presence")
        a.ask("account-devices", JSONObject().put("accountId", bob))
        val requestId = (a.ask("account-request-create", JSONObject().put("accountId", bob).put("deviceId", bobPhone)
            .put("purpose", "files").put("intent", "receive")) as JSONObject).getString("requestId")
        // Bob's incoming list shows the same request id that Ann got back.
        assertEquals(requestId, (b.ask("account-requests") as JSONObject).getJSONArray("incoming").getJSONObject(0).getString("requestId"))
        val chosen = b.ask("choose-source") { Intent().setData(DocumentsContract.buildDocumentUri("folders-c", "photo.jpg")) } as JSONObject
        val accepted = invite(b.ask("signal", JSONObject().put("operation", "create")) as JSONObject)
        // Accepting attaches the invite of Bob's room to the answer.
        b.ask("account-request-decision", JSONObject().put("requestId", requestId).put("decision", "accept").put("invite", accepted))

        // Ann's list carries the answer; she joins its invite, and both sides prove their devices
        // and accounts and bind the session to the request.
        val answer = (a.ask("account-requests") as JSONObject).getJSONArray("outgoing").getJSONObject(0)
        assertEquals(accepted, answer.getString("responseInvite"))
        // The join reply keeps the room's signalId, which is used to close the room later.
        val room = a.join(accepted) as JSONObject
        prove(a, configA.getJSONObject("device"), b, configB.getJSONObject("device"))
        // For each side, verify the peer's account certificate against its device identity, then
        // bind the request to the peer's device and the transcript.
        for ((device, peer) in listOf(a to configB, b to configA)) {
            device.ask("account-verify", JSONObject().put("certificate", peer.getJSONObject("account").getJSONObject("certificate")).put("identity", peer.getJSONObject("device")))
            device.ask("account-request-bind", JSONObject().put("requestId", requestId)
                .put("peerDeviceId", peer.getJSONObject("device").getString("deviceId")).put("transcriptHash", transcript))
        }

        // The photo arrives whole, and each account is now the other's contact.
        val receiveId = (a.ask("choose-destination", JSONObject().put("peerDeviceId", bobPhone).put("manifest", chosen.getJSONObject("manifest"))
            .put("manifestHash", chosen.getString("manifestHash")).put("resume", false), pickTree("folders-d")) as JSONObject).getString("receiveId")
        b.ask("bind-peer", JSONObject().put("sourceId", chosen.getString("sourceId")).put("peerDeviceId", configA.getJSONObject("device").getString("deviceId")))
        send(b, chosen, a, receiveId)
        assertArrayEquals(photo, File(app.filesDir, "ann-inbox/photo.jpg").readBytes())
        // After the bound transfer, each side lists the other as a contact.
        assertEquals(bob, (a.ask("list-contacts") as JSONArray).getJSONObject(0).getLong("accountId"))
        assertEquals(ann, (b.ask("list-contacts") as JSONArray).getJSONObject(0).getLong("accountId"))

        // Ann sends her contact the invite of a room she hosts next; Bob's page gets it from her.
        a.ask("transfer-session-closed", JSONObject().put("receiveId", receiveId))
        a.ask("signal", JSONObject().put("operation", "close").put("signalId", room.getString("signalId")))
        val next = invite(a.ask("signal", JSONObject().put("operation", "create")) as JSONObject)
        // The new invite is addressed to Bob's account and phone.
        a.ask("account-send", JSONObject().put("accountId", bob).put("deviceId", bobPhone).put("invite", next))
        val invitation = (b.ask("account-incoming") as JSONObject).getJSONArray("invitations").getJSONObject(0)
        assertEquals(next, invitation.getString("invite"))
        // The invitation names Ann's account as its sender.
        assertEquals(ann, invitation.getJSONObject("peer").getLong("accountId"))
    }
}

/** One device's Flash: its runtime and the screen that shows it. */
internal typealias Device = Pair<FlashRuntime, FlashActivity>

/** The picker's answer for the tree of a folder that takes received files. */
private fun pickTree(authority: String) = {
    Intent().setData(DocumentsContract.buildTreeDocumentUri(authority, "root"))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
}

/** A page message the bridge refused. */
internal class Failure(message: String) : Exception(message)

/**
 * Message ids are shared by every device in the process, so each reply prefix matches only its own
 * message.
 */
private var nextId = 0L

/** Opens Flash on a device: its runtime for the profile, shown in a Flash screen. */
internal fun open(service: FlashService, profile: String): Device {
    // The stored profile must match the profileKey given to open; check fails if the commit did
    // not succeed.
    check(service.getSharedPreferences("mouse-home-preferences", Context.MODE_PRIVATE).edit().putString("profile", profile).commit())
    val runtime = service.open(Intent().putExtra("profileKey", profile))
    // The activity is built but not created; attach gives the runtime a screen to start pickers
    // from.
    val screen = Robolectric.buildActivity(FlashActivity::class.java).get()
    runtime.attach(screen)
    return runtime to screen
}

/** Posts one page message through the bridge and waits for its reply; a picker is answered by pick. */
internal fun Device.ask(action: String, payload: JSONObject = JSONObject(), pick: (() -> Intent)? = null): Any? {
    val (runtime, screen) = this
    val id = ++nextId
    // The bridge is the object registered on the runtime's content view under the name
    // MouseFlashBridge.
    val bridge = shadowOf(runtime.content).getJavascriptInterface("MouseFlashBridge")
    // Calls post by reflection, with the message as a JSON string of id, action and payload.
    bridge.javaClass.getMethod("post", String::class.java).apply { isAccessible = true }
        .invoke(bridge, JSONObject().put("id", id).put("action", action).put("payload", payload).toString())
    // Waits up to 20 seconds for the reply.
    val deadline = System.currentTimeMillis() + 20_000
    // The reply is evaluated JavaScript of the form MouseFlashReply(id,value,error);, matched by
    // this message's id.
    while (shadowOf(runtime.content).lastEvaluatedJavascript?.startsWith("MouseFlashReply($id,") != true) {
        check(System.currentTimeMillis() < deadline) { "no reply to $action" }
        // A picker started for result is answered with pick's intent; an action that opens a
        // picker without pick fails on the !!.
        shadowOf(screen).nextStartedActivityForResult?.let { runtime.pickerResult(it.requestCode, Activity.RESULT_OK, pick!!()) }
        // Runs queued main-looper work, then sleeps briefly so background work can progress.
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
    // For example, MouseFlashReply(5,{"a":1},null); leaves {"a":1},null: nextValue reads the
    // object, nextClean skips the comma, and the second nextValue reads the null error.
    val reply = JSONTokener(shadowOf(runtime.content).lastEvaluatedJavascript.removePrefix("MouseFlashReply($id,").removeSuffix(");"))
    val value = reply.nextValue()
    reply.nextClean()
    val error = reply.nextValue()
    // Any error other than JSON null is thrown as a Failure naming the action.
    if (error != JSONObject.NULL) throw Failure("$action: $error")
    return value
}
