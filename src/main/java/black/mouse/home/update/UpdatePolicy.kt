/*
 * Validates an update feed and every address and installed-app identity involved in an update
 * before it proceeds. parse turns raw feed text into an UpdateCandidate by checking required keys,
 * ranges and formats against an UpdateTrust. feed, initialAsset and redirect gate each network
 * address: a trust with testOrigin allows only local http origins through debugOrigin, otherwise
 * only exact production addresses and a fixed set of asset hosts. installedMatches and upgrade
 * compare the installed package's id, signer set, version and SDK with the trust or candidate.
 * Every check reports through updateRequire as an UpdateFailure code.
 */
package black.mouse.home.update

import black.mouse.home.Peers
import black.mouse.home.flash.Wire
import java.net.URI
import java.time.Instant

/**
 * Every policy check goes through this, so failures surface as short codes rather than booleans.
 */
fun updateRequire(value: Boolean, code: String) {
    if (!value) throw UpdateFailure(code)
}

object UpdatePolicy {
    const val APPLICATION_ID = "black.mouse.home"
    const val SIGNER = "0000000000000000000000000000000000000000000000000000000000000000"
    const val FEED = "https://raw.githubusercontent.com/example-owner/example-releases/main/channels/mouse/home-android.json"
    const val MAX_FEED = 65536
    const val MAX_APK = 536870912L
    private const val RELEASE_ROOT = "https://github.com/example-owner/example-releases/releases/download/"
    /**
     * All of these must be present; unknown extra keys are ignored, and only the optional keys
     * handled below are validated.
     */
    private val REQUIRED = setOf(
        "schema",
        "platform",
        "arch",
        "applicationId",
        "versionCode",
        "version",
        "url",
        "size",
        "digest",
        "minSdk",
        "targetSdk",
        "signerSha256",
    )

    /**
     * No testOrigin here, so feed and asset addresses must match the fixed production strings.
     */
    val production = UpdateTrust(APPLICATION_ID, Peers.value(SIGNER), Peers.value(FEED))

    /**
     * Checks run in order and the first failure decides the code, e.g. a versionCode of 0 gives
     * feed_invalid even if the signer is also wrong.
     */
    fun parse(raw: String, trust: UpdateTrust): UpdateCandidate {
        try {
            val value = Wire.parse(raw, MAX_FEED)
            updateRequire(value.keys.containsAll(REQUIRED), "feed_invalid")
            updateRequire(Wire.integer(value["schema"]) == 1L && value["platform"] == "android" && value["arch"] == "universal", "feed_invalid")
            val applicationId = Wire.string(value["applicationId"], 120)
            updateRequire(applicationId == trust.applicationId, "wrong_package")
            val code = Wire.integer(value["versionCode"])
            updateRequire(code in 1L..2147483647L, "feed_invalid")
            val name = Wire.string(value["version"], 32)
            // Exactly three numeric parts of 1 to 9 digits, e.g. 1.10.0, which keeps
            // compareVersions' toIntOrNull within Int range.
            updateRequire(Regex("[0-9]{1,9}\\.[0-9]{1,9}\\.[0-9]{1,9}").matches(name), "feed_invalid")
            val size = Wire.integer(value["size"])
            updateRequire(size in 1L..MAX_APK, "too_large")
            val digest = Wire.string(value["digest"], 71)
            updateRequire(Regex("sha256:[a-f0-9]{64}").matches(digest), "feed_invalid")
            val signer = Wire.hash(value["signerSha256"])
            updateRequire(signer == trust.signerSha256, "wrong_signer")
            val minSdk = Wire.integer(value["minSdk"])
            val targetSdk = Wire.integer(value["targetSdk"])
            // Both levels must lie in 26..1000 with minSdk not above targetSdk, e.g. 26/34 passes,
            // 30/28 fails.
            updateRequire(minSdk in 26..1000 && minSdk <= targetSdk && targetSdk in 26..1000, "feed_invalid")
            val url = Wire.string(value["url"], 2048)
            // Checking the download URL here means a returned candidate never carries an address
            // initialAsset would reject.
            initialAsset(url, name, trust)
            val notes = if ("notes" in value) Wire.string(value["notes"], 12000) else ""
            // Printable characters plus newline, carriage return and tab are allowed; any other
            // control character rejects the feed.
            updateRequire(notes.all { it >= ' ' || it == '\n' || it == '\r' || it == '\t' }, "feed_invalid")
            // Validate optional workflow metadata when present.
            value["source"]?.let { updateRequire(Regex("[A-Za-z0-9._-]{1,40}").matches(Wire.string(it, 40)), "feed_invalid") }
            listOf("sourceRun", "sourceAttempt").forEach { key -> value[key]?.let { updateRequire(Wire.integer(it) > 0, "feed_invalid") } }
            // Parsed only to check its format; a malformed timestamp throws and becomes
            // feed_invalid through the catch below.
            value["publishedAt"]?.let { Instant.parse(Wire.string(it, 40)) }
            // These flags are type-checked, but their values are not kept.
            listOf("prerelease", "physicalPhoneVerified", "fullAcceptance", "actualSignedApkEmulatorVerified").forEach { key ->
                if (key in value) Wire.bool(value[key])
            }
            // The digest is stored without its prefix, as 64 lowercase hex characters, and the raw
            // text is kept alongside.
            return UpdateCandidate(name, code, size, notes, applicationId, url, digest.removePrefix("sha256:"), signer, minSdk.toInt(), targetSdk.toInt(), raw)
        } catch (error: UpdateFailure) {
            throw error
        } catch (error: Exception) {
            throw UpdateFailure("feed_invalid")
        }
    }

