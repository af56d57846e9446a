package black.mouse.home.flash

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.shadows.ShadowLooper
import standin.SignalServerStandIn

/**
 * Two devices send files through Flash's native side, driven by the page's bridge messages: the
 * page itself runs in a WebView, which runs no page here.
 */
@RunWith(RobolectricTestRunner::class)
class FlashTransferTest {
    /** The second phone: its own files, no-backup files, preferences and so its own device identity. */
    class Phone : FlashService() {
        override fun getApplicationContext(): Context = this
        override fun getFilesDir() = File(baseContext.filesDir, "phone-files").apply { mkdirs() }
        override fun getNoBackupFilesDir() = File(baseContext.filesDir, "phone-nobackup").apply { mkdirs() }
        override fun getCacheDir() = File(baseContext.cacheDir, "phone-cache").apply { mkdirs() }
        override fun getSharedPreferences(name: String, mode: Int) = baseContext.getSharedPreferences("phone-$name", mode)
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val signal = SignalServerStandIn()
    private val sender = "guest-aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa"
    private val receiver = "guest-bbbbbbbb-bbbb-bbbb-bbbb-bbbbbbbbbbbb"

    @After fun stop() {
        signal.stop()
        System.clearProperty("black.mouse.home.peers")
    }

    private fun folder(authority: String, name: String) = File(app.filesDir, name).apply { mkdirs() }.also { root ->
        Robolectric.buildContentProvider(FolderProvider::class.java).create(authority).get().root = root
    }

