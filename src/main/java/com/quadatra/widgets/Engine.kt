/*
 * Turns a JSON widget definition into a Glance app-widget layout. Root picks one of five outcomes:
 * a connect prompt, a choose prompt, a loading notice, a bare resting surface, or a full Render.
 * Render builds an RC from the model, theme, mode, a Scope, the widget id and the size, then hands
 * the definition's root to Node. Node checks visibility, dispatches on "type" and recurses,
 * passing the same RC, a parent modifier and a fillHint downward. Shared helpers turn size,
 * background, radius, onClick and padding keys into modifier chains in a fixed order. imageUrls
 * walks the same definition to list the https images it references.
 */
package com.quadatra.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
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
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentHeight
import androidx.glance.layout.wrapContentWidth
import org.json.JSONArray
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.text.FontFamily
import androidx.glance.text.FontStyle
import androidx.glance.text.FontWeight
import androidx.glance.text.TextDecoration
import androidx.glance.unit.ColorProvider
import androidx.compose.ui.unit.dp
import androidx.glance.Image
import androidx.glance.ColorFilter
import androidx.glance.layout.size
import androidx.glance.layout.Spacer
import androidx.glance.appwidget.LinearProgressIndicator
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.layout.RowScope
import androidx.compose.ui.unit.coerceAtLeast
import androidx.glance.appwidget.lazy.GridCells
import androidx.glance.appwidget.lazy.LazyListScope
import androidx.glance.appwidget.lazy.LazyVerticalGrid
import androidx.glance.layout.ColumnScope

/**
 * Parameter key under which actionOf stores the resolved click spec, serialised with toString, for
 * the RunAction callback.
 */
val KEY_ACTION = ActionParameters.Key<String>("action")
/**
 * Parameter key for the app widget id that actionOf passes to RunAction alongside the spec and the
 * model id.
 */
private val KEY_APPWIDGET = ActionParameters.Key<Int>("appWidgetId")
/**
 * Parameter key for the widget definition id (rc.model.id) that actionOf sends with each callback.
 */
val KEY_WIDGET = ActionParameters.Key<String>("widget")

/** Root composable for each widget instance. */
@Composable
internal fun Root(appWidgetId: Int) {
    // The checks run in a fixed order and each returns early. Pairing comes first, then the
    // definition assigned to this appWidgetId, then its loaded model. Only a fully loaded model
    // reaches the rest-or-render decision.
    val ctx = LocalContext.current
    // An unpaired install opens MainActivity rather than the per-widget settings, because there is
    // nothing to choose yet.
    if (!Store.paired(ctx)) {
        Message("Open Widgets to connect", settingsAction(ctx, appWidgetId, main = true))
        return
    }
    // A null definition means no widget has been assigned to this instance yet, so tapping opens
    // SettingsActivity for this appWidgetId.
    val widget = Store.defFor(ctx, appWidgetId)
    if (widget == null) {
        Message("Tap to choose a widget", settingsAction(ctx, appWidgetId))
        return
    }
    // The definition exists but its model is not available yet. The notice names the widget and
    // still opens settings on tap.
    val model = Store.model(ctx, widget)
    if (model == null) {
        Message("Loading $widget…", settingsAction(ctx, appWidgetId))
        return
    }
    // When the current size matches the other orientation's slot, only the plain surface is drawn,
    // skipping the whole node tree.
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
    // All four values come from the host's widget option bundle. A missing key reads as 0, which
    // the guards below treat as "no information, render normally".
    val opt = LocalAppWidgetOptions.current
    val minW = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
    val maxH = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
    // Returning false here means the full layout is drawn whenever the host gave no sizes.
    if (minW <= 0) return false                          // no size options reported
    val maxW = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
    val minH = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
    // Min and max sizes agree: always render.
    if (maxW <= 0 || (minW == maxW && maxH == minH)) return false
    // Worked example: minW=300, maxW=400, minH=100, maxH=150, portrait config, size 400x100. The
    // size matches (maxW, minH) within 1.5dp and does not match (minW, maxH), so the widget rests.
    val size = LocalSize.current
    // In landscape the widget is never rested, whichever slot the size matches.
    val landscape = ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    return !landscape &&
        offScreenAt(size, maxW, minH) &&
        !offScreenAt(size, minW, maxH)
}

/**
 * Matches a size against a width/height pair with 1.5dp slack on each axis. This absorbs rounding
 * between the reported integer dp options and the float LocalSize. For example, 249.4 vs 250
 * matches, but 248 vs 250 does not.
 */
private fun offScreenAt(size: DpSize, w: Int, h: Int): Boolean =
    abs(size.width.value - w) <= 1.5f && abs(size.height.value - h) <= 1.5f

// Plain surface shown while the widget rests.
@Composable
private fun Resting(model: WidgetModel) {
    // Builds only as much as the surface background needs: theme, dark flag and an RC. No node
    // tree is walked, so no data-driven content appears.
    val ctx = LocalContext.current
    // The same "surface" defaults as Render apply: radius 24dp and background "card". A resting
    // widget therefore keeps the outline of its rendered form.
    val surf = model.def.optJSONObject("surface") ?: JSONObject()
    val theme = Theme.from(model.def.opt("theme"))
    val modeStr = model.def.optString("mode", "system")
    // The same mode rule as Render, so a night-mode device rests on the dark surface.
    val dark = isDark(ctx, modeStr)
    // This scope has no "size" variables, and the widget id is 0.
    val rc = RC(ctx, model, theme, modeStr, dark, Scope(model.data, model.state), 0, LocalSize.current, GlanceTheme.colors)
    // The empty Box content is intentional: only the rounded, themed background is drawn.
    Box(
        modifier = background(
            GlanceModifier.fillMaxSize().appWidgetBackground()
                .cornerRadius(Dp(surf.optDouble("radius", 24.0).toFloat())),
            surf.opt("background") ?: "card", rc,
        ),
    ) {}
}

/**
 * "dark" and "light" force the mode. Any other string, including the default "system", follows the
 * device's night-mode bit in uiMode.
 */
private fun isDark(ctx: Context, modeStr: String) = when (modeStr) {
    "dark" -> true
    "light" -> false
    else -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
}

/**
 * Renders the full definition. The surface gets fillMaxSize, appWidgetBackground, a radius
 * (default 24dp), a background (default "card") and padding (default 14). The root node is then
 * drawn with fillHint true so a root without explicit width/height fills the padded surface.
 */
@Composable
fun Render(model: WidgetModel, appWidgetId: Int) {
    // The theme, mode and dark flag are computed exactly as in Resting, so both paths agree on
    // colours.
    val ctx = LocalContext.current
    val def = model.def
    val theme = Theme.from(def.opt("theme"))
    val modeStr = def.optString("mode", "system")
    val dark = isDark(ctx, modeStr)
    val size = LocalSize.current
    // Exposes the current size in dp to the definition as "size.width" and "size.height".
    val widgetVars = JSONObject().put("width", size.width.value).put("height", size.height.value)
    // Only this RC carries widgetVars and the real appWidgetId. Actions built here therefore reach
    // the correct widget instance.
    val rc = RC(ctx, model, theme, modeStr, dark, Scope(model.data, model.state, size = widgetVars), appWidgetId, size, GlanceTheme.colors)

    // A missing "surface" object yields an empty one, so every surface key falls back to its
    // default below.
    val surf = def.optJSONObject("surface") ?: JSONObject()
    // A definition without "root" still renders something: a single text node reading "Empty
    // widget".
    val root = def.optJSONObject("root") ?: JSONObject().put("type", "text").put("text", "Empty widget")
    // Background is applied before padding so the colour covers the full surface, and the padding
    // then insets only the content.
    val container = padding(
        background(
            GlanceModifier.fillMaxSize().appWidgetBackground()
                .cornerRadius(Dp(surf.optDouble("radius", 24.0).toFloat())),
            surf.opt("background") ?: "card", rc,
        ),
        surf.opt("padding") ?: 14, rc,
    )
    // The root is the only node that receives fillHint true from Render; nested nodes get it only
    // where a parent passes it on.
    Box(modifier = container) { Node(root, rc, GlanceModifier, true) }
}

/**
 * Fixed-colour status card used before a model can be drawn. Day and night colours are hard-coded
 * so it renders without any theme. The whole surface is one click target, and the text wraps to at
 * most three lines.
 */
