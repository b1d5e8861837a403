/*
 * Drives SettingsActivity, the per-slot chooser, through Robolectric with a fresh FakeServer for
 * each test. Choosing a stored widget finishes with RESULT_OK and the slot id, assigns the
 * definition and redraws the slot. Opened without a slot id, the activity finishes at once. Before
 * any choice its result is already canceled, and it carries the slot id. An edit request posts the
 * widget id, the user's text and the slot's size to the server, and the activity then reads back
 * the latest requests.
 */
package com.quadatra.widgets

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : Robo() {
    /**
     * JUnit builds a new test instance for each method, so each test gets its own server.
     */
    private val server = FakeServer()

    @After fun stop() = server.close()

    /**
     * setup() runs the activity through create, start and resume before the test touches its
     * views.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

    /**
     * Stores a definition with id w1 and name "Weather" whose root draws "Sunny", with no version
     * fields.
     */
    private fun weather() = Store.saveRemote(ctx, JSONObject(
        """{"id":"w1","def":{"name":"Weather","root":{"type":"text","text":"Sunny"}}}"""))

    @Test
    fun configureChoosesTheSlotsWidget() {
        server.pair(ctx)
        val id = place()
        drawn(id, "Tap to choose a widget")
        weather()
        val a = open(SettingsActivity.intent(ctx, id).setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE))
        a.button("Weather").performClick()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(id, shadowOf(a).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // The choice is written to Store synchronously by the time the click returns; the redraw
        // is then awaited on the next line.
        assertEquals("w1", Store.defFor(ctx, id))
        drawn(id, "Sunny")
        // Opened again, the assigned widget is marked.
        assertTrue("Weather ✓" in texts(open(SettingsActivity.intent(ctx, id)).root()))
    }

    @Test
    fun slotRulesAndEmptyStore() {
        // Without a slot id it finishes at once.
        assertTrue(open(Intent(ctx, SettingsActivity::class.java)).isFinishing)
        // Each slot gets its own PendingIntent.
        val flags = PendingIntent.FLAG_IMMUTABLE
        // PendingIntent identity ignores extras, so two distinct results with the same request
        // code mean each slot's intent differs in more than its extras.
        assertNotEquals(PendingIntent.getActivity(ctx, 0, SettingsActivity.intent(ctx, 1), flags),
            PendingIntent.getActivity(ctx, 0, SettingsActivity.intent(ctx, 2), flags))
        // Backing out leaves the slot unplaced; an empty store says so.
        val a = open(SettingsActivity.intent(ctx, 5))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        assertEquals(5, shadowOf(a).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(texts(a.root()).any { it.startsWith("No widgets stored yet") })
    }

    @Test
    fun editRequestCarriesTheWidgetAndSlot() {
        server.pair(ctx)
        server.on("GET /v1/edit-requests") { """{"requests":[]}""" }
        server.on("POST /v1/edit-requests") { """{"id":"r1","status":"queued"}""" }
        // place sets min and max to the same values, so the slot context reports exactly 200 by
        // 300.
        val id = place(200, 300)
        weather()
        Store.assign(ctx, id, "w1")
        val a = open(SettingsActivity.intent(ctx, id))
        a.field("Describe the change you want").setText("show the wind")
        a.button("Send").performClick()
        waitFor { "Sent" in texts(a.root()) }
        val body = JSONObject(server.got("POST /v1/edit-requests").single().body)
        assertEquals("w1", body.getString("widgetId"))
        assertEquals("show the wind", body.getString("text"))
        val slot = body.getJSONObject("context")
        assertEquals(id, slot.getInt("appWidgetId"))
        assertEquals(200, slot.getInt("width"))
        assertEquals(300, slot.getInt("height"))
        // After sending, the activity asks for the five latest requests of this widget.
        assertTrue(server.got("GET /v1/edit-requests?widgetId=w1&limit=5").isNotEmpty())
    }
}
