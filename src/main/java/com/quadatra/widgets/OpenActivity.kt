package com.quadatra.widgets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

/**
 * Fires a `url` as a VIEW intent or launches an `app` package, then finishes at once.
 * FLAG_ACTIVITY_NEW_TASK so it works launched from the widget context. Unique URI per target
 * defeats PendingIntent reuse across widgets.
 *
 * If nothing can open the URL it says so in a toast and gives up.
 */
class OpenActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url")
        // When both extras are present the url wins and app is ignored. launch stays null when
        // neither extra is set or the package has no launch intent.
        val launch = url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: intent.getStringExtra("app")
                ?.let { packageManager.getLaunchIntentForPackage(it) }

        if (launch != null) {
            // startActivity throws when no activity resolves the intent. runCatching turns any
            // such failure into a toast instead of a crash.
            runCatching { startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                .onFailure { Toast.makeText(this, "Nothing on this phone can open that", Toast.LENGTH_SHORT).show() }
        } else {
            Toast.makeText(this, "App not installed", Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    companion object {
        /**
         * The data URI holds only the url's hash so each target gets its own intent identity; the
         * full url travels in the extra.
         */
        fun url(ctx: Context, url: String) = Intent(ctx, OpenActivity::class.java)
            .putExtra("url", url).setData(Uri.parse("riwidgets-open://u/${url.hashCode()}"))

        fun app(ctx: Context, pkg: String) = Intent(ctx, OpenActivity::class.java)
            .putExtra("app", pkg).setData(Uri.parse("riwidgets-open://a/$pkg"))
    }
}