@Composable
private fun Message(text: String, action: Action) {
    // The clickable modifier comes before the padding, so taps on the 16dp padding also trigger
    // the action.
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

/**
 * With main true, MainActivity is launched as a new task. Otherwise SettingsActivity.intent is
 * used for the given widget id.
 */
private fun settingsAction(ctx: Context, appWidgetId: Int, main: Boolean = false): Action {
    return if (main) {
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        actionStartActivity(intent)
    } else {
        actionStartActivity(SettingsActivity.intent(ctx, appWidgetId))
    }
}

/**
 * Converts a nullable Double to Dp, treating null as 0dp.
 */
private fun dp(v: Double?): Dp = Dp((v ?: 0.0).toFloat())

/** Padding: a number for all sides, [vertical, horizontal] or [top, end, bottom, start]. */
private fun padding(mod: GlanceModifier, spec: Any?, rc: RC): GlanceModifier = when (val p = rc.r(spec)) {
    is Number -> mod.padding(Dp(p.toFloat()))
    is JSONArray -> when (p.length()) {
        // A two-element array reads index 0 as vertical and index 1 as horizontal. For example,
        // [4, 12] gives 4dp top and bottom and 12dp start and end. A number pads every side
        // equally, and any other length leaves the modifier unchanged.
        2 -> mod.padding(horizontal = dp(p.optDouble(1)), vertical = dp(p.optDouble(0)))
        // A four-element array runs clockwise from the top: [top, end, bottom, start].
        4 -> mod.padding(start = dp(p.optDouble(3)), top = dp(p.optDouble(0)),
                         end = dp(p.optDouble(1)), bottom = dp(p.optDouble(2)))
        else -> mod
    }
    else -> mod
}

/** Background: a gradient or image object, "transparent", or a color. */
private fun background(mod: GlanceModifier, spec: Any?, rc: RC): GlanceModifier {
    // A null spec adds no background at all, which differs from "transparent" only in that it
    // returns before any colour lookup.
    val v = rc.r(spec) ?: return mod
    // An object with neither "gradient" nor "image" falls through to the colour branch below.
    if (v is JSONObject) {
        if (v.has("gradient")) {
            // A "gradient" key whose value is not an array adds nothing. Each entry becomes an
            // ARGB int through rc.argb with "primary" as fallback, and the angle defaults to 180.
            val arr = v.optJSONArray("gradient") ?: return mod
            val cols = IntArray(arr.length()) { rc.argb(arr.opt(it), "primary") }
            return mod.background(
                imageProvider = ImageProvider(Bitmaps.gradient(cols, v.optDouble("angle", 180.0))),
                contentScale = ContentScale.FillBounds
            )
        }
        // The image string goes through Expr.string against the scope, so it may reference data.
        // If Bitmaps.cached returns null, no background is added.
        if (v.has("image")) {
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
    // "full" maps to 999dp, large enough to turn any widget-sized shape into a pill or circle.
    node.has("radius") && rc.r(node.opt("radius")) == "full" -> Dp(999f)
    // A radius that Expr.number cannot turn into a number falls back to the caller's default
    // instead of 0.
    node.has("radius") -> rc.r(node.opt("radius")).let { Expr.number(it)?.let { n -> Dp(n.toFloat()) } } ?: def
    else -> def
}

/**
 * Whether a child asks to be grown along [axis]: it is explicitly "expand", it is an
 * expanding spacer, or it is a list/grid/tabs without an explicit height inside a Column.
 */
private fun wantsExpand(node: JSONObject, axis: Axis): Boolean {
    // Width governs the Row axis and height the Column axis.
    val k = if (axis == Axis.Row) "width" else "height"
    // A Box-like parent never weights its children.
    if (axis == Axis.None) return false
    // Checks the raw key without expression handling, so an "expand" produced by an expression is
    // not seen here.
    if (node.optString(k) == "expand") return true
    // A spacer with size "expand" soaks up free space along whichever axis its parent lays out.
    if (node.optString("type") == "spacer" && node.optString("size") == "expand") return true
    // Lists, grids and tabs inside a Column grow by default unless they set a height. In a Row
    // they only grow when their width is "expand".
    return axis == Axis.Column && !node.has("height") &&
        node.optString("type") in setOf("list", "grid", "tabs")
}

/** Whether a modifier already carries an explicit width/height size. */
private fun hasSize(m: GlanceModifier, width: Boolean): Boolean {
    // Detects an existing size by the simple class name of each modifier element. This lets
    // "expand" and "fill" avoid overriding a weight or explicit size applied earlier.
    val n = if (width) "WidthModifier" else "HeightModifier"
    // `any` walks every element of the modifier chain and stops at the first match.
    return m.any { it.javaClass.simpleName == n }
}

/**
 * width/height: number → dp, "fill" → fillMaxWidth/Height, "expand" → fillMaxWidth/Height,
 * "wrap" → wrap-content.
 *
 * With [fillHint], a missing width/height fills the parent.
 */
private fun sized(mod: GlanceModifier, node: JSONObject, rc: RC, fillHint: Boolean = false): GlanceModifier {
    // Applies one dimension. The "width" key drives the width-side calls, and any other key drives
    // height.
    fun one(m: GlanceModifier, k: String): GlanceModifier {
        // Missing keys, and values that are neither numbers nor known strings, leave the modifier
        // as it was unless fillHint is set.
        val v = rc.r(node.opt(k)); val isW = k == "width"
        return when {
            // fillHint only acts when the key is absent. An explicit "wrap" or number still wins
            // over the hint.
            fillHint && v == null -> if (isW) m.fillMaxWidth() else m.fillMaxHeight()
            // "fill" always fills. It does not check for an earlier size, unlike "expand" below.
            v == "fill" -> if (isW) m.fillMaxWidth() else m.fillMaxHeight()
            // "expand" yields to a size the modifier already carries.
            v == "expand" -> when {
                // When a weight (from wantsExpand) or explicit size is already present, adding
                // fillMax would fight it, so the modifier is left alone.
                hasSize(m, isW) -> m
                isW -> m.fillMaxWidth()
                else -> m.fillMaxHeight()
            }
            // Numbers are taken as dp. For example, width 120 gives width(120.dp).
            v is Number -> if (isW) m.width(Dp(v.toFloat())) else m.height(Dp(v.toFloat()))
            // "wrap" sizes to the content.
            v == "wrap" -> if (isW) m.wrapContentWidth() else m.wrapContentHeight()
            else -> m
        }
    }
    // Width is applied first, then height, each on top of the previous result.
    return one(one(mod, "width"), "height")
}

/**
 * Size + background + corner radius + click action + padding, with caller-supplied
 * defaults for background, radius and padding.
 */
private fun decorate(node: JSONObject, rc: RC, outer: GlanceModifier,
                     fillHint: Boolean, defaultBg: Any? = null,
                     defaultRadius: Dp? = null, defaultPadding: Any? = null): GlanceModifier {
    // Order matters because each Glance modifier wraps the next. The size goes first so the
    // background covers it. The corner radius clips that background. The click target comes before
    // padding so the padded area stays tappable. Padding comes last so it only insets the content.
    var m = sized(outer, node, rc, fillHint)
    // An explicit "background" key wins even when its value is JSON null, which then suppresses
    // the caller's default.
    val bg = if (node.has("background")) node.opt("background") else defaultBg
    if (bg != null) m = background(m, bg, rc)
    // radiusOf returns null when the node has no radius and the caller gave no default; then no
    // rounding is applied.
    radiusOf(node, rc, defaultRadius)?.let { m = m.cornerRadius(it) }
    // onClick is turned into an Action by actionOf; a missing onClick adds no click handler.
    actionOf(node.opt("onClick"), rc)?.let { m = m.clickable(it) }
    // As with background, an explicit "padding" key replaces the default entirely rather than
    // adding to it.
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
    // Both a missing key and an explicit JSON null mean "not clickable".
    if (spec == null || spec == JSONObject.NULL) return null
    // The spec is deep-copied with every string at every depth passed through Expr.resolve. Nested
    // args and URLs therefore hold concrete values, and the stored definition is not modified.
    val s = deepResolve(spec, rc.scope)
    // The keys are checked in order: "open", then "app", then "edit". If a spec carries several,
    // only the first match is used.
    if (s is JSONObject) {
        if (s.has("open")) return actionStartActivity(OpenActivity.url(rc.ctx, s.optString("open")))
        if (s.has("app")) return actionStartActivity(OpenActivity.app(rc.ctx, s.optString("app")))
        // "edit" reopens this instance's settings using the appWidgetId from the RC.
        if (s.has("edit")) return actionStartActivity(SettingsActivity.intent(rc.ctx, rc.appWidgetId))
    }
    // Every other spec goes to RunAction, including non-object ones and "toggle"/"set" objects.
    // The spec travels as its JSON string alongside the model id and app widget id.
    return actionRunCallback<RunAction>(
        actionParametersOf(
            KEY_ACTION to s.toString(),
            KEY_WIDGET to rc.model.id,
            KEY_APPWIDGET to rc.appWidgetId
        )
    )
}

// ── Row / Column / Box ─────────────────────────────────

@Composable
private fun ColumnNode(node: JSONObject, rc: RC, mod: GlanceModifier, fillHint: Boolean,
                       defaultBg: Any? = null, defaultRadius: Dp? = null,
                       defaultPadding: Any? = null) {
    // The decorate defaults let callers reuse this column with preset background, radius and
    // padding.
    val decorated = decorate(node, rc, mod, fillHint, defaultBg, defaultRadius, defaultPadding)
    // The column aligns horizontally to "start" and vertically to "top" by default. The gap
    // defaults to 0.
    Column(
        modifier = decorated,
        horizontalAlignment = hAlign(rc.s(node, "align", "start")),
        verticalAlignment = vAlign(rc.s(node, "vAlign", "top"))
    ) {
        // Kids weights a child with defaultWeight when wantsExpand says it should grow vertically,
        // for example an unsized list.
        Kids(children(node), rc, (rc.n(node, "gap") ?: 0.0).toFloat(), Axis.Column) { child ->
            // A child flexes along the column's own (vertical) axis and hugs cross (horizontal).
            if (wantsExpand(child, Axis.Column)) GlanceModifier.defaultWeight() else GlanceModifier
        }
    }
}

/**
 * Lays out children horizontally. It works like ColumnNode except that vAlign defaults to "center"
 * and expansion is judged on width.
 */
@Composable
private fun RowNode(node: JSONObject, rc: RC, mod: GlanceModifier, fillHint: Boolean) {
    // No caller-supplied defaults here, so a row has no background, radius or padding unless its
    // own keys set them.
    val decorated = decorate(node, rc, mod, fillHint)
    Row(
        modifier = decorated,
        horizontalAlignment = hAlign(rc.s(node, "align", "start")),
        verticalAlignment = vAlign(rc.s(node, "vAlign", "center"))
    ) {
        // Children with width "expand", and expanding spacers, share the leftover width through
        // defaultWeight.
        Kids(children(node), rc, (rc.n(node, "gap") ?: 0.0).toFloat(), Axis.Row) { child ->
            // A child flexes along the row's own (horizontal) axis and hugs its height.
            if (wantsExpand(child, Axis.Row)) GlanceModifier.defaultWeight() else GlanceModifier
        }
    }
}

/**
 * Stacks children on top of each other at a shared alignment. Unknown or missing contentAlign
 * values fall back to top-start.
 */
@Composable
private fun BoxNode(node: JSONObject, rc: RC, mod: GlanceModifier, fillHint: Boolean) {
    // The accepted names are the eight non-default Alignment positions; anything else means
    // TopStart.
    val alignment = when (rc.s(node, "contentAlign", "topStart")) {
        "center" -> Alignment.Center
        "topEnd" -> Alignment.TopEnd
        "bottomStart" -> Alignment.BottomStart
        "bottomEnd" -> Alignment.BottomEnd
        "topCenter" -> Alignment.TopCenter
        "bottomCenter" -> Alignment.BottomCenter
        "centerStart" -> Alignment.CenterStart
        "centerEnd" -> Alignment.CenterEnd
        else -> Alignment.TopStart
    }
    // Box goes through Bordered, so a "border" key on a box draws the 1dp frame.
    Bordered(node, rc, mod, fillHint) { bm ->
        Box(modifier = bm, contentAlignment = alignment) {
            // Children here get no gap, weight or parent modifier, only the visibility filter. At
            // most ten are read by children().
            children(node).filter { visible(it, rc) }.forEach { child -> Node(child, rc) }
        }
    }
}

// ── Border container ─────────────────────────────────────────────────────────

/**
 * Shared frame for primitives that may draw a `border`. The outer box is painted in the border colour
 * and inset by 1dp; it holds an inner panel painted in the node's background (default `card`), so the
 * outer colour shows as a 1dp border around the content. Without a border this is a plain decorated box.
 */
@Composable
private fun Bordered(
    node: JSONObject,
    rc: RC,
    modifier: GlanceModifier,
    fillHint: Boolean,
    defaultBg: Any? = null,
    defaultBorder: Any? = null,
    defaultRadius: Dp? = null,
    defaultPadding: Any? = null,
    content: @Composable (GlanceModifier) -> Unit,
) {
    // A node's own "border" key wins over the caller default, and an explicit JSON null there also
    // counts as present.
    val borderSpec = if (node.has("border")) node.opt("border") else defaultBorder
    // Without any border spec, the frame collapses to decorate and the content receives the fully
    // decorated modifier.
    if (borderSpec == null) {
        // No border requested → plain decorated box (background + padding + radius).
        val inner = decorate(node, rc, modifier, fillHint, defaultBg, defaultRadius, defaultPadding)
        content(inner)
        return
    }
    // The outer shell carries the node's sizing and onClick on top of the base modifier.
    val radius = radiusOf(node, rc, defaultRadius)
    // Only the size goes on the outer shell. The node's background and padding are applied to the
    // inner panel below.
    val sized = sized(modifier, node, rc, fillHint)
    // The border colour falls back to the "border" token when the spec is not a usable colour.
    val withBorder = sized.background(rc.color(borderSpec, "border"))
    val rounded = if (radius != null) withBorder.cornerRadius(radius) else withBorder
    val action = actionOf(node.opt("onClick"), rc)
    // The 1dp inset is added after clickable, so the whole shell, border included, is the tap
    // target.
    val outer = (if (action != null) rounded.clickable(action) else rounded).padding(Dp(1f))
    // These raw values decide whether the inner panel must stretch to fill the sized shell.
    val width = rc.r(node.opt("width"))
    val height = rc.r(node.opt("height"))
    val innerBg = if (node.has("background")) node.opt("background") else defaultBg
    val padSpec = if (node.has("padding")) node.opt("padding") else defaultPadding
    // The inner panel fills along any axis the outer shell was sized on. Otherwise a fixed or
    // filled shell would show its border colour as a large background around wrapped content.
    val innerMod = GlanceModifier
        .let { if ((fillHint && width == null) || width == "fill" || width == "expand" || width is Number) it.fillMaxWidth() else it }
        .let { if ((fillHint && height == null) || height == "fill" || height == "expand" || height is Number) it.fillMaxHeight() else it }
        .let { background(it, innerBg ?: "card", rc) }
        .let { if (radius != null) it.cornerRadius(Dp((radius.value - 1f).coerceAtLeast(0f))) else it }
        .let { pad -> if (padSpec != null) padding(pad, padSpec, rc) else pad }
    // Content receives innerMod and must apply it to its own root layout for the panel to appear.
    Box(outer) { content(innerMod) }
}

// ── Card ─────────────────────────────────────────────────────────────────────

@Composable
private fun CardNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    // The "outline" and "ghost" variants get no background, "muted" uses the muted token, and any
    // other variant gets "card".
    val variant = rc.s(node, "variant", "default")
    // A null background lets Bordered fall back to "card" on the inner panel when a border is
    // drawn. Without a border, decorate draws no background at all.
    val bg: String? = when (variant) {
        "outline", "ghost" -> null // transparent
        "muted" -> "muted"
        else -> "card"
    }
    // Default + outline variants draw a themed border; the others don't.
    val border: String? = if (variant == "default" || variant == "outline") "border" else null
    // The default gap of 6dp is larger than ColumnNode's default of 0.
    val gap = (rc.n(node, "gap") ?: 6.0).toFloat()
    // The corner radius defaults to the theme radius plus 4. For example, a theme radius of 8
    // gives a 12dp card, and Bordered then rounds the inner panel to 11dp. Padding defaults to
    // 12dp on all sides.
    Bordered(node, rc, modifier, fillHint,
        defaultBg = bg, defaultBorder = border, defaultRadius = Dp(rc.theme.radius + 4f), defaultPadding = 12) { inner ->
        Column(inner) {
            // Expanding children of a card share its leftover height through defaultWeight, the
            // same as in ColumnNode.
            Kids(children(node), rc, gap, Axis.Column) { c ->
                if (wantsExpand(c, Axis.Column)) GlanceModifier.defaultWeight() else GlanceModifier
            }
        }
    }
}

/**
 * Maps a text variant name to size in sp, weight, colour token and monospace flag. Unknown names,
 * including the default "p", give 14sp normal in the foreground colour.
 */
private fun variant(name: String): Variant = when (name) {
    "display" -> Variant(34f, FontWeight.Bold, "foreground")
    "lead" -> Variant(17f, FontWeight.Normal, "muted-foreground")
    "h1" -> Variant(28f, FontWeight.Bold, "foreground")
    "h2" -> Variant(22f, FontWeight.Bold, "foreground")
    "h3" -> Variant(18f, FontWeight.Bold, "foreground")
    "h4" -> Variant(16f, FontWeight.Bold, "foreground")
    "mono" -> Variant(13f, FontWeight.Normal, "foreground", mono = true)
    "large" -> Variant(17f, FontWeight.Bold, "foreground")
    "muted" -> Variant(13f, FontWeight.Normal, "muted-foreground")
    "small" -> Variant(12f, FontWeight.Medium, "foreground")
    "xs" -> Variant(11f, FontWeight.Normal, "muted-foreground")
    else -> Variant(14f, FontWeight.Normal, "foreground")
}

/**
 * Maps a font name to a FontFamily. The condensed, light, medium and black choices use sans-serif
 * family names. Unknown names return null so the caller can fall back.
 */
private fun font(name: String): FontFamily? = when (name) {
    "mono" -> FontFamily.Monospace
    "serif" -> FontFamily.Serif
    "sans" -> FontFamily.SansSerif
    "condensed" -> FontFamily("sans-serif-condensed")
    "light" -> FontFamily("sans-serif-light")
    "medium" -> FontFamily("sans-serif-medium")
    "black" -> FontFamily("sans-serif-black")
    "casual" -> FontFamily("casual")
    "cursive" -> FontFamily.Cursive
    else -> null
}

/**
 * "semibold" maps to Bold. Unknown or empty names keep the variant's weight.
 */
private fun weight(name: String, fallback: FontWeight): FontWeight = when (name) {
    "bold", "semibold" -> FontWeight.Bold
    "medium" -> FontWeight.Medium
    "normal" -> FontWeight.Normal
    else -> fallback
}

// ── Text ─────────────────────────────────────────────────────────────────────

private fun textStyle(node: JSONObject, rc: RC, defaultVariant: String = "p", colorFallback: String? = null, strike: Boolean = false): Pair<TextStyle, Int> {
    // Style precedence per property: the node's own key first, then the variant. The colour
    // fallback chain is colorFallback, then the variant's colour token.
    val v = variant(rc.s(node, "variant", defaultVariant))
    val hasColor = node.has("color")
    // The two-argument colour call is used only when the node sets "color", so the fallback token
    // applies only if that value is unusable.
    val color: ColorProvider = if (hasColor) rc.color(node.opt("color"), colorFallback ?: v.color) else rc.color(colorFallback ?: v.color)
    // An explicit "size" overrides the variant size. For example, variant "h2" with size 30 gives
    // 30sp bold.
    val size = (rc.n(node, "size") ?: v.size.toDouble()).toFloat().sp
    val weight = weight(rc.s(node, "weight"), v.weight)
    // Only a truthy "italic" sets italic. Otherwise the style is left unset.
    val style = if (rc.b(node, "italic")) FontStyle.Italic else null
    // Only "center" and "end" are mapped; anything else leaves alignment unset, which renders as
    // start.
    val align = when (rc.s(node, "align")) {
        "center" -> TextAlign.Center
        "end" -> TextAlign.End
        else -> null
    }
    val decoration = if (strike) TextDecoration.LineThrough else null
    // An explicit "font" wins. Otherwise the "mono" variant implies Monospace.
    val family = font(rc.s(node, "font")) ?: if (v.mono) FontFamily.Monospace else null
    // The second value is the line limit. A missing "maxLines" means Int.MAX_VALUE, meaning no
    // limit.
    return TextStyle(
        color = color,
        fontSize = size,
        fontWeight = weight,
        fontStyle = style,
        textAlign = align,
        textDecoration = decoration,
        fontFamily = family,
    ) to (rc.n(node, "maxLines")?.toInt() ?: Int.MAX_VALUE)
}

/** `<Text>` — themed styled text sourced from `variant` (heading tiers, muted, mono, …). */
@Composable
private fun TextNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    // The text node takes its style and line limit from textStyle.
    val (style, maxLines) = textStyle(node, rc)
    // The node's full decorate chain (size, background, radius, click, padding) is applied
    // directly to the Text.
    Text(
        text = rc.s(node, "text"),
        modifier = decorate(node, rc, modifier, fillHint),
        style = style,
        maxLines = maxLines,
    )
}

/* ---------------- icons ---------------- */

// Maps an icon name to an "lc_" drawable, falling back to the question-mark glyph.
fun iconRes(ctx: Context, name: String): Int {
    // Normalises the name to a resource key: lowercase, each run of other characters becomes one
    // underscore, edge underscores trimmed. For example, "Toggle Right" and "toggle-right" both
    // become "lc_toggle_right".
    val key = "lc_" + name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
    // getIdentifier returns 0 when no drawable has that name, which triggers the fallback below.
    val id = ctx.resources.getIdentifier(key, "drawable", ctx.packageName)
    // If the fallback drawable were missing too, this would also return 0.
    return if (id != 0) id else ctx.resources.getIdentifier("lc_circle_question_mark", "drawable", ctx.packageName)
}

/**
 * Draws a drawable icon square at dpSize, tinted with the given colour. The icon name doubles as
 * its content description.
 */
@Composable
private fun Icon(name: String, dpSize: Dp, colour: ColorProvider, rc: RC, mod: GlanceModifier = GlanceModifier) {
    Image(
        provider = ImageProvider(iconRes(rc.ctx, name)), contentDescription = name,
        modifier = mod.size(dpSize), colorFilter = ColorFilter.tint(colour),
    )
}

@Composable
private fun IconNode(node: JSONObject, rc: RC, m: GlanceModifier) {
    // The icon size defaults to 18dp when "size" is missing or not numeric.
    val size = (rc.n(node, "size")?.toFloat() ?: 18f).dp
    val action = actionOf(node.opt("onClick"), rc)
    // The click target is added before padding, so the padded area is tappable. Icons skip
    // decorate, so width, height, background and radius keys are ignored here.
    val mod = (if (action != null) m.clickable(action) else m)
        .let { if (node.has("padding")) padding(it, node.opt("padding"), rc) else it }
    // The colour defaults to the "foreground" token.
    Icon(rc.s(node, "name"), size, rc.color(node.opt("color"), "foreground"), rc, mod)
}

/* ---------------- presentational nodes ---------------- */

@Composable
private fun ImageNode(node: JSONObject, rc: RC, m: GlanceModifier, fillHint: Boolean) {
    // The source string goes to Bitmaps.cached. A null result shows the placeholder below instead
    // of failing.
    val bmp = Bitmaps.cached(rc.ctx, rc.s(node, "src"))
    // Images are rounded to rc.radius unless the node sets its own radius.
    val mod = decorate(node, rc, m, fillHint, defaultRadius = rc.radius)
    // The placeholder keeps the decorated size and radius but paints the muted colour with a
    // centred image icon.
    if (bmp == null) {
        Box(mod.background(rc.color("muted")), contentAlignment = Alignment.Center) {
            Icon("image", 18.dp, rc.color("muted-foreground"), rc)
        }
        return
    }
    // "cover" is the default. Any value other than "fit" or "fill" crops to fill the frame.
    val scale = when (rc.s(node, "fit", "cover")) {
        "fit" -> ContentScale.Fit
        "fill" -> ContentScale.FillBounds
        else -> ContentScale.Crop        // default cover
    }
    // An empty description becomes null.
    Image(provider = ImageProvider(bmp), contentDescription = rc.s(node, "description").ifEmpty { null }, modifier = mod, contentScale = scale)
}

@Composable
private fun AvatarNode(node: JSONObject, rc: RC, m: GlanceModifier) {
    // Avatars are always square at this size (default 32dp) and skip decorate. Only onClick,
    // background and colour keys affect them.
    val size = (rc.n(node, "size")?.toFloat() ?: 32f)
    // The bitmap is looked up only when "src" is present. Otherwise the initials fallback is
    // drawn.
    val bmp = if (node.has("src")) Bitmaps.cached(rc.ctx, rc.s(node, "src"), 256) else null
    // A radius of half the side turns the square into a circle. For example, 32dp gives a 16dp
    // radius.
    val base = m.size(size.dp).cornerRadius((size / 2f).dp)
    val action = actionOf(node.opt("onClick"), rc)
    val mod = if (action != null) base.clickable(action) else base
    if (bmp != null) {
        Image(provider = ImageProvider(bmp), contentDescription = rc.s(node, "text").ifEmpty { null },
            modifier = mod, contentScale = ContentScale.Crop)
        return
    }
    Box(mod.background(if (node.has("background")) rc.color(node.opt("background"), "muted") else rc.color("muted")),
        contentAlignment = Alignment.Center) {
        // Initials are the first two characters of "text", uppercased. For example, "maria" gives
        // "MA". An empty text gives an empty circle.
        val initials = rc.s(node, "text").take(2).uppercase()
        // The initials scale with the avatar at 0.38 of its size. For example, 32dp gives about
        // 12.2sp.
        Text(initials, style = TextStyle(
            color = rc.color(node.opt("color"), "muted-foreground"),
            fontSize = (size * 0.38f).sp, fontWeight = FontWeight.Medium))
    }
}

/* ---------------- BADGE ---------------- */

/** Returns (background, foreground) token names for a variant. */
private fun pairFor(variant: String): Pair<String?, String> = when (variant) {
    "secondary" -> "secondary" to "secondary-foreground"
    "outline" -> null to "foreground"
    "destructive" -> "destructive" to "destructive-foreground"
    "success" -> "success" to "success-foreground"
    "warning" -> "warning" to "warning-foreground"
    "ghost" -> null to "foreground"
    "link" -> null to "primary"
    else -> "primary" to "primary-foreground"           // "default"
}

/**
 * Draws a pill-shaped label with an optional leading icon. Colours come from pairFor, and only the
 * "outline" variant draws a border.
 */
@Composable
private fun BadgeNode(node: JSONObject, rc: RC, m: GlanceModifier, fillHint: Boolean) {
    // A null background from pairFor means no fill unless a border forces an inner panel.
    val variant = rc.s(node, "variant", "default")
    val (bg, fg) = pairFor(variant)
    val colour = rc.color(node.opt("color"), fg)
    // The radius is 999dp for a pill shape. Padding [2, 8] means 2dp vertical and 8dp horizontal,
    // following the two-element rule in padding.
    Bordered(node, rc, m, fillHint, bg, if (variant == "outline") "border" else null,
        999f.dp, JSONArray().put(2).put(8)) { inner ->
        Row(modifier = inner, verticalAlignment = Alignment.CenterVertically) {
            // The icon is fixed at 11dp with 4dp trailing space before any text.
            if (node.has("icon")) { Icon(rc.s(node, "icon"), 11.dp, colour, rc, GlanceModifier.padding(end = 4.dp)) }
            if (node.has("text")) {
                Text(rc.s(node, "text"), style = TextStyle(color = colour, fontSize = 11.sp, fontWeight = FontWeight.Medium))
            }
        }
    }
}

@Composable
private fun ButtonNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    // Draws a button with an icon, text or both, sized from a preset and framed by Bordered.
    val variant = rc.s(node, "variant", "default")
    // A button without "text" defaults to the square "icon" preset.
    val size = rc.s(node, "size", if (!node.has("text")) "icon" else "default")
    val (bg, fg) = pairFor(variant)
    val color = rc.color(node.opt("color"), fg)
    // height, horizontal padding, text size, icon size
    val (height, padX, textSize, iconSize) = when (size) {
        "lg" -> listOf(44f, 18f, 15f, 18f)
        "sm" -> listOf(30f, 10f, 12f, 14f)
        "icon" -> listOf(34f, 0f, 13f, 18f)
        else -> listOf(36f, 14f, 13f, 16f)
    }
    // Copies the node through its JSON string so the height and width filled in below do not alter
    // the stored definition.
    val spec = JSONObject(node.toString())
    // The preset height applies only when the node does not set one. For example, "sm" gives 30dp.
    if (!spec.has("height")) spec.put("height", height)
    // Icon buttons become square. For example, the "icon" preset gives 34x34dp.
    if (size == "icon" && !spec.has("width")) spec.put("width", height)
    val border = if (variant == "outline") "border" else null
    // The buttons use padding [0, padX]: no vertical padding, and horizontal padding from the
    // preset.
    Bordered(spec, rc, modifier, fillHint, bg, border, rc.radius, JSONArray().put(0).put(padX)) { inner ->
        Row(
            inner,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The original node is read for icon and text; the copy only carries the added size
            // keys.
            if (node.has("icon")) {
                Icon(rc.s(node, "icon"), iconSize.dp, color, rc)
            }
            // The 6dp gap appears only when both icon and text are present.
            if (node.has("icon") && node.has("text")) {
                Spacer(GlanceModifier.width(6.dp))
            }
            if (node.has("text")) {
                // The "link" variant underlines its text, and button text is always a single line.
                Text(
                    rc.s(node, "text"),
                    style = TextStyle(
                        color,
                        textSize.sp,
                        FontWeight.Medium,
                        textDecoration = if (variant == "link") TextDecoration.Underline else null
                    ),
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * An explicit "checked" value wins over state. Otherwise the model state is read under the node's
 * stateKey.
 */
private fun checked(node: JSONObject, rc: RC): Boolean {
    if (node.has("checked")) {
        // Expr.truthy decides the state, so any value it treats as true (not just the boolean
        // true) counts as checked.
        return Expr.truthy(rc.r(node.opt("checked")))
    }
    return Expr.truthy(rc.model.state.opt(rc.s(node, "stateKey")))
}

/**
 * An explicit onChange wins. Otherwise a stateKey yields a {"toggle": key} spec, which actionOf
 * sends to RunAction. Without either key the control is not clickable.
 */
private fun toggleAction(node: JSONObject, rc: RC): Action? {
    if (node.has("onChange")) {
        return actionOf(node.opt("onChange"), rc)
    }
    if (node.has("stateKey")) {
        return actionOf(JSONObject().put("toggle", rc.s(node, "stateKey")), rc)
    }
    return null
}

/**
 * Draws a checkbox row: a 22dp box slot and optional text, with the whole row as one tap target.
 */
@Composable
private fun CheckNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    val isChecked = checked(node, rc)
    // The 5dp vertical padding follows clickable below, so it stays inside the tap area.
    val m = sized(modifier, node, rc, fillHint).padding(vertical = 5.dp)
    val action = toggleAction(node, rc)
    Row(if (action != null) m.clickable(action) else m, verticalAlignment = Alignment.CenterVertically) {
        // The fixed 22dp slot keeps the text aligned whether the checked box (18dp) or the square
        // icon (22dp) is shown.
        Box(GlanceModifier.size(22.dp), contentAlignment = Alignment.Center) {
            if (isChecked) {
                Box(
                    GlanceModifier.size(18.dp).cornerRadius(5.dp).background(rc.color("primary")),
                    contentAlignment = Alignment.Center
                ) {
                    Icon("check", 14.dp, rc.color("primary-foreground"), rc)
                }
            } else {
                // Only the unchecked square honours the node's "color". The checked box always
                // uses "primary".
                Icon("square", 22.dp, rc.color(node.opt("color"), "muted-foreground"), rc)
            }
        }
        if (node.has("text")) {
            Spacer(GlanceModifier.width(8.dp))
            // Checked text is struck through by default. Setting "strike" to a falsy value turns
            // that off.
            val strike = isChecked && (!node.has("strike") || rc.b(node, "strike"))
            Text(
                rc.s(node, "text"),
                style = TextStyle(
                    rc.color(if (isChecked) "muted-foreground" else "foreground"),
                    14.sp,
                    textDecoration = if (strike) TextDecoration.LineThrough else null
                ),
                maxLines = 2
            )
        }
    }
}

@Composable
private fun SwitchNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    // Draws a switch as a toggle-right or toggle-left icon, plus optional text, in one clickable
    // row.
    val isChecked = checked(node, rc)
    // Uses 4dp vertical padding, a little less than the checkbox's 5dp.
    val m = sized(modifier, node, rc, fillHint).padding(vertical = 4.dp)
    val action = toggleAction(node, rc)
    Row(if (action != null) m.clickable(action) else m, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (isChecked) "toggle-right" else "toggle-left",
            28.dp,
            rc.color(if (isChecked) "primary" else "muted-foreground"),
            rc
        )
        if (node.has("text")) {
            Spacer(GlanceModifier.width(8.dp))
            // Switch text stays in the foreground colour whatever the state, unlike checked
            // checkbox text.
            Text(
                rc.s(node, "text"),
                style = TextStyle(rc.color("foreground"), 14.sp),
                maxLines = 2
            )
        }
    }
}

// ── Leaves ─────────────────────────────────────────────────────────────────────

@Composable
private fun RowScope.SwitchNode(node: JSONObject, rc: RC, on: Boolean) {
    // Text takes defaultWeight so it absorbs the row's spare width and pushes the track to the
    // end.
    if (node.has("text")) {
        // The label wraps to at most two lines.
        Text(rc.s(node, "text"), maxLines = 2,
            style = TextStyle(color = rc.color("foreground"), fontSize = 14.sp),
            modifier = GlanceModifier.defaultWeight())
        // The 10dp spacer separates the label from the track and is only added when there is text.
        Spacer(GlanceModifier.width(10.dp))
    }
    // The thumb sits on the side that matches the state.
    Box(GlanceModifier
            .width(38.dp).height(22.dp).cornerRadius(999.dp)
            .background(rc.color(if (on) "primary" else "border"))
            .padding(3.dp),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart) {
        // The 16dp thumb fits inside the 22dp track with 3dp padding on each side (16 + 3 + 3 =
        // 22).
        Box(GlanceModifier.size(16.dp).cornerRadius(999.dp)
            .background(rc.color(if (on) "primary-foreground" else "background"))) {}
    }
}

@Composable
private fun ProgressNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    // Missing or non-numeric values count as 0. The value is clamped to 0..1, so 1.4 draws as full
    // and -0.2 as empty.
    val v = (rc.n(node, "value") ?: 0.0).coerceIn(0.0, 1.0)
    val fg = rc.color(node.opt("color"), "primary")
    val bg = rc.color(node.opt("track"), "secondary")

    // "circular" renders a donut bitmap. Every other kind draws a linear bar.
    if (rc.s(node, "kind") == "circular") {
        // The diameter prefers "height", then "width", then 40dp.
        val diameter = (if (node.has("height")) rc.n(node, "height") else rc.n(node, "width")) ?: 40.0
        // The bitmap is sized in pixels from the dp diameter. For example, 40dp at density 2.75
        // gives 110px.
        val px = (rc.density * diameter).toInt()
        // The two slices are the progress and the remainder. The remainder uses colour 0, which is
        // fully transparent as an ARGB int, so only the track shows there.
        val bmp = Bitmaps.chart("donut", listOf(v, 1.0 - v), px, px,
            rc.argb(node.opt("color"), "primary"),
            intArrayOf(rc.argb(node.opt("color"), "primary"), 0),
            rc.argb(node.opt("track"), "secondary"),
            density = rc.density)
        // The description is a truncated percentage. For example, 0.375 gives "37%".
        Image(ImageProvider(bmp), contentDescription = "${(v * 100).toInt()}%",
            modifier = modifier.size(diameter.toFloat().dp))
        return
    }

    // Bar thickness defaults to 6dp, and the bar is fully rounded.
    val thickness = (rc.n(node, "thickness") ?: 6.0).toFloat().dp
    // Only the width hint is passed on for sizing; without one the bar fills the width.
    val m = if (node.has("width"))
        // A throwaway object holding only "width" keeps the node's own height and other keys out
        // of sized.
        sized(modifier, JSONObject().put("width", node.opt("width")), rc, fillHint)
    else modifier.fillMaxWidth()
    LinearProgressIndicator(
        progress = v.toFloat(), modifier = m.height(thickness).cornerRadius(999.dp),
        color = fg, backgroundColor = bg
    )
}

@Composable
private fun SeparatorNode(node: JSONObject, rc: RC, modifier: GlanceModifier) {
    // A vertical separator is 1dp wide and fills its parent's height. The horizontal form fills
    // the width at 1dp tall.
    val m = if (rc.b(node, "vertical"))
        modifier.width(1.dp).fillMaxHeight()
    else modifier.fillMaxWidth().height(1.dp)
    Box(m.background(rc.color(node.opt("color"), "border"))) {}
}

@Composable
private fun SpacerNode(node: JSONObject, rc: RC, modifier: GlanceModifier) {
    // A "size" of "expand" or a missing size draws a bare spacer. It only takes space through the
    // modifier the parent passed in, such as a weight from Kids.
    val size = rc.r(node.opt("size"))
    if (size != "expand" && size != null) {
        // Sizes are square, so the spacer works in rows and columns alike. A value Expr.number
        // cannot parse gives 8dp.
        Spacer(modifier.size((Expr.number(size) ?: 8.0).toFloat().dp))
    } else {
        Spacer(modifier)
    }
}

// ── Lists ──────────────────────────────────────────────────────────────────────

/**
 * Modifier for a scrolling region: full width unless a width is given, and full
 * height when no height is given and no outer modifier was passed.
 */
private fun scrollArea(node: JSONObject, rc: RC, outer: GlanceModifier, fillHint: Boolean): GlanceModifier {
    // Decorates first, then adds fill defaults on top. An explicit width or height key suppresses
    // the matching default.
    var m = decorate(node, rc, outer, fillHint)
    if (!node.has("width")) m = m.fillMaxWidth()
    // Comparing against the bare GlanceModifier detects that no parent modifier (such as a weight
    // from Kids) was passed. Only then is full height forced, so a weighted list is not also
    // filled.
    if (!node.has("height") && outer == GlanceModifier) m = m.fillMaxHeight()
    return m
}

private fun items(node: JSONObject, rc: RC): List<Any?> {
    // Anything other than an array yields an empty list.
    val arr = rc.r(node.opt("items")) as? JSONArray ?: return emptyList()
    // At most 200 entries are read, the same cap imageUrls uses when walking templates.
    return (0 until minOf(arr.length(), 200)).map { arr.opt(it) }
}

/**
 * A list of items rendered from the node's template; a plain column when static
 * lists are enabled, a lazy column otherwise.
 */
@Composable
private fun ListNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    // Items come from the node's "items" value and are capped at 200.
    val source = items(node, rc)
    // A list without a template object draws nothing, not even the empty-state message.
    val template = node.optJSONObject("template") ?: return
    val outer = scrollArea(node, rc, modifier, fillHint)

    // An empty source shows centred muted text ("Nothing here" by default) inside the scroll
    // area's frame.
    if (source.isEmpty()) {
        Box(outer, contentAlignment = Alignment.Center) {
            Text(rc.s(node, "empty", "Nothing here"),
                style = TextStyle(color = rc.color("muted-foreground"), fontSize = 13.sp))
        }
        return
    }

    val gap = (rc.n(node, "gap") ?: 0.0).toFloat()
    // The divider is drawn only by the lazy path. The static column ignores it.
    val divider = rc.b(node, "divider")

    // EngineFlags.staticLists selects a plain Column capped at MAX_LIST items instead of a
    // scrolling LazyColumn.
    if (EngineFlags.staticLists) {
        Column(outer) {
            WidgetListColumn(source, gap, template, rc)
        }
    } else {
        LazyColumn(outer) {
            listLazyItems(source, rc, gap, template, divider)
        }
    }
}

