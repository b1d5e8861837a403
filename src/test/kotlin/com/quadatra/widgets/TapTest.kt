/*
 * Taps on a drawn widget and checks what follows. slot pairs a FakeServer, serves w1, places and
 * assigns a slot, fetches in the background and waits for the first text. tap clicks the innermost
 * clickable container showing a text, and the click fires that view's PendingIntent. The tests
 * cover local toggles and their pushed state, action posts followed by a refetch, tab selection,
 * and opening URLs, apps and settings through OpenActivity. They also call RunAction directly to
 * check how action lists combine, fail and refetch.
 */
package com.quadatra.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import androidx.glance.GlanceId
import androidx.glance.action.actionParametersOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Taps on a drawn widget, delivered as a phone does: the clicked view's PendingIntent. */
@RunWith(RobolectricTestRunner::class)
class TapTest : Robo() {
    private val app get() = shadowOf(ctx as android.app.Application)

    /** A slot showing widget w1 of [server] (root [root], server state [state]) once it draws [first]. */
    private fun slot(server: FakeServer, first: String, root: String, state: String = "{}", data: () -> String = { "{}" }): Int {
        server.pair(ctx)
        // data is called on each GET, so a refetch serves whatever the lambda returns at that
        // moment.
        server.on("GET /v1/widgets/w1") { """{"id":"w1","version":1,"def":{"root":$root},"state":$state,"data":${data()}}""" }
        val id = place()
        Store.assign(ctx, id, "w1")
        Actions.background.launch { Sync.fetch(ctx, "w1") }
        drawn(id, first)
        return id
    }

