/*
 * Starts a home-screen pin request for a widget definition. The companion's intent carries a defId
 * extra, and onCreate hands it to pin before finishing at once. pin asks AppWidgetManager to pin
 * an EngineReceiver widget, with a broadcast to PinReceiver that carries the same defId. Where
 * pinning is unsupported, it shows the manual steps in a toast and returns false.
 */
package com.quadatra.widgets

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

/**
 * Invisible trampoline that pins a widget via the system picker.
 */
class PinActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing defId skips pinning, but finish still runs so the activity never stays open.
        intent.getStringExtra("defId")?.let { pin(this, it) }
        finish()
    }

    companion object {
        /** Intent that opens this activity to pin [defId]. */
        fun intent(ctx: Context, defId: String) = Intent(ctx, PinActivity::class.java)
            .putExtra("defId", defId).setData(Uri.parse("riwidgets-pin://$defId"))

        fun pin(ctx: Context, defId: String): Boolean {
            val mgr = ctx.getSystemService(AppWidgetManager::class.java)
            if (!mgr.isRequestPinAppWidgetSupported) {
                Toast.makeText(ctx, "Long-press the home screen, Widgets, then Widgets again", Toast.LENGTH_LONG).show()
                return false
            }
            // Mutable so the system can add the new widget's id for PinReceiver.
            val callback = PendingIntent.getBroadcast(
                ctx,
                defId.hashCode(),
                Intent(ctx, PinReceiver::class.java).putExtra("defId", defId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // True only means the request was handed to the system, not that the user placed the
            // widget; confirmation arrives through the callback.
            return mgr.requestPinAppWidget(ComponentName(ctx, EngineReceiver::class.java), null, callback)
        }
    }
}
