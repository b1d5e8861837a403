package com.quadatra.widgets

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the real app under Robolectric, its host here, against a running widgets server (stubs/):
 * opens the pairing link, places one widget and chooses its definition as a launcher and a user
 * would, prints what MainActivity and the widget show (and saves PNGs of them under target/), then
 * stays live for a while, printing the widget again whenever it is drawn anew. Not part of the test run:
 *
 *     mvn -B -q test -Dtest=StartApp -Dlink='<the pairing link the stub printed>' [-Dseconds=20]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : Robo() {
    @Test
    fun start() {
        val link = requireNotNull(System.getProperty("link")) { "give the pairing link: -Dlink='riwidgets://pair?…'" }
        val seconds = System.getProperty("seconds", "5").toLong()

        // The user opens the pairing link: the app pairs, syncs and asks for its live service.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor(120) { app.peekNextStartedService() != null }
        // The system starts the service the app asked for.
        val service = Robolectric.buildService(SyncService::class.java, app.nextStartedService).create().startCommand(0, 1)

        // The launcher places a widget and opens its configure activity; the user picks the first widget.
        val id = place()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.intent(ctx, id)).setup()
        val first = Store.list(ctx).first()
        buttons(settings.get().window.decorView).first { it.text.startsWith(first.name) }.performClick()
        waitFor(120) { texts(id).isNotEmpty() && "Tap to choose a widget" !in texts(id) && !texts(id).first().startsWith("Loading") }

        println("== MainActivity\n" + texts(main.get().window.decorView).joinToString("\n"))
        println("== Widget ${first.name}\n" + texts(id).joinToString("\n"))
        png(main.get().window.decorView, 1080, 2400, "main.png")
        png(widgets.getViewFor(id), 700, 700, "widget.png")

        // Live: a change on the server reaches the widget over the stream and is drawn again.
        var shown = texts(id)
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            if (texts(id) != shown) {
                shown = texts(id)
                println("== Widget drawn again\n" + shown.joinToString("\n"))
            }
        }
        service.destroy()
    }

    private fun buttons(v: View?): List<Button> = when (v) {
        is Button -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Saves a PNG of [view] under target/, where this machine's Robolectric draws natively. */
    private fun png(view: View?, w: Int, h: Int, name: String) {
        view ?: return
        runCatching {
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            val bmp = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(android.graphics.Canvas(bmp))
            File("target/$name").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/$name")
        }.onFailure { println("no PNG of $name here: ${it.message}") }
    }
}
