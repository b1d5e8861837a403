/*
 * Helpers on Robo store a definition as a sync would, place a slot, assign it and wait until a
 * sentinel text is drawn. The tests then read what the hosted view tree shows. show pairs first,
 * then saves, places and assigns, so by the time the sentinel appears the slot has already drawn
 * past its unpaired and unassigned prompts. views walks the whole tree, list and grid items
 * included, and the assertions compare the texts it finds in tree order. One test flips the global
 * EngineFlags.staticLists and puts it back in a finally block so later tests still get lazy lists.
 */
package com.quadatra.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Stores widget [id] as a sync would. */
internal fun Robo.save(id: String, def: String, data: String = "{}", state: String = "{}") {
    // Builds the record that saveRemote takes, with version and dataVersion fixed at 1. The def,
    // data and state arguments must each be JSON object text, or the JSONObject constructor throws
    // JSONException before anything is stored.
    Store.saveRemote(ctx, JSONObject().put("id", id).put("def", JSONObject(def)).put("data", JSONObject(data))
        .put("state", JSONObject(state)).put("version", 1).put("dataVersion", 1))
}

/** Assigns slot [id] to [defId] and redraws it, as SettingsActivity.choose does. */
internal fun Robo.assign(id: Int, defId: String) {
    Store.assign(ctx, id, defId)
    // The launch is not awaited, so a caller must poll with waitFor or drawn before reading the
    // slot's views.
    Actions.background.launch { EngineWidget.refreshAppWidget(ctx, id) }
}

/** Pairs, stores [def], places a slot of [w]×[h] dp showing it, and waits for [sentinel]. */
internal fun Robo.show(def: String, sentinel: String, data: String = "{}", state: String = "{}", defId: String = "w", w: Int = 250, h: Int = 250): Int {
    widgets.setAlwaysRecreateViewsDuringUpdate(true) // reapply can't host list adapters
    // Pairing comes first because an unpaired slot draws the connect prompt instead of the
    // definition, as unpairedTapOpensMainActivity shows.
    Store.pair(ctx, "http://127.0.0.1:9", "t")
    save(defId, def, data, state)
    // place already broadcasts an update, so the slot first draws the unassigned prompt; waiting
    // for the sentinel skips past that first draw.
    val id = place(w, h)
    assign(id, defId)
    waitFor { sentinel in views(id).texts() }
    return id
}

/** Every view slot [id] shows, list and grid items included. */
internal fun Robo.views(id: Int): List<View> = flat(widgets.getViewFor(id))

/**
 * Walks the tree depth-first, putting each view before its descendants, and a null root gives an
 * empty list. AdapterView is matched before ViewGroup because its children are only the rows on
 * screen. Asking the adapter for every position with a null convertView builds each item whether
 * or not it is laid out.
 */
private fun flat(v: View?): List<View> = listOfNotNull(v) + when (v) {
    is AdapterView<*> -> (0 until (v.adapter?.count ?: 0)).flatMap { flat(v.adapter.getView(it, null, v)) }
    is ViewGroup -> (0 until v.childCount).flatMap { flat(v.getChildAt(it)) }
    else -> emptyList()
}

internal fun List<View>.texts() = filterIsInstance<TextView>().map { it.text.toString() }
/**
 * Throws NoSuchElementException when no TextView shows exactly t; with duplicates, the first one
 * in tree order wins.
 */
internal fun List<View>.text(t: String) = filterIsInstance<TextView>().first { it.text.toString() == t }

