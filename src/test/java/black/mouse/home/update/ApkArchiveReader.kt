/*
 * Stands in for the package manager's archive parser so tests can read a real APK file. It runs
 * the aapt tool's badging dump on the path and pulls package, version and SDK fields out of its
 * text with regexes. It gets signers by opening the file as a verified JAR. A non-zero exit
 * returns null, and any exception (tool missing, field missing, signature mismatch) becomes null
 * through runCatching.
 */
package black.mouse.home.update

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * The platform's APK parser, which Robolectric lacks: package, versions and SDK levels as Debian's
 * aapt reads them from the archive, signers from the archive's verified JAR signature.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ApkArchiveReader : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = runCatching {
        val process = ProcessBuilder("aapt", "dump", "badging", archiveFilePath).redirectErrorStream(true).start()
        // Reads all output before waitFor, so the tool cannot stall on a full pipe while this
        // thread waits for it to exit.
        val badging = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) return null
        // Takes group 1 of the first match; a missing field throws on !! and makes the whole call
        // null. The match is case-sensitive, so "sdkVersion:" never matches inside
        // "targetSdkVersion:".
        fun field(pattern: String) = Regex(pattern).find(badging)!!.groupValues[1]
        val signers = JarFile(File(archiveFilePath), true).use { jar ->
            jar.entries().asSequence().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.flatMap { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                entry.codeSigners.orEmpty().map { Signature(it.signerCertPath.certificates.first().encoded) }
            }.distinctBy { it.toCharsString() }.toList()
        }
        PackageInfo().apply {
            packageName = field("package: name='([^']+)'")
            longVersionCode = field("versionCode='([0-9]+)'").toLong()
            versionName = field("versionName='([^']*)'")
            applicationInfo = ApplicationInfo().apply {
                minSdkVersion = field("sdkVersion:'([0-9]+)'").toInt()
                targetSdkVersion = field("targetSdkVersion:'([0-9]+)'").toInt()
            }
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers.toTypedArray()) }
        }
    }.getOrNull()
}
