/*
 * Fetches the update feed as text and streams a candidate package into a file, with every request
 * and redirect hop checked by UpdatePolicy against the trust settings. Both paths go through open,
 * which sends one GET per hop, follows redirects by hand and returns only an uncompressed 200
 * response. One deadline, set at construction, bounds every call this instance makes. cancel may
 * run on another thread, so the live call sits in an atomic slot and both read loops poll the
 * cancelled flag. Failures surface as UpdateFailure with a short reason code.
 */
package black.mouse.home.update

import black.mouse.home.flash.Wire
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class UpdateHttp(private val trust: UpdateTrust) {
    private val request = AtomicReference<Call?>()
    /**
     * Fixed when the instance is built, so the feed fetch and the download share one 15-minute
     * budget instead of each getting a fresh one.
     */
    private val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(15)
    @Volatile
    private var cancelled = false

    private val client = OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .cache(null)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.MINUTES)
        .callTimeout(15, TimeUnit.MINUTES)
        .build()

    fun cancel() {
        // The flag is set before the call is taken, so a call that open publishes just after the
        // swap is still caught by its check below.
        cancelled = true
        request.getAndSet(null)?.cancel()
    }

    // Follows redirects by hand so every hop is checked against the update policy.
    @Throws(IOException::class)
    private fun open(url: String, candidate: UpdateCandidate?, alive: () -> Unit): Response {
        var current = url
        // The first request plus at most four redirects: a redirect answered on hop 4 fails the
        // hop < 4 check.
        repeat(5) { hop ->
            alive()
            updateRequire(!cancelled, "cancelled")
            // The feed request gets only its own policy check, and the check below refuses it any
            // redirect. A package URL gets initialAsset on the first hop and redirect rules after
            // that.
            if (candidate == null) {
                UpdatePolicy.feed(current, trust)
            } else if (hop == 0) {
                UpdatePolicy.initialAsset(current, candidate.versionName, trust)
            } else {
                UpdatePolicy.redirect(current, candidate, trust)
            }
            val call = client.newCall(
                Request.Builder().url(current).get()
                    .header("Accept", if (candidate == null) "application/json" else "application/vnd.android.package-archive")
                    .header("Accept-Encoding", "identity")
                    .header("Cache-Control", "no-cache")
                    .header("User-Agent", "Mouse-Home-Updater/1")
                    .build(),
            )
            call.timeout().deadlineNanoTime(deadline)
            request.set(call)
            // A second check after publishing the call closes the gap where cancel ran between the
            // earlier check and request.set.
            if (cancelled) {
                call.cancel()
                throw UpdateFailure("cancelled")
            }
            val response = call.execute()
            if (response.code in setOf(301, 302, 303, 307, 308)) {
                val location = response.header("Location")
                response.close()
                updateRequire(candidate != null && hop < 4 && location != null, "host_not_allowed")
                current = try {
                    URI(current).resolve(location!!).toString()
                } catch (_: Exception) {
                    throw UpdateFailure("host_not_allowed")
                }
                UpdatePolicy.redirect(current, candidate!!, trust)
                return@repeat
            }
            if (response.code != 200) {
                response.close()
                throw UpdateFailure("http_status")
            }
            val encoding = response.header("Content-Encoding")?.lowercase()
            // Any compression is refused because the size limits and the hash apply to the raw
            // bytes.
            if (encoding != null && encoding != "identity") {
                response.close()
                throw UpdateFailure("size_mismatch")
            }
            return response
        }
        throw UpdateFailure("host_not_allowed")
    }

    fun feed(alive: () -> Unit): String = open(trust.feedUrl, null, alive).use { response ->
        val body = response.body ?: throw UpdateFailure("feed_invalid")
        // An unknown length reports -1 and passes this check; the loop below still enforces the 64
        // KiB cap.
        updateRequire(body.contentLength() <= UpdatePolicy.MAX_FEED, "feed_invalid")
        val out = ByteArrayOutputStream()
        body.byteStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                alive()
                updateRequire(!cancelled, "cancelled")
                val read = input.read(buffer)
                if (read < 0) break
                // With 60000 bytes buffered and a read of 8192, the total of 68192 exceeds 65536,
                // so the fetch fails before writing.
                updateRequire(out.size() + read <= UpdatePolicy.MAX_FEED, "feed_invalid")
                out.write(buffer, 0, read)
            }
        }
        Wire.utf8(out.toByteArray())
    }

    fun download(candidate: UpdateCandidate, target: File, alive: () -> Unit, progress: (Long) -> Unit) {
        open(candidate.url, candidate, alive).use { response ->
            val body = response.body ?: throw UpdateFailure("size_mismatch")
            // An unknown length (-1) is allowed; a declared length must match the candidate size
            // exactly.
            updateRequire(body.contentLength() < 0 || body.contentLength() == candidate.size, "size_mismatch")
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            FileOutputStream(target).use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        alive()
                        updateRequire(!cancelled, "cancelled")
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The check runs before the write, so the file never grows past the
                        // candidate size or 512 MiB.
                        updateRequire(total <= candidate.size && total <= UpdatePolicy.MAX_APK, "size_mismatch")
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        progress(total)
                    }
                }
                alive()
                updateRequire(total == candidate.size, "size_mismatch")
                updateRequire(
                    digest.digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) } == candidate.sha256,
                    "hash_mismatch",
                )
                // Runs only after size and hash pass, forcing the bytes to storage before the file
                // is used.
                output.fd.sync()
            }
        }
    }
}