/**
 * Item cap for the static list path. The lazy path draws all items, up to the 200 items caps.
 */
private const val MAX_LIST = 8

@Composable
private fun ColumnScope.WidgetListColumn(list: List<Any?>, gap: Float, template: JSONObject, rc: RC) {
    // Every item, including the last, gets the gap as bottom padding here, unlike the lazy path.
    list.take(MAX_LIST).forEachIndexed { i, el ->
        Column(modifier = GlanceModifier.fillMaxWidth().padding(bottom = gap.dp)) {
            // Each item is rendered from the shared template with an RC built by withItem for that
            // element and index.
            Node(template, rc.withItem(el, i), GlanceModifier.fillMaxWidth())
        }
    }
}

private fun LazyListScope.listLazyItems(list: List<Any?>, rc: RC, gap: Float, template: JSONObject, divider: Boolean) {
    // The item index serves as the stable id. Reordering items therefore changes which content an
    // id shows.
    items(count = list.size, itemId = { it.toLong() }) { i ->
        val rcI = rc.withItem(list[i], i)
        // The gap is bottom padding on all but the last item. For example, three items with gap 6
        // get 6, 6 and 0dp.
        Column(modifier = GlanceModifier.fillMaxWidth().padding(bottom = if (i < list.size - 1) gap.dp else 0.dp)) {
            // The template fills the row width, since each list row spans the list.
            Node(template, rcI, GlanceModifier.fillMaxWidth())
            // The border divider is drawn only between items when divider is true, never after the last
            // one.
            if (divider && i < list.size - 1) Box(modifier = GlanceModifier.fillMaxWidth().height(1.dp).background(rc.color("border")), content = {})
        }
    }
}

