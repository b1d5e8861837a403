package com.quadatra.widgets

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * The persistent foreground connection. One service, one SSE stream, held open for as long
 * as Live is on. The server pushes over it only on change, so widgets don't each have to ask.
 */
class SyncService : Service() {

    // SupervisorJob: one failed coroutine must not cancel the reconnect loop beside it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    // Poked by the network callback to cut a reconnect backoff short, so coming back onto
    // wifi restarts the stream immediately instead of waiting out the 60 s ceiling.
    private val wake = Channel<Unit>(Channel.CONFLATED)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService requires startForeground promptly, so it runs before the
        // paired/live check even when the service is about to stop itself.
        val notification = Notify.live(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(Notify.LIVE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(Notify.LIVE_ID, notification)
        }
        if (!Store.paired(this) || !Store.liveSync(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Remember where we stood so a rotation can be told apart from a real change.
        orientation = resources.configuration.orientation
        val running = loop
        // A loop that has finished or been cancelled is launched again rather than left dead.
        if (running == null || !running.isActive) {
            loop = scope.launch { run() }
        } else {
            // Already streaming. Nudge the loop so it reconnects now rather than whenever its
            // current backoff runs out.
            wake.trySend(Unit)
        }
        registerNetworkWatch()
        // Restart if the OS kills us.
        return START_STICKY
    }

    private var orientation = 0

    // Only a real change of orientation repaints the widgets; the system also calls this for
    // density, locale and font changes where orientation hasn't moved.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // orientation starts at 0 (ORIENTATION_UNDEFINED), so no change counts as a turn until
        // onStartCommand has recorded a real value.
        val turned = orientation != Configuration.ORIENTATION_UNDEFINED &&
            newConfig.orientation != orientation
        orientation = newConfig.orientation
        if (turned) scope.launch { EngineWidget.refresh(this@SyncService) }
    }

    /** Wake the reconnect loop when the network comes back. */
    private fun registerNetworkWatch() {
        // onStartCommand runs on every start, so the callback is registered only once.
        if (netCallback != null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { wake.trySend(Unit) }
        }
        runCatching {
            getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(cb)
        }
        netCallback = cb
    }

    override fun onDestroy() {
        netCallback?.let { cb ->
            runCatching {
                getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb)
            }
        }
        // Sever the socket so nothing keeps holding the old connection while the scope winds down.
        runCatching { conn?.disconnect() }
        // readLine blocks and ignores coroutine cancellation; the disconnect above is what
        // unblocks it before the scope is cancelled.
        scope.cancel()
        super.onDestroy()
    }

    /** The live stream's connection, so we can sever it on shutdown. */
    @Volatile private var conn: HttpURLConnection? = null

    private suspend fun run() {
        // After failures the waits run 2, 4, 8, 16, 32, 60, 60 s. After a clean end the wait is 2
        // s, because backoff is reset before the wait and doubled after it.
        var backoff = 2_000L
        // A wake sent while listen() is still reading stays in the conflated channel and ends the
        // next wait at once.
        while (scope.isActive) {
            try {
                listen()
                backoff = 2_000L // a clean end — reconnect fast
            } catch (e: Exception) {
                Log.i(TAG, "stream ended: ${e.message}")
            }
            // Wait out the backoff, but wake early if the network changes — then reconnect now.
            withTimeoutOrNull(backoff) { wake.receive() }
            // Caps at a minute.
            backoff = minOf(backoff * 2, 60_000L)
        }
    }

