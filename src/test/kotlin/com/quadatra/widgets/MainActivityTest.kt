/*
 * Robolectric tests for the main screen: pairing by deep link, manual sync, pinning, the live
 * switch, edit requests with voice input, the settings form and the update check. The top-level
 * helpers walk the activity's view tree depth first to find buttons by text and fields by hint,
 * which tests click or fill as a user would. serve stubs the widget list and each widget's
 * document on the FakeServer, and open builds the activity through Robolectric. Server answers
 * arrive after a click, so shows polls until a text appears.
 */
package com.quadatra.widgets

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Every view under [v], depth first. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

fun Activity.root(): View = window.decorView
/**
 * Switch is itself a Button, so it is excluded to avoid matching a switch with the same text;
 * throws when no button matches.
 */
fun Activity.button(text: String) = views(root()).filterIsInstance<Button>().first { it.text == text && it !is Switch }
/**
 * Throws when no EditText has this hint.
 */
fun Activity.field(hint: String) = views(root()).filterIsInstance<EditText>().first { it.hint == hint }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : Robo() {
    private val server = FakeServer()
    /**
     * A getter, so each use reads the application shadow afresh.
     */
    private val app get() = shadowOf(ctx as Application)

    @After fun stop() = server.close()

    /**
     * Each (id, name) is listed at version 1 and gets its own document endpoint carrying only the
     * name.
     */
    private fun serve(vararg names: Pair<String, String>) {
        server.on("GET /v1/widgets") {
            """{"widgets":[${names.joinToString(",") { """{"id":"${it.first}","version":1,"dataVersion":1}""" }}]}"""
        }
        for ((id, name) in names) server.on("GET /v1/widgets/$id") {
            """{"id":"$id","version":1,"dataVersion":1,"def":{"name":"$name"}}"""
        }
    }

    /**
     * setup takes the activity through create, start and resume to a visible state.
     */
    private fun open(intent: Intent = Intent(ctx, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun shows(a: Activity, text: String) = waitFor { text in texts(a.root()) }

    @Test
    fun pairingLinkPairsSyncsAndGoesLive() {
        // A link without a token pairs nothing; the screen asks for the link.
        val bad = open(Intent(Intent.ACTION_VIEW, Uri.parse("riwidgets://pair?server=${server.origin}")))
        assertFalse(Store.paired(ctx))
        assertTrue(texts(bad.root()).any { "pairing link" in it })

        serve("w1" to "Weather")
        // Uri.encode keeps the origin's colon and slashes inside the server parameter.
        val link = "riwidgets://pair?server=${Uri.encode(server.origin)}&token=${FakeServer.TOKEN}"
        val a = open(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        shows(a, "Weather")
        assertEquals(server.origin, Store.server(ctx))
        assertEquals("Bearer ${FakeServer.TOKEN}", server.got("GET /v1/widgets").first().auth)
        assertEquals("Weather", Store.model(ctx, "w1")?.name)
        // Pairing by link also starts the live service.
        assertEquals(SyncService::class.java.name, app.nextStartedService.component?.className)

        // Sync now fetches what is new and draws the list again.
        serve("w1" to "Weather", "w2" to "Tides")
        a.button("Sync now").performClick()
        shows(a, "Tides")
    }

    @Test
    fun addToHomeScreenAsksTheLauncherToPin() {
        server.pair(ctx)
        // One stored widget gives the list an Add to home screen button.
        Store.saveRemote(ctx, JSONObject("""{"id":"w1","def":{"name":"Weather"}}"""))
        val a = open()
        widgets.setRequestPinAppWidgetSupported(false)
        a.button("Add to home screen").performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Long-press"))

        // Reset, so a null toast afterwards means the pin path showed none.
        ShadowToast.reset()
        widgets.setRequestPinAppWidgetSupported(true)
        a.button("Add to home screen").performClick()
        // The launcher binds a new slot and PinReceiver ties it to the widget.
        waitFor { Store.appWidgetIdsFor(ctx, "w1").isNotEmpty() }
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun liveSwitchStopsAndStartsTheService() {
        server.pair(ctx)
        val a = open()
        val live = views(a.root()).filterIsInstance<Switch>().single()
        // While paired the switch starts on.
        assertTrue(live.isChecked)
        live.isChecked = false
        assertFalse(Store.liveSync(ctx))
        assertEquals(SyncService::class.java.name, app.nextStoppedService.component?.className)
        // Cleared, so the next started service can only come from switching back on.
        app.clearStartedServices()
        live.isChecked = true
        assertTrue(Store.liveSync(ctx))
        assertEquals(SyncService::class.java.name, app.nextStartedService.component?.className)
    }

    @Test
    fun editRequestIsSentWithItsTextAndNeverEmpty() {
        server.pair(ctx)
        server.on("GET /v1/edit-requests") { """{"requests":[{"text":"bigger clock","status":"queued"}]}""" }
        server.on("POST /v1/edit-requests", 500) { "boom" }
        val a = open()
        // The listed request appears with its status.
        shows(a, "queued")
        val input = a.field("Describe the change you want")
        // Send with an empty input does nothing, so no Sending… shows.
        a.button("Send").performClick()
        assertFalse("Sending…" in texts(a.root()))

        // Spoken text lands in the input.
        a.button("Speak").performClick()
        // Speak starts the speech recognizer for a result, which the test answers itself.
        val voice = shadowOf(a).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.action)
        shadowOf(a).receiveResult(voice.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("bigger clock")))
        assertEquals("bigger clock", input.text.toString())

        // A failed send says so and keeps the text.
        a.button("Send").performClick()
        waitFor { texts(a.root()).any { it.startsWith("Not sent") } }
        assertEquals("bigger clock", input.text.toString())

        // This later stub for the same request now answers with success.
        server.on("POST /v1/edit-requests") { """{"id":"r1","status":"queued"}""" }
        a.button("Send").performClick()
        shows(a, "Sent")
        val body = JSONObject(server.got("POST /v1/edit-requests").last().body)
        assertEquals("bigger clock", body.getString("text"))
        // No widget was chosen, so widgetId goes out as JSON null, and a successful send empties
        // the input.
        assertTrue(body.isNull("widgetId"))
        assertEquals("", input.text.toString())

        // Open in Claude hands the text on (through the chooser: no Claude app here).
        input.setText("dark mode")
        a.button("Open in Claude").performClick()
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("dark mode", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun claudeSettingsAreSaved() {
        server.pair(ctx)
        server.on("GET /v1/config/claude") { """{"configured":false}""" }
        server.on("PUT /v1/config/claude") { """{"configured":true}""" }
        val a = open()
        shows(a, "Claude is not connected")
        // The padded URL checks that the value is trimmed before it is sent.
        a.field("Fire URL").setText(" https://fire.example/x ")
        a.field("Token").setText("sekret")
        a.button("Save").performClick()
        shows(a, "Claude is connected")
        // Exactly one PUT, carrying the trimmed URL and the token as typed.
        val body = JSONObject(server.got("PUT /v1/config/claude").single().body)
        assertEquals("https://fire.example/x", body.getString("fireUrl"))
        assertEquals("sekret", body.getString("token"))
    }

    @Test
    fun updateCheckShowsItsAnswer() {
        server.pair(ctx)
        // versionCode 5 equals this build, so the answer is up to date.
        server.on("GET /v1/app") { """{"versionCode":5}""" }
        val a = open()
        a.button("Check for updates").performClick()
        shows(a, "Up to date (1.0.5)")

        a.button("Allow installing updates").performClick()
        // The allow button opens the unknown-sources setting for this package.
        val settings = app.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${ctx.packageName}", settings.dataString)
    }
}