    @Test
    fun filesGoFromOneDeviceToTheOtherAndResumeAfterAnInterruption() {
        System.setProperty("black.mouse.home.peers", "${SignalClient.ORIGIN} ${signal.origin}")
        val outbox = folder("folders-a", "device-a")
        File(outbox, "notes.txt").writeText("Flash notes")
        val big = ByteArray(2 * FlashFiles.BLOCK + 1234) { (it % 251).toByte() }
        File(outbox, "big.bin").writeBytes(big)
        folder("folders-b", "device-b")
        val a = open(Robolectric.buildService(FlashService::class.java).create().get(), sender)
        val phone = Robolectric.buildService(Phone::class.java).create().get()
        val b = open(phone, receiver)
        val deviceA = (a.ask("config") as JSONObject).getJSONObject("device")
        val deviceB = (b.ask("config") as JSONObject).getJSONObject("device")

        // The sender chooses files, opens a room and shares the invite; the receiver joins.
        val chosen = a.ask("choose-source") {
            Intent().apply {
                clipData = ClipData.newRawUri("", DocumentsContract.buildDocumentUri("folders-a", "big.bin"))
                clipData!!.addItem(ClipData.Item(DocumentsContract.buildDocumentUri("folders-a", "notes.txt")))
            }
        } as JSONObject
        val room = a.ask("signal", JSONObject().put("operation", "create")) as JSONObject
        val invite = "mouse-flash://join#" + HomeCrypto.b64(JSONObject().put("v", 1).put("broker", room.getString("broker"))
            .put("roomId", room.getString("roomId")).put("joinToken", room.getString("joinToken")).put("expiresAt", room.getLong("expiresAt"))
            .put("secret", HomeCrypto.b64(ByteArray(32) { 3 })).put("attemptId", HomeCrypto.b64(ByteArray(16) { 4 })).toString().toByteArray())
        a.ask("copy-invite", JSONObject().put("text", invite))
        assertEquals(invite, (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text)
        b.ask("signal", JSONObject().put("operation", "join").put("broker", room.getString("broker"))
            .put("roomId", room.getString("roomId")).put("joinToken", room.getString("joinToken")))

        // Each device proves its identity over the session's transcript.
        val transcript = HomeCrypto.hex(HomeCrypto.sha256("transcript".toByteArray()))
        fun prove(from: Pair<FlashRuntime, FlashActivity>, identity: JSONObject, to: Pair<FlashRuntime, FlashActivity>) {
            val signed = from.ask("identity-sign", JSONObject().put("transcriptHash", transcript)) as JSONObject
            to.ask("identity-verify", JSONObject().put("identity", identity).put("transcriptHash", transcript).put("signature", signed.getString("signature")))
        }
        prove(a, deviceA, b)
        prove(b, deviceB, a)

        val tree = DocumentsContract.buildTreeDocumentUri("folders-b", "root")
        val pickTree = { Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        fun destination(resume: Boolean) = b.ask("choose-destination", JSONObject().put("peerDeviceId", deviceA.getString("deviceId"))
            .put("manifest", chosen.getJSONObject("manifest")).put("manifestHash", chosen.getString("manifestHash")).put("resume", resume), pickTree) as JSONObject
        var receiveId = destination(false).getString("receiveId")
        val sourceId = chosen.getString("sourceId")
        a.ask("bind-peer", JSONObject().put("sourceId", sourceId).put("peerDeviceId", deviceB.getString("deviceId")))
        val files = chosen.getJSONObject("manifest").getJSONArray("files").let { rows -> List(rows.length()) { rows.getJSONObject(it) } }

        fun block(file: JSONObject, offset: Long) = a.ask("read-block", JSONObject().put("sourceId", sourceId).put("fileId", file.getString("id"))
            .put("offset", offset).put("length", minOf(FlashFiles.BLOCK.toLong(), file.getLong("size") - offset))) as JSONObject
        fun write(file: JSONObject, offset: Long, data: String, sha256: String) = b.ask("write-block", JSONObject().put("receiveId", receiveId)
            .put("fileId", file.getString("id")).put("offset", offset).put("data", data).put("sha256", sha256))

        // A tampered block is refused.
        val bigFile = files.first { it.getString("path") == "big.bin" }
        val first = block(bigFile, 0)
        val tampered = HomeCrypto.b64(Wire.un64(first.getString("data"), 1, FlashFiles.BLOCK).also { it[7] = (it[7] + 1).toByte() })
        assertTrue(runCatching { write(bigFile, 0, tampered, first.getString("sha256")) }.exceptionOrNull() is Failure)
        write(bigFile, 0, first.getString("data"), first.getString("sha256"))

        // The receiver is interrupted; its page finds the saved transfer and resumes where the last
        // checkpoint stands.
        b.ask("pause", JSONObject().put("receiveId", receiveId))
        val saved = (b.ask("list-resumable") as JSONObject).getJSONArray("receive").getJSONObject(0)
        assertEquals(chosen.getJSONObject("manifest").getString("transferId"), saved.getString("transferId"))
        assertEquals(deviceA.getString("deviceId"), saved.getString("peerDeviceId"))
        val resumed = destination(true)
        receiveId = resumed.getString("receiveId")
        val offsets = resumed.getJSONArray("offsets").let { rows -> List(rows.length()) { rows.getJSONObject(it) } }.associate { it.getString("id") to it.getLong("offset") }
        assertEquals(FlashFiles.BLOCK.toLong(), offsets[bigFile.getString("id")])

        for (file in files) {
            var offset = offsets.getValue(file.getString("id"))
            while (offset < file.getLong("size")) {
                val next = block(file, offset)
                write(file, offset, next.getString("data"), next.getString("sha256"))
                offset += Wire.un64(next.getString("data"), 1, FlashFiles.BLOCK).size
            }
            val hash = a.ask("source-hash", JSONObject().put("sourceId", sourceId).put("fileId", file.getString("id"))) as JSONObject
            b.ask("complete-file", JSONObject().put("receiveId", receiveId).put("fileId", file.getString("id")).put("sha256", hash.getString("sha256")))
        }
        b.ask("finish", JSONObject().put("receiveId", receiveId))
        a.ask("finish", JSONObject().put("sourceId", sourceId))

        // The received folder holds both files, and Flash's downloads list them with their hashes.
        assertArrayEquals(big, File(app.filesDir, "device-b/big.bin").readBytes())
        assertEquals("Flash notes", File(app.filesDir, "device-b/notes.txt").readText())
        val received = FlashDownloads(phone, receiver).refresh()
        assertEquals(listOf("big.bin", "notes.txt"), received.map { it.name }.sorted())
        assertEquals(HomeCrypto.hex(HomeCrypto.sha256(big)), received.first { it.name == "big.bin" }.sha256)
    }
}

/** A page message the bridge refused. */
internal class Failure(message: String) : Exception(message)

private var nextId = 0L

/** Opens Flash on a device: its runtime for the profile, shown in a Flash screen. */
internal fun open(service: FlashService, profile: String): Pair<FlashRuntime, FlashActivity> {
    check(service.getSharedPreferences("mouse-home-preferences", Context.MODE_PRIVATE).edit().putString("profile", profile).commit())
    val runtime = service.open(Intent().putExtra("profileKey", profile))
    val screen = Robolectric.buildActivity(FlashActivity::class.java).get()
    runtime.attach(screen)
    return runtime to screen
}

/** Posts one page message through the bridge and waits for its reply; a picker is answered by pick. */
internal fun Pair<FlashRuntime, FlashActivity>.ask(action: String, payload: JSONObject = JSONObject(), pick: (() -> Intent)? = null): Any? {
    val (runtime, screen) = this
    val id = ++nextId
    val bridge = shadowOf(runtime.content).getJavascriptInterface("MouseFlashBridge")
    bridge.javaClass.getMethod("post", String::class.java).apply { isAccessible = true }
        .invoke(bridge, JSONObject().put("id", id).put("action", action).put("payload", payload).toString())
    val deadline = System.currentTimeMillis() + 20_000
    while (shadowOf(runtime.content).lastEvaluatedJavascript?.startsWith("MouseFlashReply($id,") != true) {
        check(System.currentTimeMillis() < deadline) { "no reply to $action" }
        shadowOf(screen).nextStartedActivityForResult?.let { runtime.pickerResult(it.requestCode, Activity.RESULT_OK, pick!!()) }
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
    val reply = JSONTokener(shadowOf(runtime.content).lastEvaluatedJavascript.removePrefix("MouseFlashReply($id,").removeSuffix(");"))
    val value = reply.nextValue()
    reply.nextClean()
    val error = reply.nextValue()
    if (error != JSONObject.NULL) throw Failure("$action: $error")
    return value
}
