/*
 * Builds the app's main screen in code and handles pairing links. onCreate and onNewIntent both
 * run pair and then draw. pair stores the server and token, syncs in the background, then starts
 * SyncService and redraws. draw clears the column and rebuilds every section from Store, so each
 * call re-reads the stored widgets and the live flag, and starts fresh network checks. Network
 * work goes through scope.io, so results arrive on the main thread; the scope is cancelled in
 * EditActivity.onDestroy.
 */
package com.quadatra.widgets

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import org.json.JSONObject

/**
 * The app's screen: pairing (a riwidgets://pair?server=<origin>&token=<token> link opens it), the live
 * switch, the stored widgets with "add to home screen", asking for an edit, the Claude connection and
 * the update check.
 */
class MainActivity : EditActivity() {
    /**
     * Both are set in onCreate before the first draw, which reads them on every call.
     */
    private lateinit var ui: Ui
    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        val (page, column) = ui.page()
        col = column
        setContentView(page)
        pair(intent)
        draw()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see this link and not the launch
        // intent.
        setIntent(intent)
        pair(intent)
        draw()
    }

    /** A pairing link: keep the server and token, sync everything, then go live. */
    private fun pair(intent: Intent?) {
        // Returns without a word for any other launch, for example one with no data, another
        // scheme or host, or a link missing either parameter.
        val uri = intent?.data ?: return
        if (uri.scheme != "riwidgets" || uri.host != "pair") return
        val server = uri.getQueryParameter("server").orEmpty()
        val token = uri.getQueryParameter("token").orEmpty()
        if (server.isEmpty() || token.isEmpty()) return
        Store.pair(this, server, token)
        // The callback ignores the Result: the service starts and the screen redraws even when the
        // sync failed.
        scope.io({ Sync.all(this) }) {
            SyncService.start(this)
            draw()
        }
    }

    private fun draw(): Unit = with(ui) {
        col.removeAllViews()
        col.add(title("Widgets"))
        // Unpaired, the screen shows only the title and this hint, and returns early.
        if (!Store.paired(this@MainActivity)) {
            col.add(mutedText("Open your pairing link to connect this phone to your widgets server."), 12)
            return@with
        }

        col.add(section("Live"))
        col.add(Switch(this@MainActivity).apply {
            text = "Keep widgets live"
            setTextColor(fg)
            isChecked = Store.liveSync(this@MainActivity)
            // The listener is set after isChecked, so setting the initial state does not start or
            // stop the service.
            setOnCheckedChangeListener { _, on ->
                Store.setLiveSync(this@MainActivity, on)
                if (on) SyncService.start(this@MainActivity) else SyncService.stop(this@MainActivity)
            }
        })

        col.add(section("Your widgets"))
        val widgets = Store.list(this@MainActivity)
        if (widgets.isEmpty()) col.add(mutedText("No widgets yet."))
        for (w in widgets) {
            col.add(card(text(w.name, bold = true), button("Add to home screen", "outline") {
                PinActivity.pin(this@MainActivity, w.id)
            }), 8)
        }
        val syncStatus = mutedText("")
        col.add(button("Sync now", "outline") {
            syncStatus.text = "Syncing…"
            // On success the whole screen is redrawn, so newly synced widgets appear in the list.
            scope.io({ Sync.all(this@MainActivity) }) { r ->
                r.onSuccess { draw() }.onFailure { syncStatus.text = "Sync failed: ${it.message}" }
            }
        }, 12)
        col.add(syncStatus, 4)

        col.add(section("Ask for an edit"))
        // A null defId and an empty context make requests that are tied to no widget. Assigning
        // edit sends the next voice result to this panel, the newest one.
        edit = EditPanel(this@MainActivity, ui, scope, null) { JSONObject() }.also { col.add(it.view) }

        col.add(section("Claude"))
        val claude = mutedText("Checking…")
        val fireUrl = EditText(this@MainActivity).apply { hint = "Fire URL"; setTextColor(fg); setHintTextColor(muted) }
        val token = EditText(this@MainActivity).apply { hint = "Token"; setTextColor(fg); setHintTextColor(muted) }
        col.add(card(claude, fireUrl, token, button("Save") {
            claude.text = "Saving…"
            val url = fireUrl.text.toString().trim()
            val tok = token.text.toString().trim()
            // Both fields are trimmed before sending, and the status line shows the outcome
            // through claudeText.
            scope.io({ Api.setClaude(this@MainActivity, url, tok) }) { r -> claude.text = claudeText(r) }
        }))
        // This check runs again on every draw.
        scope.io({ Api.claudeConfigured(this@MainActivity) }) { r -> claude.text = claudeText(r) }

        col.add(section("Updates"))
        val update = mutedText("Version 1.0.5")
        col.add(card(update, button("Check for updates", "outline") {
            update.text = "Checking…"
            scope.io({ Updater.check(this@MainActivity) }) { r -> update.text = r.getOrElse { "Update check failed: ${it.message}" } }
        }))
        // The button is added only while Updater.canInstall returns false.
        if (!Updater.canInstall(this@MainActivity)) {
            col.add(button("Allow installing updates", "ghost") {
                startActivity(Updater.installPermissionIntent(this@MainActivity))
            }, 8)
        }
    }

    /**
     * A success reads as connected or not connected; a failure shows its message.
     */
    private fun claudeText(r: Result<Boolean>) = r.fold(
        { if (it) "Claude is connected" else "Claude is not connected" },
        { "Claude status unknown: ${it.message}" },
    )
}