/** Grid container: a LazyVerticalGrid (see scrollArea) of template glances. */
@Composable
private fun GridNode(obj: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    // Like ListNode, a missing template draws nothing. An empty item list draws an empty grid with
    // no message.
    val list = items(obj, rc); val template = obj.optJSONObject("template") ?: return
    // The column count defaults to 2 and is clamped to 1..5. For example, 8 becomes 5 and 0
    // becomes 1.
    val columns = (rc.n(obj, "columns")?.toInt() ?: 2).coerceIn(1, 5)
    // The grid frame follows the same scrollArea sizing rules as lists.
    LazyVerticalGrid(gridCells = GridCells.Fixed(columns), modifier = scrollArea(obj, rc, modifier, fillHint)) {
        // Each cell gets 3dp padding on all sides, so adjacent cells sit 6dp apart.
        items(count = list.size, itemId = { it.toLong() }) { i -> Box(modifier = GlanceModifier.padding(3.dp)) { Node(template, rc.withItem(list[i], i), GlanceModifier.fillMaxWidth()) } }
    }
}

/** Tabs container: a tab bar (pills / underline / segmented) whose
 *  selection lives in the widget's ui state (stateKey, default first tab),
 *  plus the ACTIVE tab's content subtree rendered below — each tab's
 *  content reuses the full node vocabulary under its tab id. */