    /**
     * The installed app must have exactly one signer, equal to the trusted one; a set with an
     * extra signer fails.
     */
    fun installedMatches(installed: InstalledUpdateIdentity, trust: UpdateTrust) {
        updateRequire(installed.applicationId == trust.applicationId, "wrong_package")
        updateRequire(installed.signers == setOf(trust.signerSha256), "wrong_signer")
    }

    fun upgrade(candidate: UpdateCandidate, installed: InstalledUpdateIdentity, sdk: Int) {
        updateRequire(candidate.applicationId == installed.applicationId, "wrong_package")
        // Both the integer code and the dotted name must rise, e.g. code 12 over 11 still fails as
        // downgrade when both names are 1.2.0.
        updateRequire(candidate.code > installed.code && compareVersions(candidate.versionName, installed.versionName) > 0, "downgrade")
        updateRequire(candidate.minSdk <= sdk, "sdk_unsupported")
        updateRequire(installed.signers == setOf(candidate.signerSha256), "wrong_signer")
    }

    /**
     * Compares numerically part by part, so 1.10.0 beats 1.9.5; a non-numeric part or a count
     * other than three throws version_mismatch.
     */
    private fun compareVersions(first: String, second: String): Int {
        val a = first.split(*charArrayOf('.')).map { it.toIntOrNull() ?: throw UpdateFailure("version_mismatch") }
        val b = second.split(*charArrayOf('.')).map { it.toIntOrNull() ?: throw UpdateFailure("version_mismatch") }
        updateRequire(a.size == 3 && b.size == 3, "version_mismatch")
        for (index in 0..2) {
            if (a[index] != b[index]) return a[index].compareTo(b[index])
        }
        return 0
    }

    private fun uri(address: String): URI {
        val value = try {
            URI(address)
        } catch (error: Exception) {
            throw UpdateFailure("host_not_allowed")
        }
        // Rejects user info, fragments, backslashes, spaces or control characters, a missing host,
        // and paths that normalize differently such as /a/../b.
        updateRequire(address.length <= 12000 && value.host != null && value.userInfo == null && value.rawFragment == null && '\\' !in address && address.none { it < '!' } && value.normalize() == value, "host_not_allowed")
        return value
    }

    fun debugOrigin(address: String): String {
        val value = uri(address)
        updateRequire(value.scheme == "http" && value.host in setOf("127.0.0.1", "10.0.2.2") && value.port in 1..65535 && value.rawQuery == null && Regex("(/[A-Za-z0-9._-]+)+").matches(value.rawPath), "host_not_allowed")
        return "http://${value.host}:${value.port}"
    }

    fun feed(address: String, trust: UpdateTrust) {
        updateRequire(address == trust.feedUrl, "host_not_allowed")
        // The address must equal trust.feedUrl and also either the production feed or, in test
        // mode, the trusted test origin.
        if (trust.testOrigin == null) updateRequire(address == Peers.value(FEED), "host_not_allowed") else updateRequire(debugOrigin(address) == trust.testOrigin, "host_not_allowed")
    }

    fun initialAsset(address: String, version: String, trust: UpdateTrust) {
        val value = uri(address)
        if (trust.testOrigin != null) {
            updateRequire(debugOrigin(address) == trust.testOrigin && value.rawPath.endsWith(".apk"), "host_not_allowed")
        } else {
            // The expected URL is built exactly from the version, so any other tag, file name or
            // query fails.
            updateRequire(address == "${Peers.value(RELEASE_ROOT)}mouse-home-android-v$version/Mouse-Home-$version-Android.apk", "host_not_allowed")
        }
    }

    fun redirect(address: String, candidate: UpdateCandidate, trust: UpdateTrust) {
        val value = uri(address)
        // In test mode, redirects follow the same rule as the first asset address.
        if (trust.testOrigin != null) {
            initialAsset(address, candidate.versionName, trust)
            return
        }
        // Port -1 means none was given, which https treats as 443.
        updateRequire(value.scheme == "https" && value.port in setOf(-1, 443), "host_not_allowed")
        // The release page host must still match the exact asset URL, while the two asset hosts
        // need only the expected path prefix and a path length of 10 to 2048.
        when (value.host) {
            "github.com" -> initialAsset(address, candidate.versionName, trust)
            "release-assets.githubusercontent.com", "objects.githubusercontent.com" ->
                updateRequire(value.rawPath.startsWith("/github-production-release-asset") && value.rawPath.length in 10..2048, "host_not_allowed")
            else -> throw UpdateFailure("host_not_allowed")
        }
    }
}
