/*
 * Builds the app's notifications on two channels. One is a minimal-importance channel for the
 * ongoing live notification; the other is a default-importance channel for announcements and
 * action prompts. Every public method first calls channels, so both channels exist before a
 * notification is built or posted. Notification ids and request codes are string hashes, so
 * posting the same definition or text again replaces the earlier notification instead of adding
 * one.
 */
package com.quadatra.widgets

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Notification surfaces.
 *
 * Live is the silent, ongoing notification — tapping it opens the app.
 * News announces new widgets and updates.
 */
object Notify {
    private const val LIVE = "live"
    private const val NEWS = "news"

    /** Fixed id for the live notification. */
    const val LIVE_ID = 1

    /**
     * Creates each channel only if the manager does not have it yet, then returns the manager so
     * callers can post through it.
     */
    private fun channels(ctx: Context): NotificationManager {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(LIVE) == null) {
            nm.createNotificationChannel(
                NotificationChannel(LIVE, "Live updates", NotificationManager.IMPORTANCE_MIN).apply {
                    description = "Keeps widgets connected. You can turn this notification off; widgets stay live."
                    setShowBadge(false)
                })
        }
        if (nm.getNotificationChannel(NEWS) == null) {
            nm.createNotificationChannel(
                NotificationChannel(NEWS, "New widgets and updates", NotificationManager.IMPORTANCE_DEFAULT))
        }
        return nm
    }

    /**
     * The new-task flag is added to the caller's intent itself. With FLAG_UPDATE_CURRENT, two
     * calls with the same request code share one pending intent carrying the newest extras.
     */
    private fun open(ctx: Context, intent: Intent, code: Int) = PendingIntent.getActivity(
        ctx, code, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** The ongoing "live" notification. */
    fun live(ctx: Context): Notification {
        // Only the channels are ensured here; the notification is returned to the caller unposted.
        channels(ctx)
        return Notification.Builder(ctx, LIVE)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Widgets are live")
            .setContentText("Changes reach your home screen instantly")
            .setContentIntent(open(ctx, Intent(ctx, MainActivity::class.java), 0))
            .setOngoing(true)
            .build()
    }

    /** Announces a new widget; tapping opens the pin screen for it. */
    fun newWidget(ctx: Context, defId: String, name: String) {
        // The id hashes "new:" plus the definition id, so a repeat announcement for one definition
        // replaces the earlier one. The request code hashes the bare definition id, giving each
        // definition its own pending intent.
        channels(ctx).notify(("new:$defId").hashCode(), Notification.Builder(ctx, NEWS)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("New widget: $name")
            .setContentText("Tap to add it to your home screen")
            .setContentIntent(open(ctx, PinActivity.intent(ctx, defId), defId.hashCode()))
            .setAutoCancel(true)
            .build())
    }

    /** A general, optional message. Tapping opens the app by default. */
    fun message(ctx: Context, title: String, text: String,
                intent: Intent = Intent(ctx, MainActivity::class.java)) {
        val nm = channels(ctx)
        // The id covers title and text, but the request code covers only the title. Two messages
        // with one title but different text therefore both show, yet share a pending intent that
        // opens the newer intent.
        nm.notify((title + text).hashCode(), Notification.Builder(ctx, NEWS)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(open(ctx, intent, title.hashCode()))
            .setAutoCancel(true)
            .build())
    }

    /** A notification whose tap fires the given pending intent. */
    fun action(ctx: Context, title: String, text: String, pending: PendingIntent) {
        // The id is the title's hash, so a second prompt with the same title, such as a repeated
        // update approval, replaces the first.
        channels(ctx).notify(title.hashCode(), Notification.Builder(ctx, NEWS)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build())
    }

}
