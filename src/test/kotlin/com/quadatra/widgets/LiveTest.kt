/*
 * Robolectric tests for the live sync service, boot start, pinning from the new-widget
 * notification and the updater, each class owning one FakeServer closed in @After. The top-level
 * helpers build widget documents and server-sent-event bodies and read notification titles from
 * the shadow NotificationManager. In SyncServiceTest, live pairs, serves one stream body and then
 * empty ones, and starts SyncService through Robolectric the way the system would. Tests then poll
 * for reconnects, fetches, redraws and notifications. The service controller is destroyed in
 * @After, so a test that destroys it itself must null it first.
 */
package com.quadatra.widgets

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers

/** A widget document as GET /v1/widgets/<id> answers it, drawing [text]. */
private fun doc(id: String, text: String, v: Int = 1, dv: Int = 1) =
    """{"id":"$id","version":$v,"dataVersion":$dv,"def":{"name":"N-$id","root":{"type":"text","text":"$text"}}}"""

/** SSE blocks, one per (event, data). */
private fun sse(vararg events: Pair<String, String>) = events.joinToString("") { (e, d) -> "event: $e\ndata: $d\n\n" }

/** Titles of the notifications posted so far, but the live one. */
private fun Robo.titles() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
    .map { it.extras.getString(Notification.EXTRA_TITLE) } - "Widgets are live"

/**
 * Throws when no posted notification has this title, and takes the first when several do.
 */
private fun Robo.notification(title: String) = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    .allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == title }

@RunWith(RobolectricTestRunner::class)
class SyncServiceTest : Robo() {
    private val server = FakeServer()
    private var service: ServiceController<SyncService>? = null

    @After
    fun end() {
        // Null when the test never went live or already destroyed the service; destroying it
        // before closing the server ends its stream first.
        service?.destroy()
        server.close()
    }

