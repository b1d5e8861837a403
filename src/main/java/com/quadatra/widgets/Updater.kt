package com.quadatra.widgets

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import android.util.Log

import java.io.File
import java.security.MessageDigest

/**
 * Self-update. Fetches the newest build from the server, checks its SHA-256
 * against the value the server advertises and installs it through
 * PackageInstaller.
 */
object Updater {

    private const val TAG = "WidgetUpdater"

    fun canInstall(ctx: Context) = ctx.packageManager.canRequestPackageInstalls()

    /** Opens the settings toggle that lets this app install packages. */
    fun installPermissionIntent(ctx: Context) = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.packageName),
    )

    /**
     * Check and, when newer, verify and install. Returns text to show the
     * user.
     */
    suspend fun check(ctx: Context): String {
        val latest = runCatching { Api.latestApp(ctx) }.getOrElse {
            return "Could not reach the server"
        }
        // A missing versionCode reads as 0 and counts as up to date. The 5 and "1.0.5" must change
        // together.
        if (latest.optInt("versionCode") <= 5)
            return "Up to date (1.0.5)"

        // Installing is the one thing that needs a setting flipped first.
        if (!canInstall(ctx)) {
            // NEW_TASK is required because this starts from a notification, outside any activity.
            val open = PendingIntent.getActivity(
                ctx, 7, installPermissionIntent(ctx).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE,
            )
            Notify.action(ctx, "Widgets update ready",
                "Allow Widgets to install its own updates (one switch).", open)
            return "Update ${latest.optString("versionName")} needs the install permission"
        }

        // Fixed name, so each download overwrites the previous one.
        val apk = File(ctx.cacheDir, "update.apk")
        try {
            Api.download(ctx, Store.server(ctx) + "/widgets.apk", apk)
            // Lowercase hex, 64 characters. The comparison is exact, so a missing or uppercase
            // sha256 never matches.
            val hash = MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
                .joinToString("") { "%02x".format(it) }
            if (hash != latest.optString("sha256")) {
                apk.delete()
                return "Download did not match; not installing"
            }
            install(ctx, apk)
            return "Installing ${latest.optString("versionName")}…"
        } catch (e: Exception) {
            Log.w(TAG, "update failed", e)
            return "Update failed: ${e.message}"
        }
    }

    private fun install(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Limits the session to this app's own package.
        params.setAppPackageName(ctx.packageName)
        // Ask to install without a user confirmation prompt.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to disk before the session is committed.
                session.fsync(out)
            }
            // Mutable, so the installer can fill in EXTRA_STATUS and EXTRA_INTENT.
            session.commit(
                PendingIntent.getBroadcast(
                    ctx, sessionId, Intent(ctx, InstallReceiver::class.java),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ).intentSender,
            )
        }
    }
}
