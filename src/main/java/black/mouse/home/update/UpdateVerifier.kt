/*
 * Checks a downloaded APK against an announced update candidate and the running app's own identity
 * before it is installed. installed() captures the current package name, version code, version
 * name and signer digests. verify() applies the upgrade policy, checks the file size, streams a
 * SHA-256 of the file, then parses the archive with the package manager to compare package,
 * version, SDK levels and signer. The cheap checks run first, so the archive is parsed only after
 * its digest matches. The optional alive callback runs between reads and steps, so a callback that
 * throws stops the work there.
 */
package black.mouse.home.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

object UpdateVerifier {
    /**
     * Signing data is returned only when these flags are passed; API 28 replaced GET_SIGNATURES
     * with GET_SIGNING_CERTIFICATES.
     */
    private fun flags() = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /**
     * On API 28 and later, longVersionCode is used; older releases expose only the Int
     * versionCode, which is widened so both paths compare as Long.
     */
    private fun code(info: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else
        @Suppress("DEPRECATION") info.versionCode.toLong()

    // Exactly one signer is accepted; each certificate is reduced to its SHA-256 hex digest.
    private fun signers(info: PackageInfo): Set<String> {
        val certs = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else
            @Suppress("DEPRECATION") info.signatures
        updateRequire(certs?.size == 1, "wrong_signer")
        return requireNotNull(certs).map { hash(it.toByteArray()) }.toSet()
    }

    fun installed(context: Context): InstalledUpdateIdentity {
        val info = context.packageManager.getPackageInfo(context.packageName, flags())
        return InstalledUpdateIdentity(info.packageName, code(info), info.versionName.orEmpty(), signers(info))
    }

    /**
     * Each byte is masked to 0..255 before formatting, so byte -1 becomes "ff" rather than a
     * sign-extended value, and the result is always 64 hex characters.
     */
    fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 255) }

    fun hash(file: File, alive: () -> Unit = {}): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 17)
            while (true) {
                alive()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        alive()
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    fun verify(context: Context, file: File, candidate: UpdateCandidate, installed: InstalledUpdateIdentity, alive: () -> Unit = {}) {
        UpdatePolicy.upgrade(candidate, installed, Build.VERSION.SDK_INT)
        // The archive must match the announced size and stay within 512 MiB.
        updateRequire(file.isFile && file.length() == candidate.size && file.length() <= 536_870_912L, "size_mismatch")
        updateRequire(hash(file, alive) == candidate.sha256, "hash_mismatch")
        alive()
        // getPackageArchiveInfo returns null for a file it cannot parse as a package.
        val info = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags()) ?: throw UpdateFailure("archive_invalid")
        // The package must equal both the installed app and the candidate, so an archive that
        // matches only the candidate is still rejected.
        updateRequire(info.packageName == installed.applicationId && info.packageName == candidate.applicationId, "wrong_package")
        updateRequire(code(info) == candidate.code && info.versionName == candidate.versionName, "version_mismatch")
        val app = info.applicationInfo ?: throw UpdateFailure("archive_invalid")
        updateRequire(app.minSdkVersion == candidate.minSdk && app.targetSdkVersion == candidate.targetSdk && app.minSdkVersion <= Build.VERSION.SDK_INT, "sdk_unsupported")
        // The archive signer must equal both the installed signer and the announced one.
        updateRequire(signers(info) == installed.signers && signers(info) == setOf(candidate.signerSha256), "wrong_signer")
        alive()
    }
}