    /** Pairs, serves [first] as the first stream body (later ones empty) and starts the service as the system would. */
    private fun live(first: String, code: Int = 200): SyncService {
        server.pair(ctx)
        // Counts stream requests, so only the first connection gets the body and every reconnect
        // gets an empty stream that ends at once.
        var n = 0
        // The status code applies to every stream answer, so with 401 each attempt fails.
        server.on("GET /v1/stream", code) { if (n++ == 0) first else "" }
        // Under Robolectric this only records the start intent, so the test takes it back and
        // builds the service from it.
        SyncService.start(ctx)
        val intent = shadowOf(ctx as Application).nextStartedService
        assertEquals(SyncService::class.java.name, intent.component!!.className)
        // Flags 0 and start id 1, as for a first start.
        service = Robolectric.buildService(SyncService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    /**
     * Lets ms milliseconds pass through waitFor, for checks that something did not happen in that
     * time.
     */
    private fun idle(ms: Long) = (System.nanoTime() + ms * 1_000_000).let { end -> waitFor { System.nanoTime() > end } }

    /** A slot showing widget [id], stored with [text]. */
    private fun slot(id: String, text: String): Int {
        server.pair(ctx)
        // Stored locally first, so the slot draws without any fetch and the test starts from known
        // text.
        Store.saveRemote(ctx, org.json.JSONObject(doc(id, text)))
        val slot = place()
        Store.assign(ctx, slot, id)
        drawn(slot, text)
        return slot
    }

    @Test
    fun helloSyncsTheWidgetsAndChecksTheNewerApp() {
        val slot = slot("steps", "old")
        // The hello announces version 2 against the stored 1, so the widget is fetched again.
        server.on("GET /v1/widgets/steps") { doc("steps", "new", v = 2) }
        // The hello's app 6 is above this build's 5, which leads to the app check and the update
        // notification.
        server.on("GET /v1/app") { """{"versionCode":6,"versionName":"1.0.6"}""" }
        val svc = live(sse("hello" to """{"widgets":[{"id":"steps","version":2,"dataVersion":1}],"app":6}"""))
        // The foreground notification is up as soon as the service has started.
        assertEquals("Widgets are live", shadowOf(svc).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        drawn(slot, "new")
        waitFor { "Widgets update ready" in titles() }
        // the stream ended cleanly: it comes back after its 2 s backoff
        waitFor { server.got("GET /v1/stream").size == 2 }
        // The stream is opened with the paired token as a bearer header.
        assertEquals("Bearer ${FakeServer.TOKEN}", server.got("GET /v1/stream")[0].auth)
    }

    @Test
    fun helloWithoutAListFetchesTheListInsteadOfPruningEverything() {
        slot("steps", "hi")
        server.on("GET /v1/widgets") { """{"widgets":[{"id":"steps","version":1,"dataVersion":1}]}""" }
        // A hello with no widgets array must not read as an empty list: the list is fetched once
        // instead and the stored widget survives.
        live(sse("hello" to """{"app":5}"""))
        // the stream comes back once the hello has been handled
        waitFor { server.got("GET /v1/stream").size == 2 }
        assertEquals(1, server.requests.count { it.line == "GET /v1/widgets" })
        assertTrue(Store.model(ctx, "steps") != null)
    }

    @Test
    fun widgetEventFetchesAndAnnouncesANewWidget() {
        server.on("GET /v1/widgets/steps") { doc("steps", "hi") }
        // created true makes the service fetch the widget and post a new-widget notification with
        // its name.
        live(sse("widget" to """{"id":"steps","name":"Steps","version":1,"dataVersion":1,"created":true}"""))
        waitFor { "New widget: Steps" in titles() }
        assertTrue(Store.model(ctx, "steps") != null)
        // Tapping that notification opens PinActivity with the widget id as defId.
        val pin = shadowOf(notification("New widget: Steps").contentIntent).savedIntent
        assertEquals(PinActivity::class.java.name, pin.component!!.className)
        assertEquals("steps", pin.getStringExtra("defId"))
    }

    @Test
    fun deletedEventRemovesTheWidgetAndRedrawsItsSlots() {
        val slot = slot("steps", "hi")
        live(sse("deleted" to """{"id":"steps"}"""))
        // With its definition gone the slot falls back to the loading text for the id.
        drawn(slot, "Loading steps…")
        assertNull(Store.model(ctx, "steps"))
    }

    @Test
    fun appAndFinishedEditRequestEvents() {
        server.on("GET /v1/app") { """{"versionCode":6}""" }
        // Two events in one body: app at 6 triggers exactly one app check, and a done edit request
        // posts its reply as the notification text.
        live(sse("app" to """{"versionCode":6}""",
            "edit-request" to """{"id":"r1","widgetId":"steps","status":"done","reply":"Made it blue"}"""))
        waitFor { "Claude updated steps" in titles() }
        assertEquals(1, server.got("GET /v1/app").size)
        assertEquals("Made it blue", notification("Claude updated steps").extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun unauthorizedStreamSaysTheConnectionIsLost() {
        // A 401 on the stream is reported as a lost connection by notification.
        live("", 401)
        waitFor { "Widgets lost its connection" in titles() }
    }

    @Test
    fun networkCallbackCutsTheBackoffShort() {
        live("")
        // The first empty stream has ended and the service has already come back once after its
        // backoff.
        waitFor { server.got("GET /v1/stream").size == 2 }
        val t = System.nanoTime()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // A network coming back on the one registered callback should reconnect at once; 1500 ms
        // leaves room for polling yet stays under the 2 s backoff.
        shadowOf(cm).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        waitFor { server.got("GET /v1/stream").size == 3 }
        assertTrue((System.nanoTime() - t) / 1_000_000 < 1500)
    }

    @Test
    fun rotationRedrawsOtherChangesDoNotAndStopEndsIt() {
        val slot = slot("steps", "old")
        live("")
        // The stored document changes underneath the slot, with no redraw of its own.
        Store.saveRemote(ctx, org.json.JSONObject(doc("steps", "new")))
        // A font scale change alone must not redraw: after 500 ms the slot still shows old.
        val same = Configuration(ctx.resources.configuration).apply { fontScale = 1.3f }
        service!!.get().onConfigurationChanged(same)
        idle(500)
        assertEquals(listOf("old"), texts(slot))
        // An orientation change on top does redraw, showing the new stored text.
        service!!.get().onConfigurationChanged(Configuration(same).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        drawn(slot, "new")

        SyncService.stop(ctx)
        assertEquals(SyncService::class.java.name, shadowOf(ctx as Application).nextStoppedService.component!!.className)
        // Nulled so @After does not destroy the service a second time.
        service!!.destroy(); service = null
        val seen = server.got("GET /v1/stream").size
        // 2.5 s outlasts the 2 s backoff, so an unchanged count shows nothing reconnects after
        // destroy.
        Thread.sleep(2500)
        assertEquals(seen, server.got("GET /v1/stream").size)
    }

    @Test
    fun streamRules() {
        slot("placed", "p")
        server.on("GET /v1/widgets/split") { doc("split", "s") }
        server.on("GET /v1/widgets/placed") { doc("placed", "p2") }
        // The body mixes a comment line and blank lines, an event whose JSON spans two data lines,
        // malformed JSON, a created event for a widget already placed, an app event at this
        // build's version, a hello with versions equal to those stored, an edit request with an
        // empty widgetId, and one cut off before its closing blank line.
        live(": keep-alive\n\n\n" +
            "event: widget\ndata: {\"id\":\"split\",\ndata: \"version\":1,\"dataVersion\":1}\n\n" +
            sse("widget" to "{not json",
                "widget" to """{"id":"placed","version":1,"dataVersion":1,"created":true}""",
                "app" to """{"versionCode":5}""",
                "hello" to """{"widgets":[{"id":"split","version":1,"dataVersion":1},{"id":"placed","version":1,"dataVersion":1}],"app":5}""",
                "edit-request" to """{"widgetId":"","status":"done"}""") +
            "event: edit-request\ndata: {\"status\":\"done\",\"reply\":\"cut\"}\n")
        // An empty widgetId is titled Your widget, and an edit request without a reply reads Done.
        waitFor { "Claude updated Your widget" in titles() }
        // The two data lines are joined into one JSON object, so split is fetched once, and the
        // later hello with the same version does not fetch it again.
        assertEquals(1, server.got("GET /v1/widgets/split").size)
        assertTrue(Store.model(ctx, "split") != null)
        // equal versions are not fetched; a created widget already placed is not announced; 5 is this build
        assertTrue(server.got("GET /v1/widgets/placed").isEmpty())
        assertEquals(listOf("Claude updated Your widget"), titles())
        assertTrue(server.got("GET /v1/app").isEmpty())
        assertEquals("Done.", notification("Claude updated Your widget").extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun bootStartsTheLiveServiceAndRedrawsEveryWidget() {
        val slot = slot("steps", "old")
        Store.saveRemote(ctx, org.json.JSONObject(doc("steps", "new")))
        // Boot redraws the slot from the stored document and starts the service.
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(ctx, BootReceiver::class.java)))
        drawn(slot, "new")
        assertEquals(SyncService::class.java.name, shadowOf(ctx as Application).nextStartedService.component!!.className)
        // live off: neither start nor boot starts the service
        Store.setLiveSync(ctx, false)
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(ctx, BootReceiver::class.java)))
        idle(300)
        // After live sync is turned off, boot records no service start.
        assertNull(shadowOf(ctx as Application).nextStartedService)
    }
}

@RunWith(RobolectricTestRunner::class)
class PinTest : Robo() {
    private val server = FakeServer()

    @After
    fun end() = server.close()

    /** Opens PinActivity from the "New widget" notification's intent, as its tap does. */
    private fun tapNewWidget(id: String) {
        // Passing the id as the name too makes the title New widget: <id>, which notification
        // looks up.
        Notify.newWidget(ctx, id, id)
        Robolectric.buildActivity(PinActivity::class.java, shadowOf(notification("New widget: $id").contentIntent).savedIntent).setup()
    }

    @Test
    fun pinBindsTheSlotFetchesAndDraws() {
        server.pair(ctx)
        server.on("GET /v1/widgets/steps") { doc("steps", "pinned") }
        // An installed EngineReceiver provider and pin support let the shadow launcher accept pin
        // requests.
        widgets.addInstalledProvider(android.appwidget.AppWidgetProviderInfo().apply { provider = ComponentName(ctx, EngineReceiver::class.java) })
        widgets.setRequestPinAppWidgetSupported(true)
        // the shadow launcher numbers its slots from 1, as place() does: keep clear of ids whose Glance sessions other tests left
        org.robolectric.util.ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowAppWidgetManager::class.java, "nextWidgetId", 100_000)
        // the launcher places the slot and sends the callback with its id to PinReceiver
        tapNewWidget("steps")
        // Binding runs asynchronously through PinReceiver, so the test polls until some slot is
        // tied to steps.
        waitFor { slots().any { Store.defFor(ctx, it) == "steps" } }
        val slot = slots().single { Store.defFor(ctx, it) == "steps" }
        drawn(slot, "pinned")
        assertEquals(1, server.got("GET /v1/widgets/steps").size)
        // a stored definition is not fetched again
        tapNewWidget("steps")
        // The second tap binds a second slot; the newest has the highest id, and the count of
        // fetches stays at one.
        waitFor { slots().count { Store.defFor(ctx, it) == "steps" } == 2 }
        drawn(slots().max(), "pinned")
        assertEquals(1, server.got("GET /v1/widgets/steps").size)
    }

    /**
     * Slot ids bound to EngineReceiver, as the shadow AppWidgetManager reports them.
     */
    private fun slots() = android.appwidget.AppWidgetManager.getInstance(ctx)
        .getAppWidgetIds(ComponentName(ctx, EngineReceiver::class.java)).toList()

    @Test
    fun launcherThatCannotPinGetsAToast() {
        // With pinning unsupported the tap ends in a toast of instructions and no slot is bound.
        widgets.setRequestPinAppWidgetSupported(false)
        tapNewWidget("steps")
        assertEquals("Long-press the home screen, Widgets, then Widgets again", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue(slots().isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdaterTest : Robo() {
    private val server = FakeServer()
    /**
     * Plain text is enough for the download: the tests only need its SHA-256 to match or not.
     */
    private val apk = "not really an apk"
    /**
     * Lowercase hex SHA-256 of the body, served as the expected hash by default.
     */
    private val sha = java.security.MessageDigest.getInstance("SHA-256").digest(apk.toByteArray()).joinToString("") { "%02x".format(it) }

    @After
    fun end() = server.close()

    /**
     * Stubs the app endpoint with this version and hash plus the download, sets the install
     * permission, and returns Updater.check's status text; runBlocking waits for the suspend call
     * on the test thread.
     */
    private fun check(versionCode: Int, sha256: String = sha, canInstall: Boolean = true): String {
        server.pair(ctx)
        server.on("GET /v1/app") { """{"versionCode":$versionCode,"versionName":"1.0.$versionCode","sha256":"$sha256"}""" }
        server.on("GET /widgets.apk") { apk }
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(canInstall)
        return kotlinx.coroutines.runBlocking { Updater.check(ctx) }
    }

    private fun sessions() = ctx.packageManager.packageInstaller.allSessions

    @Test
    fun newerBuildIsDownloadedCheckedAndInstalled() {
        var committed = false
        // The callback runs on the main looper and records a successful finish, which the test
        // waits for after the commit.
        ctx.packageManager.packageInstaller.registerSessionCallback(object : android.content.pm.PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { committed = success }
        }, android.os.Handler(android.os.Looper.getMainLooper()))
        assertEquals("Installing 1.0.6…", check(6))
        waitFor { committed }
        assertEquals(1, server.got("GET /widgets.apk").size)
        // Exactly one install session, for this package.
        assertEquals(ctx.packageName, sessions().single().appPackageName)
    }

    @Test
    fun upToDateMissingPermissionAndWrongHashInstallNothing() {
        // Version 5 equals this build, so nothing is downloaded.
        assertEquals("Up to date (1.0.5)", check(5))
        assertTrue(server.got("GET /widgets.apk").isEmpty())

        // Without install permission nothing is downloaded, and the update notification opens the
        // unknown-sources setting for this package.
        assertEquals("Update 1.0.6 needs the install permission", check(6, canInstall = false))
        assertTrue(server.got("GET /widgets.apk").isEmpty())
        val open = shadowOf(notification("Widgets update ready").contentIntent).savedIntent
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, open.action)
        assertEquals("package:${ctx.packageName}", open.dataString)

        // Uppercase hex of the right hash counts as a mismatch, so the comparison is
        // case-sensitive; the request log spans all three checks, and 1 means only this one
        // downloaded, then the file is deleted and no session is made.
        assertEquals("Download did not match; not installing", check(6, sha256 = sha.uppercase()))
        assertEquals(1, server.got("GET /widgets.apk").size)
        assertTrue(!java.io.File(ctx.cacheDir, "update.apk").exists())
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun installerAskingForTheUserRaisesFinishNotification() {
        assertEquals("Installing 1.0.6…", check(6))
        // the installer answers through the status receiver that the app handed to commit()
        val installer = ctx.packageManager.packageInstaller
        // The shadow installer keeps sessions in a private map by id; reflection reaches the
        // status IntentSender given to commit.
        val session = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(installer), "sessions")[sessions().single().sessionId]
        val status = ReflectionHelpers.getField<android.content.IntentSender>(Shadow.extract(session), "statusReceiver")
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Sends what an installer sends when it needs the user: pending user action, with the
        // confirm intent to launch.
        status.sendIntent(ctx, 0, Intent()
            .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm), null, null)
        waitFor { "Finish the Widgets update" in titles() }
        // Tapping the notification launches that confirm intent.
        assertEquals(confirm.action, shadowOf(notification("Finish the Widgets update").contentIntent).savedIntent.action)
    }
}
