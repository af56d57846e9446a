/*
 * Checks HomeUploadStore.prepare, which copies picked content documents into files for a page
 * upload, and the per-session hold that retain and release keep on those files. A small
 * ContentProvider serves files from one folder and reports a display name taken from a name query
 * parameter, so the test can give documents unsafe names. Empty, oversized and non-content
 * selections throw IllegalArgumentException, and a cancelled preparation leaves the private upload
 * folder empty.
 */
package black.mouse.home.engine

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import black.mouse.home.HomeApplication
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeUploadStoreTest {
    /** A document provider serving the files of one folder by name. */
    class Documents : ContentProvider() {
        lateinit var folder: File
        override fun onCreate() = true
        /**
         * Answers every query with one row: the name parameter, or else the file's own name, and
         * the file length.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            File(folder, uri.lastPathSegment!!).let { file ->
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                    addRow(arrayOf<Any>(uri.getQueryParameter("name") ?: file.name, file.length()))
                }
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(folder, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "application/octet-stream"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private val app = ApplicationProvider.getApplicationContext<HomeApplication>()
    private val folder = File(app.filesDir, "documents").apply { mkdirs() }

    init {
        Robolectric.buildContentProvider(Documents::class.java).create("documents").get().folder = folder
    }

    private fun document(name: String, text: String, shownAs: String? = null): Uri {
        File(folder, name).writeText(text)
        return Uri.parse("content://documents/$name" + (shownAs?.let { "?name=" + Uri.encode(it) } ?: ""))
    }

    @Test
    fun pickedDocumentsBecomeFilesHeldForTheirSession() = runBlocking {
        val store = app.uploads
        val prepared = store.prepare(
            listOf(document("a", "first", "report.txt"), document("b", "second", "../report.txt")),
            privateMode = false,
            preparation = HomeUploadStore.Preparation(),
        )
        val files = prepared.uris.map { File(it.path!!) }
        assertEquals(listOf("first", "second"), files.map { it.readText() })
        // The slash in ../report.txt comes out as an underscore, which keeps the name a single
        // path segment.
        assertEquals(listOf("report.txt", ".._report.txt"), files.map { it.name })
        // Each copy gets its own folder, so the two files do not share a parent.
        assertNotEquals(files[0].parentFile, files[1].parentFile)

        val session = GeckoSession()
        store.retain(session, prepared)
        store.release(session)
        // Releasing the session deletes the copies it held.
        assertFalse(files[0].exists())
    }

    @Test
    fun onlyContentUrisAndAtMost256FilesArePrepared() = runBlocking {
        val store = app.uploads
        for (selection in listOf(emptyList(), List(257) { document("x", "x") }, listOf(Uri.fromFile(File(folder, "x"))))) {
            val error = runCatching { store.prepare(selection, false, HomeUploadStore.Preparation()) }.exceptionOrNull()
            assertTrue(error is IllegalArgumentException)
        }
        val cancelled = HomeUploadStore.Preparation().apply { cancel() }
        val error = runCatching { store.prepare(listOf(document("y", "y")), true, cancelled) }.exceptionOrNull()
        assertNotNull(error)
        // The private upload folder holds no files after the cancelled preparation.
        assertTrue(File(app.cacheDir, "web-uploads/private").listFiles().orEmpty().isEmpty())
    }
}
