package com.quadatra.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One home-screen slot: choose which widget it shows (also the provider's configure activity), and ask
 * for an edit of that widget.
 */
class SettingsActivity : EditActivity() {
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        // Backing out of the configure screen leaves the slot unplaced.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        draw()
    }

    private fun draw() {
        val ui = Ui(this)
        val (page, col) = ui.page()
        setContentView(page)
        with(ui) {
            col.add(title("Choose a widget"))
            val assigned = Store.defFor(this@SettingsActivity, appWidgetId)
            val widgets = Store.list(this@SettingsActivity)
            if (widgets.isEmpty()) col.add(mutedText("No widgets stored yet. Open Widgets and sync first."), 12)
            for (w in widgets) {
                val label = if (w.id == assigned) "${w.name} ✓" else w.name
                col.add(button(label, if (w.id == assigned) "default" else "outline") { choose(w.id) }, 8)
            }
            if (assigned != null) {
                col.add(section("Ask for an edit"))
                edit = EditPanel(this@SettingsActivity, ui, scope, assigned) { slotContext() }.also { col.add(it.view) }
            }
        }
    }

    private fun choose(defId: String) {
        Store.assign(this, appWidgetId, defId)
        val app = applicationContext
        val id = appWidgetId
        Actions.background.launch { EngineWidget.refreshAppWidget(app, id) }
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        finish()
    }

    /** The slot and its size in dp (portrait: min width, max height). */
    private fun slotContext(): JSONObject {
        val opt = AppWidgetManager.getInstance(this).getAppWidgetOptions(appWidgetId)
        return JSONObject().put("appWidgetId", appWidgetId)
            .put("width", opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH))
            .put("height", opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT))
    }

    companion object {
        /** Opens the settings of [appWidgetId]; the data URI keeps each slot's PendingIntent apart. */
        fun intent(ctx: Context, appWidgetId: Int) = Intent(ctx, SettingsActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            .setData(Uri.parse("riwidgets-settings://w/$appWidgetId"))
    }
}