@Composable
private fun TabsNode(obj: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    // The selected tab id is read from model state under stateKey, which defaults to "tab".
    val stateKey = rc.s(obj, "stateKey", "tab")
    // Array entries that are not objects are skipped when building the tab list.
    val tabs = obj.optJSONArray("tabs") ?: JSONArray()
    val list = (0 until tabs.length()).mapNotNull { tabs.optJSONObject(it) }
    // An empty or missing state selects the first tab's id. With no tabs at all the selection is
    // "", which matches no content.
    val selected = rc.model.state.optString(stateKey).ifEmpty { list.firstOrNull()?.optString("id") ?: "" }
    // "segmented" is the default. Any unrecognised variant also draws segmented boxes.
    val variant = rc.s(obj, "variant", "segmented")
    Column(modifier = scrollArea(obj, rc, modifier, fillHint)) {
        if (variant == "pills") {
            Row(modifier = GlanceModifier.fillMaxWidth()) {
                // Each tab click sets stateKey to the tab id through actionOf.
                tabPills(list, selected, rc, stateKey)
            }
        } else if (variant == "underline") {
            Row(modifier = GlanceModifier.fillMaxWidth()) {
                tabColumns(list, selected, stateKey, rc)
            }
        } else { // segmented (default)
            // The segmented track is a muted rounded bar with 3dp inset. The active tab is painted
            // on top of it.
            Row(modifier = GlanceModifier.fillMaxWidth().cornerRadius(rc.radius).background(rc.color("muted")).padding(3.dp)) {
                tabBoxes(list, selected, rc, stateKey)
            }
        }
        (obj.optJSONObject("content")?.optJSONObject(selected))?.let { body -> Spacer(GlanceModifier.height(8.dp)); Box(modifier = GlanceModifier.defaultWeight().fillMaxWidth()) { tabContent(body, rc) } }
    }
}