    /** Clicks the innermost clickable view of slot [id] that shows [text]. */
    private fun tap(id: Int, text: String) {
        // Children are searched before their parent, so the deepest match wins. A non-ViewGroup
        // returns null, so the match is always a container whose subtree shows the text.
        fun find(v: View?): View? = if (v !is ViewGroup) null else
            (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
                ?: v.takeIf { it.hasOnClickListeners() && text in texts(it) }
        checkNotNull(find(widgets.getViewFor(id))) { "nothing to tap for $text in ${texts(id)}" }.performClick()
    }

    @Test
    fun tapsSetLocallyPushAndPostThenRefetch() {
        FakeServer().use { s ->
            var n = 0
            s.on("POST /v1/widgets/w1/state") { "{}" }
            // n counts bump posts, and the data lambda serves it as data.n, so the refetch after a
            // bump draws "Bump 1".
            s.on("POST /v1/widgets/w1/actions/bump") { n++; "{}" }
            val id = slot(s, "On: false", """{"type":"column","children":[
                {"type":"text","text":"On: {{ state.on }}","onClick":{"toggle":"on"}},
                {"type":"button","text":"Bump {{ data.n }}","onClick":[{"post":"bump","payload":{"by":2}}]},
                {"type":"tabs","variant":"pills","tabs":[{"id":"a","label":"TabA"},{"id":"b","label":"TabB"}],
                 "content":{"a":{"type":"text","text":"in A"},"b":{"type":"text","text":"in B"}}}]}""",
                """{"on":false}""") { """{"n":$n}""" }
            assertTrue("in A" in texts(id) && "in B" !in texts(id))
            tap(id, "On: false")
            // The toggle lands in local state first; the redraw and the push follow.
            waitFor { Store.localState(ctx, "w1").optBoolean("on") }
            drawn(id, "On: true")
            waitFor { s.got("POST /v1/widgets/w1/state").isNotEmpty() }
            assertEquals("""{"set":{"on":true}}""", s.got("POST /v1/widgets/w1/state")[0].body)
            // The state push carries the pairing token as a bearer header.
            assertEquals("Bearer ${FakeServer.TOKEN}", s.got("POST /v1/widgets/w1/state")[0].auth)

            tap(id, "Bump 0")
            drawn(id, "Bump 1")
            assertEquals("""{"payload":{"by":2}}""", s.got("POST /v1/widgets/w1/actions/bump").single().body)
            val lines = s.requests.map { it.line }
            // The last GET of w1 comes after the bump post, so the post was followed by a refetch.
            assertTrue(lines.lastIndexOf("GET /v1/widgets/w1") > lines.indexOf("POST /v1/widgets/w1/actions/bump"))
            assertEquals(1, s.got("POST /v1/widgets/w1/state").size) // a post alone pushes no state

            tap(id, "TabB")
            drawn(id, "in B")
            // Choosing a tab stores its id under "tab" in the widget's state.
            assertEquals("b", Store.model(ctx, "w1")!!.state.getString("tab"))
        }
    }

    @Test
    fun tapsOpenUrlsAppsAndSettings() {
        FakeServer().use { s ->
            val id = slot(s, "Site", """{"type":"column","children":[
                {"type":"text","text":"Site","onClick":{"open":"https://example.com/{{ state.page }}"}},
                {"type":"text","text":"Mail","onClick":{"app":"com.example.mail"}},
                {"type":"text","text":"Nope","onClick":{"app":"com.example.none"}},
                {"type":"text","text":"Edit","onClick":{"edit":true}}]}""", """{"page":"p1"}""")
            fun open(text: String): Intent {
                tap(id, text)
                // Each of these taps starts OpenActivity, and building it lets it start the target
                // or show a toast.
                val i = checkNotNull(app.nextStartedActivity) { "$text started nothing" }
                assertEquals(ComponentName(ctx, OpenActivity::class.java), i.component)
                Robolectric.buildActivity(OpenActivity::class.java, i).setup()
                return i
            }
            open("Site")
            // The URL is filled from state.page, which is "p1".
            assertEquals("https://example.com/p1", app.nextStartedActivity.dataString)
            // With activity checks on, a start that nothing resolves fails, so OpenActivity
            // reports that instead.
            app.checkActivities(true)
            open("Site")
            assertEquals("Nothing on this phone can open that", ShadowToast.getTextOfLatestToast())

            val pm = shadowOf(ctx.packageManager)
            // Installs a package with a launcher activity so that the app tap can resolve a launch
            // intent.
            pm.installPackage(PackageInfo().apply { packageName = "com.example.mail" })
            val main = ComponentName("com.example.mail", "com.example.mail.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            open("Mail")
            assertEquals("com.example.mail", app.nextStartedActivity.component?.packageName)
            open("Nope")
            assertEquals("App not installed", ShadowToast.getTextOfLatestToast())

            tap(id, "Edit")
            // The edit tap starts SettingsActivity directly, with the slot id, rather than going
            // through OpenActivity.
            val edit = app.nextStartedActivity
            assertEquals(ComponentName(ctx, SettingsActivity::class.java), edit.component)
            assertEquals(id, edit.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
    }

    /** Runs [body] as RunAction receives it from a tap on widget w1. */
    private fun run(body: String) = runBlocking {
        // RunAction receives the widget id and the action body as parameters, the same way a tap
        // delivers them.
        RunAction().onAction(ctx, object : GlanceId {}, actionParametersOf(KEY_WIDGET to "w1", KEY_ACTION to body))
    }

    @Test
    fun actionListRules() {
        FakeServer().use { s ->
            s.pair(ctx)
            s.on("POST /v1/widgets/w1/state") { "{}" }
            s.on("POST /v1/widgets/w1/actions/fail", 500) { "{}" }
            Store.saveRemote(ctx, JSONObject("""{"id":"w1","state":{"a":false,"b":true}}"""))
            // Toggling a twice leaves it false. The set writes c=1, and the following toggle turns
            // that pending value into false.
            run("""[{"toggle":"a"},{"toggle":"a"},{"set":{"c":1}},{"toggle":"c"}]""")
            val st = Store.model(ctx, "w1")!!.state
            assertFalse(st.getBoolean("a")) // two toggles cancel out
            assertFalse(st.getBoolean("c")) // a toggle reads the pending set
            run("""{"toggle":"b","set":{"d":1}}""") // a single object; toggle wins over set
            assertFalse(Store.model(ctx, "w1")!!.state.getBoolean("b"))
            // When one object carries both, only the toggle is applied and "d" is never set.
            assertFalse(Store.localState(ctx, "w1").has("d"))
            waitFor { s.got("POST /v1/widgets/w1/state").size == 2 }
            // Two state posts are made, one for each run, and the first carries the list's
            // combined changes in a single body.
            assertTrue(s.got("POST /v1/widgets/w1/state").any { it.body == """{"set":{"a":false,"c":false}}""" })

            val before = Store.localState(ctx, "w1").toString()
            try { run("{oops"); error("a malformed body must throw") } catch (e: JSONException) {}
            // A malformed body throws before any state changes.
            assertEquals(before, Store.localState(ctx, "w1").toString())
            // A failing post is logged, and the widget is fetched again all the same.
            s.on("GET /v1/widgets/w1") { """{"id":"w1","version":2}""" }
            run("""{"post":"fail"}""")
            waitFor { Store.knownVersion(ctx, "w1")?.first == 2 }
            // The failing action is posted exactly once, with no retry, and the refetch still
            // brings in version 2.
            assertEquals(1, s.got("POST /v1/widgets/w1/actions/fail").size)
        }
    }
}
