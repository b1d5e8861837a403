package com.quadatra.widgets

import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentHeight
import androidx.glance.layout.wrapContentWidth
import org.json.JSONArray
import org.json.JSONObject

internal val KEY_ACTION = ActionParameters.Key<String>("action")
internal val KEY_WIDGET = ActionParameters.Key<String>("widget")
private val KEY_APPWIDGET = ActionParameters.Key<Int>("appWidgetId")

/** Padding: a number for all sides, [vertical, horizontal] or [top, end, bottom, start]. */
private fun padding(mod: GlanceModifier, spec: Any?, rc: RC): GlanceModifier = when (val p = rc.r(spec)) {
    is Number -> mod.padding(Dp(p.toFloat()))
    is JSONArray -> when (p.length()) {
        // Index 0 is vertical and index 1 is horizontal, so [8, 12] gives 8dp top and bottom and
        // 12dp start and end.
        2 -> mod.padding(horizontal = dp(p.optDouble(1)), vertical = dp(p.optDouble(0)))
        // The order is [top, end, bottom, start]. Arrays of any other length leave the modifier
        // unchanged.
        4 -> mod.padding(start = dp(p.optDouble(3)), top = dp(p.optDouble(0)),
                         end = dp(p.optDouble(1)), bottom = dp(p.optDouble(2)))
        else -> mod
    }
    else -> mod
}

/** Background: a gradient or image object, "transparent", or a color. */
private fun background(mod: GlanceModifier, spec: Any?, rc: RC): GlanceModifier {
    val v = rc.r(spec) ?: return mod
    if (v is JSONObject) {
        if (v.has("gradient")) {
            val arr = v.optJSONArray("gradient") ?: return mod
            val cols = IntArray(arr.length()) { rc.argb(arr.opt(it), "primary") }
            return mod.background(
                imageProvider = ImageProvider(Bitmaps.gradient(cols, v.optDouble("angle", 180.0))),
                contentScale = ContentScale.FillBounds
            )
        }
        if (v.has("image")) {
            // If the image cannot be loaded, no background is set.
            val bmp = Bitmaps.cached(rc.ctx, Expr.string(v.opt("image"), rc.scope)) ?: return mod
            return mod.background(imageProvider = ImageProvider(bmp), contentScale = ContentScale.Crop)
        }
    }
    // "transparent" leaves the modifier unchanged.
    if (v != "transparent") return mod.background(rc.color(v, "card"))
    return mod
}

/** Corner radius: {"radius": 14} or {"radius": "full"}; defaults passed by the caller. */
private fun radiusOf(node: JSONObject, rc: RC, def: Dp? = null): Dp? = when {
    // "full" is checked before the numeric parse, which would give no number for it.
    node.has("radius") && rc.r(node.opt("radius")) == "full" -> Dp(999f)
    // A radius that does not resolve to a number falls back to def.
    node.has("radius") -> rc.r(node.opt("radius")).let { Expr.number(it)?.let { n -> Dp(n.toFloat()) } } ?: def
    else -> def
}

/**
 * Whether a child asks to be grown along [axis]: it is explicitly "expand", it is an
 * expanding spacer, or it is a list/grid/tabs without an explicit height inside a Column.
 */
private fun wantsExpand(node: JSONObject, axis: Axis): Boolean {
    val k = if (axis == Axis.Row) "width" else "height"
    // Axis.None never expands, whatever the node says.
    if (axis == Axis.None) return false
    if (node.optString(k) == "expand") return true
    if (node.optString("type") == "spacer" && node.optString("size") == "expand") return true
    // Lists, grids and tabs grow by default inside a Column unless they set their own height.
    return axis == Axis.Column && !node.has("height") &&
        node.optString("type") in setOf("list", "grid", "tabs")
}

/** Whether a modifier already carries an explicit width/height size. */
private fun hasSize(m: GlanceModifier, width: Boolean): Boolean {
    val n = if (width) "WidthModifier" else "HeightModifier"
    // This matches on Glance's internal class names. If those names differ, it returns false and
    // "expand" always fills.
    return m.any { it.javaClass.simpleName == n }
}

