package com.quadatra.widgets

import android.content.Context
import androidx.compose.runtime.key
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.currentState

class EngineWidget : GlanceAppWidget() {

    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The platform id is resolved once, outside provideContent, so Root gets the same id on
        // every recomposition.
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)

        provideContent {
            val prefs = currentState<Preferences>()
            // keying on REV recomposes Root on each refresh (a bare read let Root be skipped)
            key(prefs[REV]) {
                GlanceTheme {
                    Root(appWidgetId)
                }
            }
        }
    }

    companion object {
        val REV = intPreferencesKey("rev")

        suspend fun refresh(ctx: Context, defId: String? = null) {
            val mgr = GlanceAppWidgetManager(ctx)
            val widget = EngineWidget()
            val ids = mgr.getGlanceIds(EngineWidget::class.java)
            for (id in ids) {
                val appWidgetId = mgr.getAppWidgetId(id)
                // A null defId refreshes every placed instance; otherwise only widgets whose
                // stored def matches are touched.
                if (defId == null || Store.defFor(ctx, appWidgetId) == defId) {
                    // bump prefs to mark state change
                    updateAppWidgetState(ctx, id) { prefs ->
                        val cur = prefs[REV] ?: 0
                        // A missing rev counts as 0, so the first refresh stores 1; any new value
                        // differs from the old one.
                        prefs[REV] = cur + 1
                    }
                    // push new glance composition
                    widget.update(ctx, id)
                }
            }
        }

        suspend fun refreshAppWidget(ctx: Context, appWidgetId: Int) {
            val mgr = GlanceAppWidgetManager(ctx)
            // If no glance id can be found for this appWidgetId, the lookup failure is swallowed
            // and nothing is updated.
            val glanceId = runCatching { mgr.getGlanceIdBy(appWidgetId) }.getOrNull() ?: return
            updateAppWidgetState(ctx, glanceId) { prefs ->
                val cur = prefs[REV] ?: 0
                prefs[REV] = cur + 1
            }
            EngineWidget().update(ctx, glanceId)
        }
    }
}
