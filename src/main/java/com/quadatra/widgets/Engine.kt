package com.quadatra.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.clickable
import androidx.glance.appwidget.LocalAppWidgetOptions
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import org.json.JSONObject
import kotlin.math.abs

val KEY_ACTION = ActionParameters.Key<String>("action")
private val KEY_APPWIDGET = ActionParameters.Key<Int>("appWidgetId")
val KEY_WIDGET = ActionParameters.Key<String>("widget")

/** Root composable for each widget instance. */
@Composable
internal fun Root(appWidgetId: Int) {
    val ctx = LocalContext.current
    // Checks run in order: pairing, then the assigned definition, then its model. Each failure
    // shows a tappable message instead of content.
    if (!Store.paired(ctx)) {
        // Before pairing, the tap opens MainActivity rather than this widget's settings.
        Message("Open Widgets to connect", settingsAction(ctx, appWidgetId, main = true))
        return
    }
    val widget = Store.defFor(ctx, appWidgetId)
    if (widget == null) {
        Message("Tap to choose a widget", settingsAction(ctx, appWidgetId))
        return
    }
    val model = Store.model(ctx, widget)
    if (model == null) {
        Message("Loading $widget…", settingsAction(ctx, appWidgetId))
        return
    }
    if (offScreen(ctx)) {
        Resting(model)
    } else {
        Render(model, appWidgetId)
    }
}

/**
 * True when the widget should rest: not in landscape, and the current size matches the
 * max-width/min-height slot while not matching the min-width/max-height slot.
 */
@Composable
private fun offScreen(ctx: Context): Boolean {
    val opt = LocalAppWidgetOptions.current
    val minW = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
    val maxH = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
    // getInt returns 0 when the options carry no size, so nothing can be compared and the widget
    // always renders.
    if (minW <= 0) return false                          // no size options reported
    val maxW = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
    val minH = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
    // Min and max sizes agree: always render.
    if (maxW <= 0 || (minW == maxW && maxH == minH)) return false
    val size = LocalSize.current
    val landscape = ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Rest only when the measured size is the max-width/min-height pair and not the
    // min-width/max-height pair. When both pairs sit within tolerance, the size is ambiguous and
    // the widget renders.
    return !landscape &&
        offScreenAt(size, maxW, minH) &&
        !offScreenAt(size, minW, maxH)
}

/**
 * Sizes match within 1.5 dp on each axis, so 180.6 × 110.4 counts as the 180 × 110 slot. The small
 * gap absorbs rounding between reported and measured sizes.
 */
private fun offScreenAt(size: DpSize, w: Int, h: Int): Boolean =
    abs(size.width.value - w) <= 1.5f && abs(size.height.value - h) <= 1.5f

// Plain surface shown while the widget rests.
@Composable
private fun Resting(model: WidgetModel) {
    val ctx = LocalContext.current
    val surf = model.def.optJSONObject("surface") ?: JSONObject()
    val theme = Theme.from(model.def.opt("theme"))
    val modeStr = model.def.optString("mode", "system")
    val dark = model.def.optString("mode") == "dark"
    // This scope has no "widget" size variables, and the widget id is 0.
    val rc = RC(ctx, model, theme, modeStr, dark, Scope(model.data, model.state), 0, LocalSize.current, GlanceTheme.colors)
    Box(
        modifier = background(
            GlanceModifier.fillMaxSize().appWidgetBackground()
                .cornerRadius(Dp(surf.optDouble("radius", 24.0).toFloat())),
            surf.opt("background") ?: "card", rc,
        ),
    ) {}
}

@Composable
fun Render(model: WidgetModel, appWidgetId: Int) {
    val ctx = LocalContext.current
    val def = model.def
    val theme = Theme.from(def.opt("theme"))
    val modeStr = def.optString("mode", "system")
    // "system" and any unrecognised mode follow the device night-mode flag.
    val dark = when (modeStr) {
        "dark" -> true
        "light" -> false
        else -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }
    val size = LocalSize.current
    // Exposes the current size in dp to the definition as "widget.width" and "widget.height".
    val widgetVars = JSONObject().put("width", size.width.value).put("height", size.height.value)
    val rc = RC(ctx, model, theme, modeStr, dark, Scope(model.data, model.state, widget = widgetVars), appWidgetId, size, GlanceTheme.colors)

    val surf = def.optJSONObject("surface") ?: JSONObject()
    // A definition without "root" still renders a single text node.
    val root = def.optJSONObject("root") ?: JSONObject().put("type", "text").put("text", "Empty widget")
    val container = padding(
        background(
            GlanceModifier.fillMaxSize().appWidgetBackground()
                .cornerRadius(Dp(surf.optDouble("radius", 24.0).toFloat())),
            surf.opt("background") ?: "card", rc,
        ),
        surf.opt("padding") ?: 14, rc,
    )
    Box(modifier = container) { Node(root, rc, GlanceModifier, true) }
}

@Composable
private fun Message(text: String, action: Action) {
    Box(
        modifier = GlanceModifier.fillMaxSize().appWidgetBackground().cornerRadius(Dp(24f))
            .background(ColorProvider(day = Color(0xFFFFFFFF), night = Color(0xFF18181B)))
            .clickable(action).padding(Dp(16f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = TextStyle(
                color = ColorProvider(day = Color(0xFF09090B), night = Color(0xFFFAFAFA)),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            ),
            maxLines = 3,
        )
    }
}

private fun settingsAction(ctx: Context, appWidgetId: Int, main: Boolean = false): Action {
    return if (main) {
        val intent = android.content.Intent(ctx, MainActivity::class.java)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        androidx.glance.appwidget.action.actionStartActivity(intent)
    } else {
        actionStartActivity(SettingsActivity.intent(ctx, appWidgetId))
    }
}

private fun dp(v: Double?): Dp = Dp((v ?: 0.0).toFloat())