/**
 * width/height: number → dp, "fill" → fillMaxWidth/Height, "expand" → fillMaxWidth/Height,
 * "wrap" → wrap-content.
 *
 * With [fillHint], a missing width/height fills the parent.
 */
private fun sized(mod: GlanceModifier, node: JSONObject, rc: RC, fillHint: Boolean = false): GlanceModifier {
    fun one(m: GlanceModifier, k: String): GlanceModifier {
        val v = rc.r(node.opt(k)); val isW = k == "width"
        return when {
            // The hint only covers a missing value. Any explicit value, even an unknown one, skips
            // the fill.
            fillHint && v == null -> if (isW) m.fillMaxWidth() else m.fillMaxHeight()
            v == "fill" -> if (isW) m.fillMaxWidth() else m.fillMaxHeight()
            // "expand" yields to a size the modifier already carries.
            v == "expand" -> when {
                // Width is applied before height, so a size found here came from the caller's
                // outer modifier.
                hasSize(m, isW) -> m
                isW -> m.fillMaxWidth()
                else -> m.fillMaxHeight()
            }
            v is Number -> if (isW) m.width(Dp(v.toFloat())) else m.height(Dp(v.toFloat()))
            v == "wrap" -> if (isW) m.wrapContentWidth() else m.wrapContentHeight()
            else -> m
        }
    }
    var m = one(mod, "width")
    m = one(m, "height")
    return m
}

/**
 * Size + background + corner radius + click action + padding, with caller-supplied
 * defaults for background, radius and padding.
 */
private fun decorate(node: JSONObject, rc: RC, outer: GlanceModifier,
                     fillHint: Boolean, defaultBg: Any? = null,
                     defaultRadius: Dp? = null, defaultPadding: Any? = null): GlanceModifier {
    // Padding comes last, so the background and click target cover the padded area.
    var m = sized(outer, node, rc, fillHint)
    val bg = if (node.has("background")) node.opt("background") else defaultBg
    if (bg != null) m = background(m, bg, rc)
    radiusOf(node, rc, defaultRadius)?.let { m = m.cornerRadius(it) }
    actionOf(node.opt("onClick"), rc)?.let { m = m.clickable(it) }
    val pad = if (node.has("padding")) node.opt("padding") else defaultPadding
    if (pad != null) m = padding(m, pad, rc)
    return m
}

/** Deep-resolve a node so nested expressions (command args, link urls) expand. */
private fun deepResolve(v: Any?, scope: Scope): Any? = when (v) {
    is JSONObject -> { val o = JSONObject(); for (k in v.keys()) o.put(k, deepResolve(v.opt(k), scope)); o }
    is JSONArray -> { val a = JSONArray(); for (i in 0 until v.length()) a.put(deepResolve(v.opt(i), scope)); a }
    is String -> Expr.resolve(v, scope)
    else -> v
}

/** Click action: open a URL or app, edit the widget, or run [RunAction] with the resolved spec. */
fun actionOf(spec: Any?, rc: RC): Action? {
    // A JSON null onClick gives no action.
    if (spec == null || spec == JSONObject.NULL) return null
    // Resolution happens before the key checks, so expressions inside "open" or "app" expand
    // first.
    val s = deepResolve(spec, rc.scope)
    if (s is JSONObject) {
        // "open" takes precedence over "app", which takes precedence over "edit".
        if (s.has("open")) return actionStartActivity(OpenActivity.url(rc.ctx, s.optString("open")))
        if (s.has("app")) return actionStartActivity(OpenActivity.app(rc.ctx, s.optString("app")))
        if (s.has("edit")) return actionStartActivity(SettingsActivity.intent(rc.ctx, rc.appWidgetId))
    }
    // Any other spec, strings included, reaches RunAction as serialized text.
    return actionRunCallback<RunAction>(
        actionParametersOf(
            KEY_ACTION to s.toString(),
            KEY_WIDGET to rc.model.id,
            KEY_APPWIDGET to rc.appWidgetId
        )
    )
}
