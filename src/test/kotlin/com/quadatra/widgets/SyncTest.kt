/*
 * Exercises Sync and Store against a FakeServer. Fetches save, redraw, keep the last good copy on
 * errors and drop it on 404. A full sync fetches only what moved and prunes what the list leaves
 * out. Merged state keeps local values across fetches, and ids that would leave the widgets folder
 * are rejected. bg runs suspend calls on Actions.background while waitFor keeps the main looper
 * turning, so draws started by those calls can finish.
 */
package com.quadatra.widgets

import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncTest : Robo() {
    /** Runs [block] off the main thread, as the app does, while the main looper keeps turning. */
    private fun <T> bg(block: suspend () -> T): T {
        val job = Actions.background.async { block() }
        waitFor { job.isCompleted }
        // getCompleted rethrows the block's exception when the job failed.
        return job.getCompleted()
    }

    /**
     * Every version built here has dataVersion 1, and the text defaults to the id.
     */
    private fun widget(id: String, v: Int, text: String = id) =
        """{"id":"$id","version":$v,"dataVersion":1,"def":{"root":{"type":"text","text":"$text"}}}"""

    /** A slot placed and assigned to [def], once it draws [text]. */
    private fun slot(def: String, text: String): Int {
        val id = place()
        Store.assign(ctx, id, def)
        // refresh redraws only slots assigned to def; the assignment must be stored first.
        bg { EngineWidget.refresh(ctx, def) }
        drawn(id, text)
        return id
    }

    @Test
    fun fetchSavesAndRedrawsKeepsOnErrorsDropsOn404() {
        FakeServer().use { s ->
            s.pair(ctx)
            s.on("GET /v1/widgets/w1") { widget("w1", 1, "first") }
            assertTrue(bg { Sync.fetch(ctx, "w1") })
            val id = slot("w1", "first")
            s.on("GET /v1/widgets/w1") { widget("w1", 2, "second") }
            assertTrue(bg { Sync.fetch(ctx, "w1") })
            drawn(id, "second")
            assertTrue(File(ctx.filesDir, "widgets/w1.json").readText().contains("second"))

            // Neither a 500 nor a 200 with a body that isn't JSON counts as failure. fetch still
            // returns true, and the stored version stays 2.
            for ((code, body) in listOf(500 to "{}", 200 to "not json")) {
                s.on("GET /v1/widgets/w1", code) { body }
                assertTrue(bg { Sync.fetch(ctx, "w1") })
                assertEquals(2, Store.knownVersion(ctx, "w1")?.first)
            }
            // After the cache is dropped, version 2 is read back from the file, so the error
            // responses left the saved copy untouched.
            Store.clearCache()
            assertEquals(2, Store.knownVersion(ctx, "w1")?.first)

            s.on("GET /v1/widgets/w1", 404) { "{}" }
            // Only a 404 makes fetch return false; it also deletes the model and its file.
            assertFalse(bg { Sync.fetch(ctx, "w1") })
            assertNull(Store.model(ctx, "w1"))
            assertFalse(File(ctx.filesDir, "widgets/w1.json").exists())
            // The slot stays assigned and falls back to the loading line.
            drawn(id, "Loading w1…")
        }
    }

    @Test
    fun allFetchesWhatMovedPrunesTheRestAndCounts() {
        FakeServer().use { s ->
            s.pair(ctx)
            for (w in listOf(widget("w1", 1), widget("w2", 1))) Store.saveRemote(ctx, JSONObject(w))
            val gone = slot("w2", "w2")
            s.on("GET /v1/widgets", 500) { "{}" }
            // A failed list returns zero moved widgets.
            assertEquals(0, bg { Sync.all(ctx) })
            assertEquals(2, Store.list(ctx).size) // a failed list prunes nothing

            s.on("GET /v1/widgets") {
                """{"widgets":[{"id":"w1","version":1,"dataVersion":1},{"id":"w3","version":4},{"id":"w4"}]}"""
            }
            s.on("GET /v1/widgets/w3") { widget("w3", 4) }
            // w1's listed version matches the stored one, so it is skipped. w3 is new at version
            // 4, and w4 has no version and no handler, so it counts as moved but is never stored.
            // w2 is missing from the list and is pruned.
            assertEquals(2, bg { Sync.all(ctx) }) // w3 and w4 (whose fetch fails) moved; w1 did not
            assertEquals(listOf("w1", "w3"), Store.list(ctx).map { it.id })
            assertTrue(s.got("GET /v1/widgets/w1").isEmpty())
            assertEquals(1, s.got("GET /v1/widgets/w3").size)
            // The slot of the pruned w2 shows the loading line.
            drawn(gone, "Loading w2…")
        }
    }

    @Test
    fun localStateWinsSurvivesFetchesAndIdsStayInTheirFolder() {
        val w = """{"id":"w1","def":{"state":{"a":1,"b":1,"c":1}},"state":{"b":2,"c":2}}"""
        Store.saveRemote(ctx, JSONObject(w))
        // def.state sets a, b and c to 1, and the record's state overrides b and c with 2.
        assertEquals("""{"a":1,"b":2,"c":2}""", Store.model(ctx, "w1")!!.state.toString())
        Store.setState(ctx, "w1", JSONObject().put("c", 3))
        assertEquals(3, Store.model(ctx, "w1")!!.state.getInt("c")) // the cached model, updated
        Store.saveRemote(ctx, JSONObject(w.replace("\"c\":2", "\"c\":9")))
        // The local c=3 wins over the server's new c=9.
        assertEquals(3, Store.model(ctx, "w1")!!.state.getInt("c"))
        Store.clearCache()
        // c=3 is still there after the cache is dropped, so local state is read back from disk.
        assertEquals("""{"a":1,"b":2,"c":3}""", Store.model(ctx, "w1")!!.state.toString())

        for (bad in listOf("../escape", "a/b")) {
            // Ids containing ".." or "/" make both saveRemote and setState throw
            // IllegalArgumentException; the error() call fails the test if either is accepted.
            try { Store.saveRemote(ctx, JSONObject().put("id", bad)); error("$bad accepted") } catch (e: IllegalArgumentException) {}
            try { Store.setState(ctx, bad, JSONObject().put("x", 1)); error("$bad accepted") } catch (e: IllegalArgumentException) {}
            assertNull(Store.model(ctx, bad))
        }
        assertFalse(File(ctx.filesDir, "escape.json").exists())
        assertEquals(listOf("w1"), Store.list(ctx).map { it.id })
    }
}