/**
 * Draws tab pills. Active pills use primary colours and inactive ones secondary. Each click sends
 * a {"set": {target: id}} spec through actionOf.
 */
@Composable
fun RowScope.tabPills(tabs: List<JSONObject>, active: String, rc: RC, target: String) {
    // At most six tabs are drawn.
    tabs.take(6).forEachIndexed { i, tabObj ->
        val id = tabObj.optString("id"); val act = id == active
        // Adds 6dp between pills but not before the first.
        if (i > 0) Spacer(GlanceModifier.width(6.dp))
        // actionOf never returns null for this spec, because it is non-null and has no
        // open/app/edit keys, so it always becomes a RunAction callback.
        Box(GlanceModifier.cornerRadius(999.dp).background(rc.color(if (act) "primary" else "secondary"))
            .clickable(actionOf(JSONObject().put("set", JSONObject().put(target, id)), rc)!!)
            .padding(horizontal = 10.dp, vertical = 4.dp)) {
            // The label colour is the foreground token paired with the pill's background.
            TabLabel(tabObj, act, rc,
                if (act) "primary-foreground" else "secondary-foreground")
        }
    }
}

/**
 * Draws underline tabs: a label column with a 24x2dp bar. The bar is primary under the active tab
 * and transparent under the others, so the labels do not shift.
 */
