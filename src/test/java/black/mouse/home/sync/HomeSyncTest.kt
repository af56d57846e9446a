/*
 * Tests the sync layer over a HomeState. HomeWorkspaceAdapter exports the home as a JSON document
 * and applies one back. HomeSyncMerge makes a three-way merge of local and remote against a shared
 * base, and HomeSyncSchema validates a document. Remote and edited versions are copies made
 * through toString, so base, local and remote never share JSON objects.
 */
package black.mouse.home.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import black.mouse.home.model.HomeState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeSyncTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own HomeState field.
     */
    private val home = HomeState(ApplicationProvider.getApplicationContext<Application>())

    /**
     * A set is returned so the merge's row order does not matter.
     */
    private fun bookmarkUrls(document: JSONObject): Set<String> =
        document.getJSONArray("bookmarks").let { rows -> (0 until rows.length()).map { rows.getJSONObject(it).getString("url") }.toSet() }

    @Test
    fun changesFromBothSidesMergeAgainstTheirBase() {
        home.newWindow(url = "https://example.com/")
        val base = HomeWorkspaceAdapter(home).export()
        home.bookmark("https://local.example/", "Local")
        val local = HomeWorkspaceAdapter(home).export()
        // A deep copy through the string form, so editing remote leaves base unchanged.
        val remote = JSONObject(base.toString())
        // The remote row copies the local row's fields and changes only id, url and title, so it
        // carries every field a bookmark row has.
        remote.getJSONArray("bookmarks").put(JSONObject(local.getJSONArray("bookmarks").getJSONObject(0).toString())
            .put("id", "remote-bookmark").put("url", "https://remote.example/").put("title", "Remote"))

        val merged = HomeSyncMerge.merge(base, local, remote)
        // A bookmark added on each side is kept from both.
        assertEquals(setOf("https://local.example/", "https://remote.example/"), bookmarkUrls(merged))

        // The merged document applies back to the home.
        HomeWorkspaceAdapter(home).apply(merged)
        // After apply, the home holds exactly the two merged bookmark URLs.
        assertEquals(setOf("https://local.example/", "https://remote.example/"), home.bookmarks.map { it.url }.toSet())
    }

    @Test
    fun aBookmarkEditedOnBothSidesIsKeptTwiceAndOneDeletedOnOneSideGoes() {
        home.bookmark("https://shared.example/", "Shared")
        home.bookmark("https://gone.example/", "Gone")
        val base = HomeWorkspaceAdapter(home).export()
        // Copies base; with a title it renames the row at url, and with a null title it drops the
        // gone.example row instead.
        fun edited(url: String, title: String?) = JSONObject(base.toString()).also { document ->
            val rows = document.getJSONArray("bookmarks")
            val kept = org.json.JSONArray()
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                if (row.getString("url") == "https://gone.example/" && title == null) continue
                if (row.getString("url") == url && title != null) row.put("title", title)
                kept.put(row)
            }
            document.put("bookmarks", kept)
        }
        // Local renames Shared and remote deletes Gone, so the merge keeps one row titled "Local".
        val merged = HomeSyncMerge.merge(base, edited("https://shared.example/", "Local"), edited("https://gone.example/", null))
        val titles = merged.getJSONArray("bookmarks").let { rows -> (0 until rows.length()).map { rows.getJSONObject(it).getString("title") } }
        assertEquals(listOf("Local"), titles)
        // Both sides rename the same row, so both versions stay and the remote title gets a
        // suffix; Gone stays because neither side removed it.
        val conflict = HomeSyncMerge.merge(base, edited("https://shared.example/", "Local"), edited("https://shared.example/", "Remote"))
        assertEquals(setOf("Local", "Remote · с другого устройства", "Gone"),
            conflict.getJSONArray("bookmarks").let { rows -> (0 until rows.length()).map { rows.getJSONObject(it).getString("title") }.toSet() })
    }

    @Test
    fun aLayoutAlternativeRemovedOnOneSideStaysRemoved() {
        val base = HomeWorkspaceAdapter(home).export()
        val desktop = base.getJSONObject("desktops").getJSONArray("items").getJSONObject(0)
        // kept adds one layout alternative for the first desktop and serves as both base and
        // remote.
        val kept = JSONObject(base.toString()).put("layoutAlternatives", JSONArray().put(JSONObject().put("id", "remote-layout")
            .put("desktopId", desktop.getString("id")).put("layout", desktop.getJSONObject("layout"))))
        // Local removed the alternative while remote matches base, so the removal wins.
        val merged = HomeSyncMerge.merge(kept, JSONObject(base.toString()).put("layoutAlternatives", JSONArray()), kept)
        assertEquals(0, merged.getJSONArray("layoutAlternatives").length())
    }

    @Test
    fun theSchemaRefusesABadDocument() {
        val good = HomeWorkspaceAdapter(home).export()
        HomeSyncSchema.validate(good)
        // One copy has an unknown schema number, one an unknown top-level key, and one a tab with
        // a javascript: URL; validate must throw for each.
        for (bad in listOf(
            JSONObject(good.toString()).put("schema", 2),
            JSONObject(good.toString()).put("extra", true),
            JSONObject(good.toString()).put("tabs", JSONArray().put(JSONObject().put("id", "t").put("url", "javascript:alert(1)").put("lane", "main"))),
        )) assertTrue(runCatching { HomeSyncSchema.validate(bad) }.isFailure)
    }
}
