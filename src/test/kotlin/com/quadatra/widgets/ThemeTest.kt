/*
 * Checks, under Robolectric, how a definition's mode and theme decide the colours drawn on text
 * views, and how Theme parses colour strings and theme objects. The first two tests render JSON
 * definitions through show and read each view's colour by its text. The third calls
 * Theme.parseColor, Theme.from and pair directly.
 */
package com.quadatra.widgets

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest : Robo() {
    /**
     * Finds the text view under the shown definition whose text matches, and reads its current
     * text colour.
     */
    private fun colour(id: Int, text: String) = views(id).text(text).currentTextColor

    @Test
    fun themedDefinitionDrawsTokenColoursInLightAndDark() {
        // Both modes share one tree. "f" has no color, so it takes the mode's foreground default.
        val def = { mode: String -> """{"mode":"$mode","theme":{"primary":"#112233","card-foreground":{"light":"#010203","dark":"#040506"}},
            "root":{"type":"column","children":[{"type":"text","text":"p","color":"primary"},
            {"type":"text","text":"c","color":"card-foreground"},{"type":"text","text":"f"}]}}""" }
        val light = show(def("light"), "f")
        val dark = show(def("dark"), "f", defId = "d")
        // A flat token colours both modes and a light/dark object picks its leg. Unstyled text
        // gets 0xFF09090B in light and 0xFFFAFAFA in dark.
        assertEquals(listOf(0xFF112233, 0xFF010203, 0xFF09090B).map { it.toInt() }, listOf("p", "c", "f").map { colour(light, it) })
        assertEquals(listOf(0xFF112233, 0xFF040506, 0xFFFAFAFA).map { it.toInt() }, listOf("p", "c", "f").map { colour(dark, it) })
    }

    @Test
    fun colourSpecsResolveLiteralThenTokenThenFallback() {
        val id = show("""{"mode":"light","theme":{"transparent":"#FF0000","success":{"dark":"#0000FF"}},
            "root":{"type":"column","children":[{"type":"text","text":"lit","color":"transparent"},
            {"type":"text","text":"short","color":"#abc"},{"type":"text","text":"unknown","variant":"muted","color":"nope"},
            {"type":"text","text":"leg","color":{"dark":"#00FF00"}},{"type":"text","text":"token leg","color":"success"}]}}""", "token leg")
        // "transparent" resolves as a literal (0) although the theme defines that token. "#abc"
        // expands to 0xFFAABBCC, and the unknown "nope" falls back to the muted variant. A lone
        // dark leg still applies in light mode.
        assertEquals(listOf(0, 0xFFAABBCC, 0xFF71717A, 0xFF00FF00, 0xFF0000FF).map { it.toInt() },
            listOf("lit", "short", "unknown", "leg", "token leg").map { colour(id, it) })
        // With Material on, tokens the Material palette knows leave the theme; the others keep it.
        val m = show("""{"mode":"light","theme":{"material":true,"primary":"#112233"},"root":{"type":"column","children":[
            {"type":"text","text":"mp","color":"primary"},{"type":"text","text":"ms","color":"success"}]}}""", "ms", defId = "m")
        assertNotEquals(0xFF112233.toInt(), colour(m, "mp"))
        assertEquals(0xFF16A34A.toInt(), colour(m, "ms"))
    }

    @Test
    fun parsesColourLiteralsAndThemeObjects() {
        // Surrounding spaces are trimmed, and the first byte of an eight-digit literal is alpha,
        // so "#80112233" is half-transparent.
        assertEquals(listOf(0xFFAABBCC, 0xFF112233, 0x80112233, 0).map { it.toInt() },
            listOf("#abc", " #112233 ", "#80112233", "transparent").map { Theme.parseColor(it) })
        // Each string also serves as its assertion message.
        listOf("primary", "112233", "#12345", "#GG1122", "").forEach { assertNull(it, Theme.parseColor(it)) }
        val plain = Theme.from(null)
        assertEquals(8f, plain.radius); assertEquals(false, plain.material)
        assertEquals(0xFF09090B.toInt() to 0xFFFAFAFA.toInt(), plain.pair("foreground"))
        assertNull(plain.pair("nope"))
        val t = Theme.from(JSONObject("""{"radius":12,"material":true,"ring":{"light":"#111111"},"card":"#222222","muted":"blue"}"""))
        assertEquals(12f, t.radius); assertEquals(true, t.material)
        // A one-leg object fills both modes. "blue" does not parse, so muted keeps its default.
        assertEquals(0xFF111111.toInt() to 0xFF111111.toInt(), t.pair("ring"))
        assertEquals(0xFF222222.toInt() to 0xFF222222.toInt(), t.pair("card"))
        assertEquals(plain.pair("muted"), t.pair("muted"))
        // Non-colour keys such as radius give no pair.
        assertNull(t.pair("radius"))
    }
}