@Composable
fun RowScope.tabColumns(tabs: List<JSONObject>, active: String, target: String, rc: RC) {
    // Only the first six tabs are drawn, as in the other tab styles.
    tabs.take(6).forEachIndexed { i, tabObj ->
        val id = tabObj.optString("id"); val act = id == active
        // Adds 14dp between underline tabs.
        if (i > 0) Spacer(GlanceModifier.width(14.dp))
        Column(GlanceModifier.clickable(actionOf(
            JSONObject().put("set", JSONObject().put(target, id)), rc)!!),
            horizontalAlignment = Alignment.CenterHorizontally) {
            TabLabel(tabObj, act, rc, if (act) "foreground" else "muted-foreground")
            Spacer(GlanceModifier.height(4.dp))
            Box(GlanceModifier.width(24.dp).height(2.dp).cornerRadius(2.dp)
                .background(rc.color(if (act) "primary" else "transparent"))) {}
        }
    }
}

/**
 * Draws segmented tabs that share the row width equally via defaultWeight. Only the active segment
 * gets a background.
 */
@Composable
fun RowScope.tabBoxes(tabs: List<JSONObject>, active: String, rc: RC, target: String) {
    tabs.take(6).forEach { tabObj ->
        val id = tabObj.optString("id"); val act = id == active
        // Segment radius is the theme radius minus 2, but at least 2. For example, 10 gives 8 and
        // 3 gives 2.
        var bg = GlanceModifier.defaultWeight().height(28.dp)
            .cornerRadius((rc.theme.radius - 2f).coerceAtLeast(2f).dp)
        // Inactive segments stay unpainted and show the muted track behind them.
        if (act) bg = bg.background(rc.color("background"))
        // The whole segment is the tap target, and its label is centred.
        Box(bg.clickable(actionOf(JSONObject().put("set", JSONObject().put(target, id)), rc)!!),
            contentAlignment = Alignment.Center) {
            TabLabel(tabObj, act, rc, if (act) "foreground" else "muted-foreground")
        }
    }
}

/**
 * Draws a tab's optional icon and label. Both strings go through Expr.string, so they may
 * reference data. The active tab's label is bold.
 */
@Composable
private fun TabLabel(tabObj: JSONObject, act: Boolean, rc: RC, fg: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 4dp gap is only added when both the icon and the label are present.
        if (tabObj.has("icon")) {
            Icon(Expr.string(tabObj.opt("icon"), rc.scope), 14.dp, rc.color(fg), rc)
            if (tabObj.has("label")) Spacer(GlanceModifier.width(4.dp))
        }
        if (tabObj.has("label")) Text(Expr.string(tabObj.opt("label"), rc.scope),
            style = TextStyle(color = rc.color(fg), fontSize = 12.sp,
                fontWeight = if (act) FontWeight.Bold else FontWeight.Medium),
            maxLines = 1)
    }
}

/**
 * Renders a tab body without fillHint, so an unsized body wraps inside the weighted Box TabsNode
 * gives it.
 */
@Composable
fun tabContent(obj: JSONObject, rc: RC) {
    Node(obj, rc, GlanceModifier, false)
}

/**
 * Draws a chart by rendering a bitmap with Bitmaps.chart at the pixel size of its dp frame.
 */
@Composable
private fun ChartNode(obj: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    // Entries Expr.number cannot parse are dropped, not treated as zero.
    val vals = (rc.r(obj.opt("values")) as? JSONArray)
        ?.let { a -> (0 until a.length()).mapNotNull { Expr.number(a.opt(it)) } }
        ?: emptyList()
    val kind = rc.s(obj, "kind", "line")
    // The height defaults to 72dp for donuts and 64dp for other kinds.
    val hDp = (rc.n(obj, "height") ?: if (kind == "donut") 72.0 else 64.0).toFloat()
    // A numeric width is used as is. Donuts otherwise stay square. Other kinds take the widget
    // width minus 28, with a floor of 40. The 28 equals twice Render's default surface padding of
    // 14. For example, a 250dp widget gives 222dp.
    val wDp = when (val wr = rc.r(obj.opt("width"))) {
        is Number -> wr.toFloat()
        else -> if (kind == "donut") hDp else (rc.size.width.value - 28f).coerceAtLeast(40f)
    }
    val colorsArr = obj.optJSONArray("colors")
    // Without "colors", the palette is the five tokens chart-1 to chart-5.
    val palette = colorsArr?.let { a -> IntArray(a.length()) { i -> rc.argb(a.opt(i), "primary") } }
        ?: IntArray(5) { i -> rc.argb("chart-${i + 1}") }
    // Only an explicit "colors" array overrides the single "color" value.
    val line = if (colorsArr != null && palette.isNotEmpty()) palette[0] else rc.argb(obj.opt("color"), "primary")
    // The bitmap's pixel size is the dp size times density, so it is drawn sharp at the display's
    // density.
    val bmp = Bitmaps.chart(kind, vals, (rc.density * wDp).toInt(), (rc.density * hDp).toInt(),
        line, palette, rc.argb("muted"), rc.n(obj, "min"), rc.n(obj, "max"), rc.density)
    // The image frame matches the dp size used for the bitmap. The only exception is the
    // fill-width case, where FillBounds stretches the bitmap to the actual width.
    val sized = when {
        kind == "donut" -> modifier.width(wDp.dp)
        rc.r(obj.opt("width")) is Number -> modifier.width(wDp.dp)
        else -> modifier.fillMaxWidth()
    }.height(hDp.dp)
    val action = actionOf(obj.opt("onClick"), rc)
    // The content description is always the fixed string "chart", whatever the data.
    Image(provider = ImageProvider(bmp), contentDescription = "chart",
        modifier = if (action != null) sized.clickable(action) else sized,
        contentScale = ContentScale.FillBounds)
}

/**
 * Collects the image URLs referenced by the widget definition (image/avatar sources and
 * background images), expanding list/grid templates over at most 200 items.
 * Only https URLs are returned.
 */
fun imageUrls(model: WidgetModel): Set<String> {
    // A linked set keeps first-seen order and drops duplicate URLs.
    val out = linkedSetOf<String>()
    // The walk uses a Scope built from the model's data and state only, with no size variables.
    collectImageUrls(out, model.def, Scope(model.data, model.state))
    return out.filterTo(mutableSetOf()) { it.startsWith("https://") }
}

/**
 * Recursive walk over the whole definition. It collects image and avatar "src" values and
 * background images, each resolved against the current scope.
 */
private fun collectImageUrls(out: MutableSet<String>, node: Any?, scope: Scope) {

    when (node) {

        is JSONObject -> {

            // Only "image" and "avatar" types contribute a "src". Other types with a "src" key are
            // ignored here.
            when (node.optString("type")) {
                "image", "avatar" -> if (node.has("src")) {
                    out += Expr.string(node.opt("src"), scope)
                }
            }
            // Only an object-valued background with an "image" key counts. Gradient and colour
            // backgrounds are skipped.
            node.optJSONObject("background")
                ?.takeIf { it.has("image") }
                ?.let { out += Expr.string(it.opt("image"), scope) }

            // For lists and grids the template is walked once per item with that item in scope.
            // Each item can then yield its own URL.
            if (node.optString("type") in arrayOf("list", "grid") && node.has("template")) {

                // Uses the same resolution as the rendering path, so a data-bound items expression
                // yields the same array.
                val itemsVal = Expr.resolve(node.opt("items"), scope)
                val items = if (itemsVal is JSONArray) itemsVal else null

                // A non-array "items" value gives zero passes.
                val n = if (items != null) minOf(items.length(), 200) else 0

                for (i in 0 until n)
                    // items is non-null whenever n > 0, because n is 0 when items is null.
                    collectImageUrls(out, node.opt("template"), scope.withItem(items!!.opt(i), i))

            }

            // Templates are only walked through their expanded items above.
            for (key in node.keys())
                // Every other key is walked with the outer scope. Nested containers are covered no
                // matter which key holds them.
                if (key != "template") collectImageUrls(out, node.opt(key), scope)
        }

        is JSONArray ->
            for (i in 0 until node.length()) collectImageUrls(out, node.opt(i), scope)

     else -> Unit
    }
}

/**
 * Draws a metric block: an optional label row, a large value with an optional trend delta, and an
 * optional hint. Only the outer column is decorated.
 */
@Composable
private fun StatNode(
    obj: JSONObject,
    rc: RC,
    mod: GlanceModifier,
    fillHint: Boolean
) {
    Column(modifier = decorate(obj, rc, mod, fillHint)) {

        // The label row appears when either the label or the icon exists. A lone icon is shown
        // next to an empty label.
        if (obj.has("label") || obj.has("icon")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (obj.has("icon")) {
                    Icon(rc.s(obj, "icon"), 14.dp, rc.color("muted-foreground"), rc)
                    Spacer(GlanceModifier.width(6.dp))
                }
                Text(
                    text = rc.s(obj, "label"),
                    style = TextStyle(
                        color = rc.color("muted-foreground"),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    ),
                    maxLines = 1
                )
            }
        }

        // Bottom alignment puts the small delta on the baseline area of the 26sp value.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = rc.s(obj, "value"),
                style = TextStyle(
                    color = rc.color(obj.opt("color"), "foreground"),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
            if (obj.has("delta")) {
                Spacer(GlanceModifier.width(8.dp))
                // An "up" trend is green via "success", "down" uses "destructive", and any other
                // value falls back to "flat" styling.
                val trend = rc.s(obj, "trend", "flat")
                val tc = when (trend) {
                    "up" -> rc.color("success")
                    "down" -> rc.color("destructive")
                    else -> rc.color("muted-foreground")
                }
                Row(
                    modifier = GlanceModifier.padding(bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A flat trend has no icon, but the 3dp spacer below is still added.
                    if (trend != "flat") {
                        Icon(
                            if (trend == "up") "trending-up" else "trending-down",
                            14.dp,
                            tc,
                            rc
                        )
                    }
                    Spacer(GlanceModifier.width(3.dp))
                    Text(
                        text = rc.s(obj, "delta"),
                        style = TextStyle(
                            color = tc, fontSize = 12.sp, fontWeight = FontWeight.Medium
                        ),
                        maxLines = 1
                    )
                }
            }
        }

        // The hint is a single muted 11sp line.
        if (obj.has("hint")) {
            Text(
                text = rc.s(obj, "hint"),
                style = TextStyle(color = rc.color("muted-foreground"), fontSize = 11.sp),
                maxLines = 1
            )
        }
    }
}

