/*
 * Handles the pin callback from PinActivity.pin. It binds the new widget id to its definition,
 * then, in the background, fetches the model if none is stored and redraws that widget.
 */
package com.quadatra.widgets

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

/** Fires when the user confirms the pin: bind it to the definition and prime its cache. */
class PinReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val defId = intent.getStringExtra("defId") ?: return
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        Store.assign(context, appWidgetId, defId)

        // goAsync keeps the broadcast alive until finish, which the finally block runs even when
        // fetch or refresh throws.
        val pending = goAsync()
        Actions.background.launch {
            try {
                if (Store.model(context, defId) == null) Sync.fetch(context, defId)
                EngineWidget.refreshAppWidget(context, appWidgetId)
            } finally {
                pending.finish()
            }
        }
    }
}
