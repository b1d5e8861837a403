package com.quadatra.widgets

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.glance.color.ColorProvider
import androidx.glance.color.ColorProviders
import androidx.glance.unit.ColorProvider
import org.json.JSONObject

/**
 * Render context: the model, the shared theme, the current scope, and the helpers that
 * resolve template strings and color tokens.
 */
class RC(
    val ctx: Context,
    val model: WidgetModel,
    val theme: Theme,
    /** light | dark; anything else follows the system's day/night */
    val mode: String,
    val night: Boolean,
    val scope: Scope,
    val appWidgetId: Int,
    /** the widget's current size */
    val size: DpSize,
    /** the full Material You palette */
    val material: ColorProviders,
) {

    /**
     * Copies every field and swaps only the scope, so list items share the theme, size and
     * palette.
     */
    fun withItem(item: Any?, index: Int): RC = RC(ctx, model, theme, mode, night, scope.withItem(item, index), appWidgetId, size, material)

    // ── template helpers ──────────────────────────────────────────────────

    fun r(v: Any?): Any? = Expr.resolve(v, scope)

    /** Resolve a node's template string field. */
    fun s(node: JSONObject, key: String, def: String = ""): String =
        if (node.has(key)) Expr.string(node.opt(key), scope) else def

    /** Resolve a node's numeric field, returning null when absent. */
    fun n(node: JSONObject, key: String): Double? = if (node.has(key)) Expr.number(r(node.opt(key))) else null

    /**
     * An absent key is false. A present key goes through Expr truthiness after resolving.
     */
    fun b(node: JSONObject, key: String): Boolean = node.has(key) && Expr.truthy(r(node.opt(key)))

    // ── color helpers ─────────────────────────────────────────────────────

    /** The named color on the Material You palette, or null for a name it does not know. */
    private fun materialToken(t: String): ColorProvider? {
        // Some tokens share a slot: ring and primary both give material.primary.
        return when (t) {
            "primary" -> material.primary
            "primary-foreground" -> material.onPrimary
            "ring" -> material.primary
            "accent" -> material.tertiaryContainer
            "accent-foreground" -> material.onTertiaryContainer
            "secondary" -> material.secondaryContainer
            "secondary-foreground" -> material.onSecondaryContainer
            "destructive" -> material.error
            "destructive-foreground" -> material.onError
            "muted-foreground" -> material.onSurfaceVariant
            "muted" -> material.surfaceVariant
            "border" -> material.outline
            "foreground" -> material.onBackground
            "background" -> material.background
            "card-foreground" -> material.onSurface
            "card" -> material.widgetBackground
            else -> null
        }
    }

    /**
     * A light/dark pair: the fixed mode says which leg it takes, otherwise the system's
     * day/night setting picks.
     */
    private fun fixed(l: Int, d: Int): ColorProvider = when (mode) {
        "light" -> ColorProvider(Color(l))
        "dark" -> ColorProvider(Color(d))
        else -> ColorProvider(Color(l), Color(d))
    }

    /**
     * Resolve a color spec: a `light`/`dark` object, a literal color, or a design token name.
     * If the token is unknown, falls back to [fallback] then `foreground`.
     *
     * When the theme uses Material, token names map onto the Material You palette first.
     */
    fun color(spec: Any?, fallback: String = "foreground"): ColorProvider {
        val r = r(spec)
        if (r is JSONObject) {
            // If only one leg parses it is used for both modes. For example, an object with just a
            // dark color uses that color in light mode too.
            val pair = Theme.parseColor(r.optString("light")) ?: Theme.parseColor(r.optString("dark"))
            val darkPair = Theme.parseColor(r.optString("dark")) ?: pair
            // If neither leg parses, the object is not a string, so it drops straight to the
            // fallback.
            if (pair != null && darkPair != null) return fixed(pair, darkPair)
        }
        if (r is String && r.isNotEmpty()) {
            // A literal color beats any token name and is the same in both modes.
            Theme.parseColor(r)?.let { return ColorProvider(Color(it)) }
            // With Material on, a known token name never reaches the theme's own pairs.
            if (theme.material) materialToken(r)?.let { return it }
            theme.pair(r)?.let { return fixed(it.first, it.second) }
        }
        if (theme.material) materialToken(fallback)?.let { return it }
        // The theme must define a foreground pair, or this throws.
        val pair = theme.pair(fallback) ?: theme.pair("foreground")!!
        return fixed(pair.first, pair.second)
    }

    /** A single concrete ARGB for canvas drawing (one mode only) — never the day/night pair. */
    fun argb(spec: Any?, fallback: String = "foreground"): Int {
        // Resolves to one color for ctx, so a day/night provider yields only the leg for ctx's
        // current mode.
        val c = color(spec, fallback).getColor(ctx)
        // The channels are floats from 0 to 1, and toInt truncates. For example, alpha 0.5 becomes
        // 127, not 128.
        return android.graphics.Color.argb((c.alpha * 255).toInt(), (c.red * 255).toInt(), (c.green * 255).toInt(), (c.blue * 255).toInt())
    }

    /**
     * The theme radius is taken as dp as-is.
     */
    val radius: Dp get() = Dp(theme.radius.toFloat())

    val density: Float get() = ctx.resources.displayMetrics.density
}