/**
 * Draws an alert box: a tone-coloured icon beside an optional title and text, inside a Bordered
 * frame with a card background.
 */
@Composable
private fun AlertNode(
    obj: JSONObject,
    rc: RC,
    mod: GlanceModifier,
    fillHint: Boolean
) {
    val variant = rc.s(obj, "variant", "default")
    // Unknown variants use the "foreground" tone.
    val tone = when (variant) {
        "destructive" -> "destructive"
        "warning" -> "warning"
        "success" -> "success"
        else -> "foreground"
    }
    // Each variant has a default icon, which an explicit "icon" key replaces.
    val defaultIcon = when (variant) {
        "destructive" -> "circle-alert"
        "warning" -> "triangle-alert"
        "success" -> "circle-check"
        else -> "info"
    }
    val icon = rc.s(obj, "icon", defaultIcon)
    // The default variant draws a neutral "border". The others draw their tone colour as the
    // frame. The radius is the theme radius plus 2, and the padding is 10dp on all sides.
    Bordered(obj, rc, mod, fillHint, "card",
        if (variant == "default") "border" else tone,
        (rc.theme.radius + 2f).dp, 10) { m ->
        Row(modifier = m) {
            // The icon stays at the top of the row, since the row sets no vertical alignment.
            Icon(icon, 16.dp, rc.color(tone), rc)
            Spacer(GlanceModifier.width(8.dp))
            Column {
                if (obj.has("title")) Text(
                    rc.s(obj, "title"),
                    style = TextStyle(color = rc.color(tone), fontSize = 13.sp, fontWeight = FontWeight.Bold),
                    maxLines = 2
                )
                // The body text is muted and wraps to at most four lines, while the title uses the
                // tone colour.
                if (obj.has("text")) Text(
                    rc.s(obj, "text"),
                    style = TextStyle(color = rc.color("muted-foreground"), fontSize = 12.sp),
                    maxLines = 4
                )
            }
        }
    }
}

// Throws any Throwable without declaring it.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // The generic cast is erased at runtime, so the original Throwable is thrown unchanged and the
    // call site need not declare it. The RuntimeException return type lets a caller write `throw
    // rethrow(e)` to satisfy flow analysis.
    @Suppress("UNCHECKED_CAST")
    throw thrown as T
}

/**
 * Central dispatcher. It first applies the "if" condition and the "when" size bounds, then calls
 * the composable for "type". The parent's modifier and fillHint are passed to most node types.
 * Icon, separator, spacer and avatar ignore fillHint.
 */
@Composable
fun Node(node: JSONObject, rc: RC, modifier: GlanceModifier = GlanceModifier, fillHint: Boolean = false) {
    // A falsy "if" hides the node entirely, so it takes no space in its parent.
    if (node.has("if") && !Expr.condition(node.opt("if"), rc.scope)) return
    val w = node.optJSONObject("when")
    // The "when" bounds are inclusive against the widget size in dp. For example, minWidth 200
    // hides the node at 180dp wide and shows it at exactly 200dp.
    if (w != null) {
        val wd = rc.size.width.value
        val hd = rc.size.height.value
        if (w.has("minWidth") && wd < w.optDouble("minWidth")) return
        if (w.has("maxWidth") && wd > w.optDouble("maxWidth")) return
        if (w.has("minHeight") && hd < w.optDouble("minHeight")) return
        if (w.has("maxHeight") && hd > w.optDouble("maxHeight")) return
    }
    // Unknown types render "?" followed by the type name in the destructive colour, so a typo is
    // visible on the widget.
    when (node.optString("type")) {
        "box" -> BoxNode(node, rc, modifier, fillHint)
        "row" -> RowNode(node, rc, modifier, fillHint)
        "column" -> ColumnNode(node, rc, modifier, fillHint)
        "text" -> TextNode(node, rc, modifier, fillHint)
        "card" -> CardNode(node, rc, modifier, fillHint)
        "icon" -> IconNode(node, rc, modifier)
        "image" -> ImageNode(node, rc, modifier, fillHint)
        "button" -> ButtonNode(node, rc, modifier, fillHint)
        "stat" -> StatNode(node, rc, modifier, fillHint)
        "list" -> ListNode(node, rc, modifier, fillHint)
        "tabs" -> TabsNode(node, rc, modifier, fillHint)
        "switch" -> SwitchNode(node, rc, modifier, fillHint)
        "checkbox" -> CheckNode(node, rc, modifier, fillHint)
        "separator" -> SeparatorNode(node, rc, modifier)
        "spacer" -> SpacerNode(node, rc, modifier)
        "grid" -> GridNode(node, rc, modifier, fillHint)
        "chart" -> ChartNode(node, rc, modifier, fillHint)
        "progress" -> ProgressNode(node, rc, modifier, fillHint)
        "alert" -> AlertNode(node, rc, modifier, fillHint)
        "avatar" -> AvatarNode(node, rc, modifier)
        "badge" -> BadgeNode(node, rc, modifier, fillHint)
        else -> Text("?${node.optString("type")}", style = TextStyle(rc.color("destructive")))
    }
}

/**
 * Reads at most the first ten entries. Non-object entries are dropped but still count toward the
 * ten, so [1, {..}] yields one child.
 */
private fun children(node: JSONObject): List<JSONObject> {
    val a = node.optJSONArray("children") ?: return emptyList()
    val out = mutableListOf<JSONObject>()
    for (i in 0 until minOf(a.length(), 10)) { val o = a.optJSONObject(i); if (o != null) out.add(o) }
    return out
}

/**
 * Applies the same "if" and "when" rules as Node's own gate. Filtering first lets Kids index only
 * the children that will actually draw.
 */
private fun visible(child: JSONObject, rc: RC): Boolean {
    if (child.has("if") && !Expr.condition(child.opt("if"), rc.scope)) return false
    val w = child.optJSONObject("when") ?: return true
    val wd = rc.size.width.value; val hd = rc.size.height.value
    if (w.has("minWidth") && wd < w.optDouble("minWidth")) return false
    if (w.has("maxWidth") && wd > w.optDouble("maxWidth")) return false
    if (w.has("minHeight") && hd < w.optDouble("minHeight")) return false
    if (w.has("maxHeight") && hd > w.optDouble("maxHeight")) return false
    return true
}

/**
 * Lays out visible children and applies modFor's weight to each. Filtering before indexing makes
 * the first visible child the one that skips the gap, even if earlier children were hidden.
 */
@Composable
private fun Kids(list: List<JSONObject>, rc: RC, gap: Float, axis: Axis, modFor: (JSONObject) -> GlanceModifier) {
    // The gap is applied as leading padding on every visible child except the first;
    // spacers carry their own size and never get a gap.
    list.filter { visible(it, rc) }.forEachIndexed { i, c ->
        val m = modFor(c)
        // Spacers, the first child, and any zero gap render the child directly with its weight
        // modifier.
        if (i == 0 || gap <= 0f || c.optString("type") == "spacer") {
            Node(c, rc, modifier = m)
        } else {
            // A `fill` side is realized as fillMax so the padded Box still stretches.
            val wRaw = rc.r(c.opt("width"))
            // Height is read the same way, for the vertical fill check below.
            val hRaw = rc.r(c.opt("height"))
            // The gap path wraps the child in a Box. The Box takes the weight, and the child
            // inside gets no parent modifier.
            var fm = m
            // Without this, a child with width "fill" would only fill the wrapping Box, which
            // wraps its content, so the stretch would be lost.
            if (wRaw == "fill" && !hasSize(fm, true)) fm = fm.fillMaxWidth()
            if (hRaw == "fill" && !hasSize(fm, false)) fm = fm.fillMaxHeight()
            // With gap 8 and three visible children in a row, the second and third get 8dp start
            // padding on their wrapping Box.
            val pad = if (axis == Axis.Row) fm.padding(start = gap.dp)
            else fm.padding(top = gap.dp)
            // The inner Node gets no fillHint, so an unsized child wraps inside its padded Box.
            Box(modifier = pad) { Node(c, rc) }
        }
    }
}

/**
 * Horizontal alignment from a name: "center" and "end" are recognised, and anything else is start.
 */
private fun hAlign(v: String) = when (v) {
    "center" -> Alignment.Horizontal.CenterHorizontally
    "end" -> Alignment.Horizontal.End
    else -> Alignment.Horizontal.Start
}
/**
 * Vertical alignment from a name: "center" and "bottom" are recognised, and anything else is top.
 */
private fun vAlign(v: String) = when (v) {
    "center" -> Alignment.Vertical.CenterVertically
    "bottom" -> Alignment.Vertical.Bottom
    else -> Alignment.Vertical.Top
}
