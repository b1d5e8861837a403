package com.quadatra.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import java.time.Duration

/** Shared set-up: a fresh WorkManager (Glance draws through it) and a clean store for each test. */
abstract class Robo {
    val ctx: Context get() = RuntimeEnvironment.getApplication()
    val widgets: ShadowAppWidgetManager get() = shadowOf(AppWidgetManager.getInstance(ctx))

    @Before
    fun freshApp() {
        val config = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(ctx, config, WorkManagerTaskExecutor(config.taskExecutor)))
        Store.clearCache()
        // Robolectric keeps this across tests.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
    }

    /** Advances the main looper until [done] holds (or fails after [seconds]). */
    fun waitFor(seconds: Long = 10, done: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /** Places a widget bound to EngineReceiver, as a launcher does, and asks the receiver to draw it. */
    fun place(widthDp: Int = 250, heightDp: Int = 250): Int {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(ctx, EngineReceiver::class.java) }
        widgets.addInstalledProvider(info)
        val id = ++lastId
        widgets.addBoundWidget(id, info)
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, android.os.Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
        })
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(ctx, EngineReceiver::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /** The texts that slot [id] shows now. */
    fun texts(id: Int): List<String> = texts(widgets.getViewFor(id))

    fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        private var lastId = 0
    }

    /** Waits until slot [id] shows [text]. */
    fun drawn(id: Int, text: String) = waitFor { text in texts(id) }
}
