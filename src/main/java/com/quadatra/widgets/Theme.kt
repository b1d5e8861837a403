package com.quadatra.widgets

import org.json.JSONObject

/**
 * A definition's theme: each token's light and dark ARGB, the corner radius in dp, and whether token
 * names map onto the Material You palette first. Every key of the "theme" object other than
 * "material" and "radius" sets a token, as a colour or a {light, dark} pair:
 *
 *     "theme": {"material": false, "radius": 12, "primary": "#2563EB", "card": {"light": "#FFFFFF", "dark": "#18181B"}}
 */
class Theme(private val tokens: Map<String, Pair<Int, Int>>, val radius: Float, val material: Boolean) {

    /** The light and dark ARGB of [token], or null for a name the theme does not know. */
    fun pair(token: String): Pair<Int, Int>? = tokens[token]

    companion object {
        private fun p(light: Long, dark: Long) = light.toInt() to dark.toInt()

        /** Zinc neutrals, as on the app's own screens, with status and chart colours. */
        private val DEFAULTS = mapOf(
            "background" to p(0xFFFFFFFF, 0xFF09090B),
            "foreground" to p(0xFF09090B, 0xFFFAFAFA),
            "card" to p(0xFFFFFFFF, 0xFF18181B),
            "card-foreground" to p(0xFF09090B, 0xFFFAFAFA),
            "primary" to p(0xFF18181B, 0xFFFAFAFA),
            "primary-foreground" to p(0xFFFAFAFA, 0xFF18181B),
            "secondary" to p(0xFFF4F4F5, 0xFF27272A),
            "secondary-foreground" to p(0xFF18181B, 0xFFFAFAFA),
            "muted" to p(0xFFF4F4F5, 0xFF27272A),
            "muted-foreground" to p(0xFF71717A, 0xFFA1A1AA),
            "accent" to p(0xFFF4F4F5, 0xFF27272A),
            "accent-foreground" to p(0xFF18181B, 0xFFFAFAFA),
            "destructive" to p(0xFFDC2626, 0xFFEF4444),
            "destructive-foreground" to p(0xFFFAFAFA, 0xFFFAFAFA),
            "success" to p(0xFF16A34A, 0xFF22C55E),
            "success-foreground" to p(0xFFFAFAFA, 0xFF09090B),
            "warning" to p(0xFFF59E0B, 0xFFFBBF24),
            "warning-foreground" to p(0xFF09090B, 0xFF09090B),
            "border" to p(0xFFE4E4E7, 0xFF27272A),
            "ring" to p(0xFFA1A1AA, 0xFF71717A),
            "chart-1" to p(0xFF2563EB, 0xFF3B82F6),
            "chart-2" to p(0xFF16A34A, 0xFF22C55E),
            "chart-3" to p(0xFFF59E0B, 0xFFFBBF24),
            "chart-4" to p(0xFF9333EA, 0xFFA855F7),
            "chart-5" to p(0xFFE11D48, 0xFFF43F5E),
        )

        /** The theme of a definition's "theme" value; anything but an object gives the defaults. */
        fun from(spec: Any?): Theme {
            val o = spec as? JSONObject ?: return Theme(DEFAULTS, 8f, false)
            val tokens = DEFAULTS.toMutableMap()
            for (key in o.keys()) {
                val v = o.opt(key)
                val light = parseColor((v as? JSONObject)?.optString("light") ?: v.toString())
                val dark = parseColor((v as? JSONObject)?.optString("dark") ?: v.toString())
                // A pair with one leg uses it in both modes.
                if (light != null || dark != null) tokens[key] = (light ?: dark!!) to (dark ?: light!!)
            }
            return Theme(tokens, o.optDouble("radius", 8.0).toFloat(), o.optBoolean("material"))
        }

        /** A colour literal: #RGB, #RRGGBB, #AARRGGBB or "transparent"; null for anything else. */
        fun parseColor(s: String): Int? {
            val v = s.trim()
            if (v == "transparent") return 0
            val hex = v.removePrefix("#")
            if (hex.length == v.length || hex.any { Character.digit(it, 16) < 0 }) return null
            return when (hex.length) {
                3 -> (0xFF000000 or hex.map { "$it$it" }.joinToString("").toLong(16)).toInt()
                6 -> (0xFF000000 or hex.toLong(16)).toInt()
                8 -> hex.toLong(16).toInt()
                else -> null
            }
        }
    }
}
