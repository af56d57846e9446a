/*
 * Exercises device identity, invitation sealing, the encrypted local store, account certificates
 * and the avatar catalog under Robolectric. The application context acts as one device, and a
 * ContextWrapper with its own no-backup folder acts as a second. Building DeviceIdentity twice on
 * one context must give the same public key, so these tests depend on state kept on disk, not in
 * memory. The certificate test sets the "black.mouse.home.peers" system property, and the After
 * hook clears it so no other test sees the extra key.
 */
package black.mouse.home.identity

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** Another device: the same app with its own no-backup folder. */
    private val otherDevice = object : ContextWrapper(app) {
        // Only the no-backup directory differs from app, while filesDir and the rest are shared;
        // anything DeviceIdentity keeps there is therefore separate per "device", and mkdirs makes
        // the folder exist before first use.
        override fun getNoBackupFilesDir() = File(app.filesDir, "other-device").apply { mkdirs() }
    }

    /**
     * System properties are process-wide, so without this the key set in
     * certificatesAreAcceptedOnlyFromTheConfiguredServerKey would stay configured for later tests.
     */
    @After fun clearSetting() { System.clearProperty("black.mouse.home.peers") }

    @Test
    fun deviceIdentitySurvivesARestartAndItsSignaturesVerify() {
        val device = DeviceIdentity(app)
        val hash = HomeCrypto.hash("transcript")
        val signature = device.sign(hash)
        // A second instance on the same context plays a restart: it has to load the stored key, or
        // the public keys compared next would differ.
        val again = DeviceIdentity(app)
        assertEquals(device.publicKey, again.publicKey)
        // verify returns the signer's identity as JSON, whose deviceId must be the first
        // instance's.
        assertEquals(device.deviceId, again.verify(again.identity(), hash, signature).getString("deviceId"))
        // The same signature over a different hash must make verify throw.
        assertTrue(runCatching { again.verify(again.identity(), HomeCrypto.hash("other"), signature) }.isFailure)
        // A signature made on this device must not verify against the other device's identity.
        assertTrue(runCatching { DeviceIdentity(otherDevice).let { it.verify(it.identity(), hash, signature) } }.isFailure)
    }

    @Test
    fun anInvitationOpensOnlyForTheDeviceItIsSealedFor() {
        val sender = DeviceIdentity(app)
        val recipient = DeviceIdentity(otherDevice)
        // The envelope is sealed with the recipient's deviceId and encryption key, so only that
        // device is expected to open it.
        val envelope = sender.sealInvitation(recipient.deviceId, recipient.encryptionKey, JSONObject().put("room", "abc"))
        assertEquals("abc", recipient.openInvitation(envelope).getString("room"))
        // The sender cannot open its own envelope once it is sealed for someone else.
        assertTrue(runCatching { sender.openInvitation(envelope) }.isFailure)
        // Replacing the ciphertext with 40 random bytes must make opening throw instead of
        // returning any content.
        val tampered = JSONObject(envelope.toString()).put("ciphertext", HomeCrypto.b64(HomeCrypto.randomBytes(40)))
        assertTrue(runCatching { recipient.openInvitation(tampered) }.isFailure)
    }

    @Test
    fun secureStoreReadsBackAndRefusesATamperedFile() {
        val store = SecureLocalStore(app, "test")
        // A missing entry reads as null rather than throwing.
        assertNull(store.readJson("a.json"))
        store.writeJson("a.json", JSONObject().put("x", 1))
        // A new store on the same namespace reads the value back, which shows the data was written
        // to disk.
        assertEquals(1, SecureLocalStore(app, "test").readJson("a.json")!!.getInt("x"))
        // Another namespace does not open this entry.
        val file = File(app.noBackupFilesDir, "mouse-secure").listFiles()!!.single()
        val envelope = JSONObject(file.readText())
        // maxBytes caps the decoded size at 1024; raising the first byte by one keeps the length
        // but must make the next read throw.
        val bytes = HomeCrypto.un64(envelope.getString("ciphertext"), maxBytes = 1024).also { it[0] = (it[0] + 1).toByte() }
        file.writeText(envelope.put("ciphertext", HomeCrypto.b64(bytes)).toString())
        assertTrue(runCatching { store.readJson("a.json") }.isFailure)
        // After delete, the entry reads as null again, as it did before it was written.
        store.delete("a.json")
        assertNull(store.readJson("a.json"))
    }

    /**
     * Builds a version 2 certificate whose signature covers "MouseAccountCertificate:v2:" followed
     * by the canonical text from HomeCrypto.ordered, so the signed bytes depend on the field order
     * given here.
     */
    private fun certificate(seed: ByteArray, device: DeviceIdentity, issuedAt: Long, expiresAt: Long, extra: Boolean = false): JSONObject {
        val canonical = HomeCrypto.ordered(
            "v" to 2, "issuerKeyId" to AccountProof.issuerKeyId, "registryId" to HomeCrypto.b64url(ByteArray(32) { 7 }),
            "accountId" to 42L, "deviceId" to device.deviceId, "publicKey" to device.publicKey,
            "encryptionKey" to device.encryptionKey, "name" to "Tester", "avatarHash" to null,
            "issuedAt" to issuedAt, "expiresAt" to expiresAt,
        )
        // With extra set, a "role" field is added to the claims after signing, so the claims no
        // longer match the signed canonical text.
        val claims = JSONObject(canonical).also { if (extra) it.put("role", "admin") }
        return JSONObject().put("claims", claims)
            .put("signature", HomeCrypto.sign(seed, "MouseAccountCertificate:v2:$canonical".toByteArray()))
    }

    @Test
    fun certificatesAreAcceptedOnlyFromTheConfiguredServerKey() {
        val device = DeviceIdentity(app)
        val seed = HomeCrypto.randomBytes(32)
        val now = System.currentTimeMillis()
        val unconfigured = certificate(seed, device, now, now + 60_000)
        // With no extra key configured, a certificate signed by a random seed is refused.
        assertTrue(runCatching { AccountProof.verifyCertificate(unconfigured) }.isFailure)

        // The property holds space-separated public keys: the server key and the public key of
        // this test's seed.
        System.setProperty("black.mouse.home.peers", "${AccountProof.SERVER_PUBLIC_KEY} ${HomeCrypto.publicEd(seed)}")
        val good = certificate(seed, device, now, now + 60_000)
        // The second argument is the expected deviceId; 42 is the accountId the helper puts in
        // every certificate.
        assertEquals(42L, AccountProof.verifyCertificate(good, device.deviceId).getLong("accountId"))
        // Issued two minutes ago and expired one minute ago, so it is refused as expired.
        assertTrue(runCatching { AccountProof.verifyCertificate(certificate(seed, device, now - 120_000, now - 60_000)) }.isFailure)
        assertTrue(runCatching { AccountProof.verifyCertificate(certificate(seed, device, now, now + 60_000, extra = true)) }.isFailure)
        // The certificate is valid, but a deviceId other than the one it names is refused.
        assertTrue(runCatching { AccountProof.verifyCertificate(good, "0".repeat(32)) }.isFailure)
    }

    @Test
    fun theAvatarCatalogLoadsAndLocksTheRarePresets() {
        val catalog = HomeAvatarCatalog.load(app)
        // Of 30 presets, 28 are open to common access, so two are locked, and mouse-m10-lev is one
        // of them.
        assertEquals(30, catalog.items.size)
        val common = catalog.commonAccess()
        assertEquals(28, common.unlockedPresetIds.size)
        assertFalse("mouse-m10-lev" in common.unlockedPresetIds)
        val avatar = catalog.find("mouse-f01-anna")!!
        val bytes = catalog.readImage(app, avatar)
        // identify maps a PNG data URL of a preset's image bytes back to that same preset.
        assertEquals(avatar, catalog.identify("data:image/png;base64," + HomeCrypto.b64(bytes)))

        // The guest key is "guest-" followed by an all-zero UUID-shaped string.
        val guest = HomeAvatarChoiceStore(app, "guest-" + "0".repeat(8) + "-0000-0000-0000-" + "0".repeat(12))
        assertEquals("mouse-f01-anna", guest.complete(catalog, "mouse-f01-anna").presetId)
        // A locked preset cannot be completed for a guest, even though an unlocked one can.
        assertTrue(runCatching { guest.complete(catalog, "mouse-f08-taya") }.isFailure)
        // An "account-7" key is refused even for a preset that is open to guests.
        assertTrue(runCatching { HomeAvatarChoiceStore(app, "account-7").complete(catalog, "mouse-f01-anna") }.isFailure)

        // An access document that lists every preset as unlocked, backed by one achievement that
        // is unlocked with progress equal to its target.
        val earned = JSONObject().put("schemaVersion", 1).put("collection", HomeAvatarCatalog.COLLECTION)
            .put("unlockedPresetIds", org.json.JSONArray(catalog.items.map { it.presetId }))
            .put("achievements", org.json.JSONArray().put(JSONObject().put("id", "two-devices").put("unlocked", true).put("progress", 2).put("target", 2)))
        assertTrue(catalog.access(earned).earned)
        earned.getJSONArray("achievements").getJSONObject(0).put("unlocked", false)
        // The same document with the achievement set to not unlocked is refused, so the listed
        // preset ids alone are not enough.
        assertTrue(runCatching { catalog.access(earned) }.isFailure)
    }
}
