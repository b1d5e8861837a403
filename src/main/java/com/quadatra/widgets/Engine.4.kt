package com.quadatra.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontFamily
import androidx.glance.text.FontStyle
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import androidx.glance.text.TextDecoration
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import kotlin.ranges.coerceAtLeast
import org.json.JSONObject

// ── Spec primitives ──────────────────────────────────────────────────────────

internal data class Variant(val size: Float, val weight: FontWeight, val color: String, val mono: Boolean = false)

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
    /**
     * has() is used so that a border key on the node replaces the default even when the default is
     * null.
     */
    val borderSpec = if (node.has("border")) node.opt("border") else defaultBorder
    if (borderSpec == null) {
        // No border requested → plain decorated box (background + padding + radius).
        val inner = decorate(node, rc, modifier, fillHint, defaultBg, defaultRadius, defaultPadding)
        content(inner)
        return
    }
    // The outer shell carries the node's sizing and onClick on top of the base modifier.
    val radius = radiusOf(node, rc, defaultRadius)
    val sized = sized(modifier, node, rc, fillHint)
    val withBorder = sized.background(rc.color(borderSpec, "border"))
    val rounded = if (radius != null) withBorder.cornerRadius(radius) else withBorder
    val action = actionOf(node.opt("onClick"), rc)
    /**
     * Padding is applied after background, radius and click, so the 1dp ring shows the border
     * colour and taps on the ring still fire the action.
     */
    val outer = (if (action != null) rounded.clickable(action) else rounded).padding(Dp(1f))
    /**
     * The shell carries the real size. The inner panel fills it whenever the shell is fixed,
     * filled or expanded, otherwise the border would wrap only the content.
     */
    val width = rc.r(node.opt("width"))
    val height = rc.r(node.opt("height"))
    val innerBg = if (node.has("background")) node.opt("background") else defaultBg
    val padSpec = if (node.has("padding")) node.opt("padding") else defaultPadding
    /**
     * The inner panel is inset 1dp, so its radius is one less to stay concentric with the shell,
     * floored at zero. For example, theme radius 8 gives a card shell of 12dp and an inner radius
     * of 11dp. With a border, a null background falls back to card, so the outline variant still
     * paints the card colour inside.
     */
    val innerMod = GlanceModifier
        .let { if ((fillHint && width == null) || width == "fill" || width == "expand" || width is Number) it.fillMaxWidth() else it }
        .let { if ((fillHint && height == null) || height == "fill" || height == "expand" || height is Number) it.fillMaxHeight() else it }
        .let { background(it, innerBg ?: "card", rc) }
        .let { if (radius != null) it.cornerRadius(Dp((radius.value - 1f).coerceAtLeast(0f))) else it }
        .let { pad -> if (padSpec != null) padding(pad, padSpec, rc) else pad }
    androidx.glance.layout.Box(outer) { content(innerMod) }
}

// ── Card ─────────────────────────────────────────────────────────────────────

@Composable
private fun CardNode(node: JSONObject, rc: RC, modifier: GlanceModifier, fillHint: Boolean) {
    val variant = rc.s(node, "variant", "default")
    val bg: String? = when (variant) {
        "outline", "ghost" -> null // transparent
        "muted" -> "muted"
        else -> "card"
    }
    // Default + outline variants draw a themed border; the others don't.
    val border: String? = if (variant == "default" || variant == "outline") "border" else null
    // Without a gap, children are spaced 6 apart.
    val gap = (rc.n(node, "gap") ?: 6.0).toFloat()
    // Card radius is always the theme radius plus 4dp, and the default padding is 12.
    Bordered(node, rc, modifier, fillHint,
        defaultBg = bg, defaultBorder = border, defaultRadius = Dp(rc.theme.radius + 4f), defaultPadding = 12) { inner ->
        androidx.glance.layout.Column(inner) {
            // Only children that ask to expand get a weight and split the leftover height. The
            // others keep their natural size.
            Kids(children(node), rc, gap, Axis.Column) { c ->
                if (wantsExpand(c, Axis.Column)) GlanceModifier.defaultWeight() else GlanceModifier
            }
        }
    }
}

/**
 * Unknown variant names fall back to 14sp normal text in the foreground colour.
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
 * Semibold maps to Bold because only Bold, Medium and Normal are offered. Unknown names keep the
 * variant's weight.
 */
private fun weight(name: String, fallback: FontWeight): FontWeight = when (name) {
    "bold", "semibold" -> FontWeight.Bold
    "medium" -> FontWeight.Medium
    "normal" -> FontWeight.Normal
    else -> fallback
}

// ── Text ─────────────────────────────────────────────────────────────────────

private fun textStyle(node: JSONObject, rc: RC, defaultVariant: String = "p", colorFallback: String? = null, strike: Boolean = false): Pair<TextStyle, Int> {
    val v = variant(rc.s(node, "variant", defaultVariant))
    val hasColor = node.has("color")
    // A caller's colorFallback takes precedence over the variant colour, both with and without an
    // explicit color.
    val color: ColorProvider = if (hasColor) rc.color(node.opt("color"), colorFallback ?: v.color) else rc.color(colorFallback ?: v.color)
    val size = (rc.n(node, "size") ?: v.size.toDouble()).toFloat().sp
    val weight = weight(rc.s(node, "weight"), v.weight)
    val style = if (rc.b(node, "italic")) FontStyle.Italic else null
    val align = when (rc.s(node, "align")) {
        "center" -> TextAlign.Center
        "end" -> TextAlign.End
        else -> null
    }
    val decoration = if (strike) TextDecoration.LineThrough else null
    // An explicit font wins. Otherwise only the mono variant gets a monospace family.
    val family = font(rc.s(node, "font")) ?: if (v.mono) FontFamily.Monospace else null
    // A missing maxLines means no limit. A fractional value is truncated, so 2.7 gives 2.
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
    val (style, maxLines) = textStyle(node, rc)
    androidx.glance.text.Text(
        text = rc.s(node, "text"),
        modifier = decorate(node, rc, modifier, fillHint),
        style = style,
        maxLines = maxLines,
    )
}