    private suspend fun listen() {
        val connection = Api.stream(this)
        conn = connection
        try {
            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Notify.message(this, "Widgets lost its connection", "Open your pairing link again.")
                // Returning after this hold counts as a clean end, so the next attempt comes about
                // 62 s later, not on the failure backoff.
                delay(60_000)
                return
            }
            val reader = connection.inputStream.bufferedReader()
            // SSE is a stream of blocks: field lines, then a blank line ending the block.
            var event = "message"
            val data = StringBuilder()
            while (true) {
                val l = reader.readLine() ?: break
                when {
                    l.startsWith(":") -> {} // keep-alive comment
                    l.isEmpty() -> {
                        // A blank line with no data dispatches nothing. A block cut off by the end
                        // of the stream without its blank line is never handled.
                        if (data.isNotEmpty()) handle(event, data.toString())
                        event = "message"; data.setLength(0)
                    }
                    l.startsWith("event:") -> event = l.substring(6).trim()
                    l.startsWith("data:") -> data.append(l.substring(5).trim())
                }
            }
        } finally {
            runCatching { connection.disconnect() }
            // Cleared so onDestroy doesn't disconnect a connection that has already ended.
            conn = null
        }
    }

    private suspend fun handle(event: String, raw: String) {
        // A malformed payload is dropped silently and the stream carries on.
        val msg = runCatching { JSONObject(raw) }.getOrElse { return }
        when (event) {
            "hello" -> {
                // Fresh connection: reconcile everything, not just deltas. Without a list in the
                // hello, Sync.all fetches it rather than pruning every widget.
                Sync.all(this, msg.optJSONArray("widgets"))
                checkApp(msg)
            }
            "widget" -> {
                val id = msg.optString("id")
                val localVersion = Store.knownVersion(this, id)
                // Fetch when the widget is unknown locally or either version differs. A missing
                // field reads as 0.
                if (localVersion == null ||
                    localVersion.first != msg.optInt("version") ||
                    localVersion.second != msg.optInt("dataVersion")
                ) {
                    Sync.fetch(this, id)
                }
                checkCreated(msg, id)
            }
            "app" -> {
                // 5 is this build's version code.
                if (msg.optInt("versionCode") > 5) Updater.check(this)
            }
            "deleted" -> {
                val id = msg.optString("id")
                Store.remove(this, id)
                EngineWidget.refresh(this, id)
            }
            "edit-request" -> {
                // Claude finished an edit requested from the app.
                if (msg.optString("status") == "done") {
                    // Missing and empty fields both fall back to the default text.
                    val name = msg.optString("widgetId").ifEmpty { "Your widget" }
                    val reply = msg.optString("reply").ifEmpty { "Done." }
                    Notify.message(this, "Claude updated $name", reply)
                }
            }
        }
    }

    /**
     * Run the updater only when the server announces a build higher than this one (version
     * code 5); an equal or lower build is nothing to react to.
     */
    private suspend fun checkApp(msg: JSONObject) {
        // optInt gives 0 when "app" is absent, so a hello without it never runs the updater.
        val latest = msg.optInt("app")
        if (latest <= 5) return
        Updater.check(this)
    }

    /**
     * Announce a newly created widget, unless it's already assigned to this phone.
     */
    private fun checkCreated(msg: JSONObject, id: String) {
        if (!msg.optBoolean("created")) return
        if (id in Store.assignedDefs(this)) return
        // The id stands in for the name when the server sends none.
        Notify.newWidget(this, id, msg.optString("name", id))
    }

    companion object {
        private const val TAG = "WidgetSyncService"

        fun start(ctx: Context) {
            // Same guard as onStartCommand, so a service that would stop itself at once is never
            // started.
            if (!Store.paired(ctx) || !Store.liveSync(ctx)) return
            try {
                ctx.startForegroundService(Intent(ctx, SyncService::class.java))
            } catch (e: ForegroundServiceStartNotAllowedException) {
                // Started from the background; log it instead of crashing.
                Log.i(TAG, "not allowed to start from background yet: ${e.message}")
            } catch (e: IllegalStateException) {
                // ForegroundServiceStartNotAllowedException is a subclass of
                // IllegalStateException, so it has to be caught first.
                Log.i(TAG, "start failed: ${e.message}")
            }
        }

        fun stop(ctx: Context) = ctx.stopService(Intent(ctx, SyncService::class.java))
    }
}
