/*
 * Serves a directory on disk as a document tree for tests. Document ids are paths relative to
 * root, and root itself has the id "root"; the file and id helpers convert between the two. query
 * and openFile turn the URI's document id into a file and read it. call takes its target URI from
 * the extras, creates, renames or deletes on disk, and answers with the document's URI in the same
 * tree or plain form as the request. root must be assigned before any of these run.
 */
package black.mouse.home.flash

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

/**
 * A device's document folder: a directory on disk served in the document tree protocol (document
 * ids are paths; create, rename and delete come through call, as DocumentsContract sends them).
 */
class FolderProvider : ContentProvider() {
    /**
     * onCreate does not assign this, so the test must set it before use; reading it earlier
     * throws.
     */
    lateinit var root: File

    override fun onCreate() = true

    /**
     * Inverse of id: "root" is the directory itself, and any other id is a relative path below it,
     * e.g. "a/b.txt" gives root/a/b.txt.
     */
    private fun file(id: String) = if (id == "root") root else File(root, id)

    private fun id(file: File) = if (file == root) "root" else file.relativeTo(root).path

    private fun value(file: File, column: String): Any? = when (column) {
        Document.COLUMN_DOCUMENT_ID -> id(file)
        Document.COLUMN_DISPLAY_NAME -> file.name
        // Every file that is not a directory gets the generic binary type; the extension is not
        // consulted.
        Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
        Document.COLUMN_SIZE -> file.length()
        // Files and directories report the same flags.
        Document.COLUMN_FLAGS -> Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME or Document.FLAG_SUPPORTS_WRITE
        else -> null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).also { cursor ->
            val target = file(DocumentsContract.getDocumentId(uri))
            // A URI ending in children lists the target's entries sorted by name, and a
            // non-directory or unreadable target gives no rows; any other URI yields one row, or
            // none if the file is missing.
            val rows = if (uri.lastPathSegment == "children") target.listFiles().orEmpty().sortedBy { it.name } else listOf(target).filter { it.exists() }
            rows.forEach { row -> cursor.addRow(cursor.columnNames.map { value(row, it) }) }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    /** The new document's URI, under the same tree as the one given. */
    private fun uri(like: Uri, file: File) =
        if (DocumentsContract.isTreeUri(like)) DocumentsContract.buildDocumentUriUsingTree(like, id(file)) else DocumentsContract.buildDocumentUri(like.authority, id(file))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // The extras must carry the target URI under "uri"; without it the call throws.
        @Suppress("DEPRECATION") val target = extras!!.getParcelable<Uri>("uri")!!
        val file = file(DocumentsContract.getDocumentId(target))
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)
        return when (method) {
            "android:createDocument" -> File(file, name!!).also { created ->
                if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) created.mkdirs() else created.createNewFile()
            }.let { Bundle().apply { putParcelable("uri", uri(target, it)) } }
            "android:renameDocument" -> File(file.parentFile, name!!).also { check(file.renameTo(it)) }
                .let { Bundle().apply { putParcelable("uri", uri(target, it)) } }
            "android:deleteDocument" -> Bundle().also { file.deleteRecursively() }
            else -> null
        }
    }

    /**
     * The plain ContentProvider entry points do nothing and answer null or zero.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