@RunWith(RobolectricTestRunner::class)
class RenderTest : Robo() {
    /**
     * Clicks the first clickable view in tree order, which is the outermost one. It returns the
     * next activity the application recorded, which is null if the click started none.
     */
    private fun tapped(id: Int): Intent {
        views(id).first { it.hasOnClickListeners() }.performClick()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    @Test
    fun resourcesKeepTheirIds() {
        assertEquals("Widgets", ctx.getString(R.string.app_name))
        assertEquals(R.drawable.lc_check, ctx.resources.getIdentifier("lc_check", "drawable", ctx.packageName))
    }

    @Test
    fun placedWidgetDrawsStoredDefinition() {
        // The sentinel "b" is the last list item, so once it shows, the whole column has been
        // drawn, the adapter-backed list included.
        val id = show("""{"root":{"type":"column","children":[
            {"type":"row","children":[{"type":"text","text":"Title"},{"type":"icon","name":"check"},
                {"type":"badge","text":"new"},{"type":"avatar","text":"zoe"}]},
            {"type":"card","children":[{"type":"stat","label":"Steps","value":"{{ data.steps }}","delta":"+5","trend":"up"},
                {"type":"progress","value":0.5},{"type":"progress","kind":"circular","value":0.3}]},
            {"type":"box","children":[{"type":"image","src":""},{"type":"button","text":"Go"}]},
            {"type":"alert","title":"Heads up","text":"Rain"},
            {"type":"row","children":[{"type":"switch","text":"Wifi","stateKey":"wifi"},{"type":"checkbox","text":"Milk","checked":true}]},
            {"type":"separator"},{"type":"spacer","size":4},{"type":"chart","values":[1,3,2]},
            {"type":"grid","height":60,"items":[1,2],"template":{"type":"text","text":"g{{ item }}"}},
            {"type":"list","items":"{{ data.items }}","template":{"type":"text","text":"{{ item.name }}"}}
            ]}}""", "b", """{"steps":42,"items":[{"name":"a"},{"name":"b"}]}""")
        // The expected texts follow the order of the definition. The avatar "zoe" shows as "ZO",
        // the stat value comes from data.steps as 42, and grid items 1 and 2 fill the template as
        // g1 and g2. The icon, image, progress, chart, separator and spacer add no text.
        assertEquals(listOf("Title", "new", "ZO", "Steps", "42", "+5", "Go", "Heads up", "Rain", "Wifi", "Milk", "g1", "g2", "a", "b"),
            views(id).texts())
    }

    @Test
    fun unpairedTapOpensMainActivity() {
        val id = place()
        drawn(id, "Open Widgets to connect")
        assertEquals(ComponentName(ctx, MainActivity::class.java), tapped(id).component)
    }

    @Test
    fun unassignedTapOpensSettingsForTheSlot() {
        Store.pair(ctx, "http://127.0.0.1:9", "t")
        val id = place()
        drawn(id, "Tap to choose a widget")
        val intent = tapped(id)
        assertEquals(ComponentName(ctx, SettingsActivity::class.java), intent.component)
        // The -1 default makes a missing slot extra fail the assertion rather than pass.
        assertEquals(id, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun assignedButNotStoredSaysLoading() {
        Store.pair(ctx, "http://127.0.0.1:9", "t")
        val id = place()
        // "gone" is never saved, so the slot can only draw the loading line, which names the
        // assigned id.
        assign(id, "gone")
        drawn(id, "Loading gone…")
    }

    @Test
    fun childrenHiddenCappedAndGapped() {
        // "h" is hidden because data.off is absent from the empty data, and "wide" is hidden
        // because a 250dp slot never meets minWidth 9999. The unknown type is still drawn as the
        // "?bogus" placeholder, and c1 to c9 follow it.
        val kids = (listOf("""{"type":"text","text":"h","if":"{{ data.off }}"}""", """{"type":"text","text":"c0"}""",
            """{"type":"text","text":"wide","when":{"minWidth":9999}}""", """{"type":"bogus"}""") +
            (1..9).map { """{"type":"text","text":"c$it"}""" }).joinToString(",")
        val id = show("""{"root":{"type":"column","gap":6,"children":[$kids]}}""", "c1")
        val v = views(id)
        // Eight children remain: c0, the placeholder and c1 through c6; c7 to c9 are not drawn.
        assertEquals(listOf("c0", "?bogus", "c1", "c2", "c3", "c4", "c5", "c6"), v.texts())
        val c0 = v.text("c0"); val c1 = v.text("c1")
        // The first visible child gets no gap, the later ones a leading 6dp padding.
        assertSame(c0.parent, (c1.parent as View).parent)
        assertEquals(6, (c1.parent as View).paddingTop)
    }

    @Test
    fun expandFillAndFixedSizes() {
        val id = show("""{"root":{"type":"column","gap":4,"children":[
            {"type":"row","children":[{"type":"text","text":"e","width":"expand"},{"type":"text","text":"f","width":"fill"},{"type":"text","text":"n","width":40}]},
            {"type":"text","text":"g","width":"fill"},{"type":"list","items":[1],"template":{"type":"text","text":"l"}}]}}""", "l")
        val v = views(id)
        assertEquals(1f, (v.text("e").layoutParams as LinearLayout.LayoutParams).weight)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, v.text("f").layoutParams.width)
        // A numeric width of 40 is compared directly against the pixel width.
        assertEquals(40, v.text("n").layoutParams.width)
        // A gapped "fill" child fills through its padded wrapper.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, (v.text("g").parent as View).layoutParams.width)
        // A list in a column without a height takes the space left.
        assertEquals(1f, ((v.first { it is AdapterView<*> }.parent as View).layoutParams as LinearLayout.LayoutParams).weight)
    }

    @Test
    fun listsCapItemsAndDrawStaticallyOnRequest() {
        val items = (0 until 250).joinToString(",", "[", "]")
        val list = """{"root":{"type":"list","items":"{{ data.items }}","template":{"type":"text","text":"i{{ item }}"}}}"""
        // Waiting for i199 and then finding no i200 shows that the lazy list stops after 200 of
        // the 250 items.
        val lazy = show(list, "i199", """{"items":$items}""")
        assertFalse("i200" in views(lazy).texts())
        // An empty items array draws the "Nothing here" line; the separate defId gives it its own
        // record.
        show("""{"root":{"type":"list","items":[],"template":{"type":"text","text":"x"}}}""", "Nothing here", defId = "e")
        EngineFlags.staticLists = true
        try {
            val flat = show(list, "i7", """{"items":$items}""", defId = "s")
            // With static lists only the first eight items, i0 to i7, are drawn.
            assertEquals((0 until 8).map { "i$it" }, views(flat).texts())
        } finally {
            EngineFlags.staticLists = false
        }
    }

    @Test
    fun tabsShowTheTabTheStateSelects() {
        val tabs = """{"root":{"type":"tabs","tabs":[{"id":"a","label":"A"},{"id":"b","label":"B"}],
            "content":{"a":{"type":"text","text":"body a"},"b":{"type":"text","text":"body b"}}}}"""
        val chosen = show(tabs, "body b", state = """{"tab":"b"}""")
        assertFalse("body a" in views(chosen).texts())
        // With no "tab" in state, the first tab's content shows. Using a new defId leaves the
        // first slot's record untouched.
        show(tabs, "body a", defId = "first")
    }

    @Test
    fun refreshRedrawsOnlyTheSlotsOfThatDefinition() {
        val w = show("""{"root":{"type":"text","text":"w1"}}""", "w1")
        val v = show("""{"root":{"type":"text","text":"v1"}}""", "v1", defId = "v")
        save("w", "{}")
        save("v", """{"root":{"type":"text","text":"v2"}}""")
        // Only slots assigned to "w" are redrawn; saving "w" as {} makes that slot draw "Empty
        // widget".
        runBlocking { EngineWidget.refresh(ctx, "w") }
        drawn(w, "Empty widget")
        var polls = 0
        // About fifty looper turns give any stray redraw of slot v time to happen before its text
        // is checked.
        waitFor { ++polls > 50 }
        assertEquals(listOf("v1"), texts(v))
        // Redrawing slot v by its own id picks up the "v2" that was saved earlier.
        runBlocking { EngineWidget.refreshAppWidget(ctx, v) }
        drawn(v, "v2")
        // Removing the slot from the home screen frees it.
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(ComponentName(ctx, EngineReceiver::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, w))
        // The delete broadcast clears w's assignment, while v keeps its own.
        waitFor { Store.defFor(ctx, w) == null }
        assertEquals("v", Store.defFor(ctx, v))
    }

    @Test
    fun restsOnlyAtTheMaxWidthMinHeightSize() {
        val def = """{"surface":{"background":"#123456"},"root":{"type":"text","text":"live"}}"""
        val live = show(def, "live")
        // Portrait 100×300 and landscape 200×100: the smaller, landscape, size is the one applied.
        val rest = place(100, 100)
        // These options differ from place's defaults, where min and max are equal: width ranges
        // from 100 to 200 and height from 100 to 300.
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(rest, android.os.Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300)
        })
        assign(rest, "w")
        // A view with the surface colour at full alpha shows the slot was drawn, even though no
        // text appears.
        waitFor { views(rest).any { (it.background as? android.graphics.drawable.ColorDrawable)?.color == 0xFF123456.toInt() } }
        assertEquals(emptyList<String>(), views(rest).texts())
        // The live slot, sized 250 by 250, still shows its text.
        assertEquals(listOf("live"), texts(live))
        // In landscape the same size draws.
        RuntimeEnvironment.setQualifiers("+land")
        runBlocking { EngineWidget.refreshAppWidget(ctx, rest) }
        waitFor { "live" in texts(rest) }
    }
}
