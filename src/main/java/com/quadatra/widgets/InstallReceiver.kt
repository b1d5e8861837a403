/*
 * Handles the result broadcast of a PackageInstaller session. A request for user approval becomes
 * a tappable notification, and any status other than success or pending approval is only logged.
 */
package com.quadatra.widgets

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Receives the PackageInstaller result. When the user must approve an update by hand
 * (STATUS_PENDING_USER_ACTION) we raise a notification; one tap opens the system confirmer.
 */
class InstallReceiver : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra reads as STATUS_FAILURE, so it falls through to the logging
        // branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Without the system's confirm intent there is nothing to open, so the receiver
                // returns silently.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // Every approval request reuses the same request code. With FLAG_UPDATE_CURRENT, a
                // later request updates the existing pending intent with the newer confirm intent
                // instead of creating a second one.
                val pi = PendingIntent.getActivity(
                    context, 8, confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                Notify.action(context, "Finish the Widgets update", "Tap once to install.", pi)
            }
            // A successful install needs no notice.
            PackageInstaller.STATUS_SUCCESS -> {}
            else -> Log.w("WidgetUpdater", "install failed: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
        }
    }
}
