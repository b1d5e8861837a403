package com.quadatra.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

/**
 * Restarts the sync service after boot and refreshes the widgets in the
 * background.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SyncService.start(context)
        // goAsync keeps the broadcast alive past onReceive. The finally block calls finish even
        // when the refresh throws.
        val pending = goAsync()
        Actions.background.launch {
            try {
                Store.clearCache()
                EngineWidget.refresh(context)
            } finally {
                pending.finish()
            }
        }
    }
}
