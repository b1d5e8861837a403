/*
 * Robolectric tests of Expr.resolve and Expr.condition against one fixed data object and a state
 * of {"name":"Bo","key":"k2"}, plus one full render through show. Every test shares scope, and the
 * r and c helpers evaluate against it unless given another scope.
 */
package com.quadatra.widgets

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExprTest : Robo() {
    /**
     * The keys cover edge cases: "zero" and "empty" are falsy, "str5" is a string equal to 5,
     * "a.b" is a dotted key next to the nested a.b, "p" holds the key "q.r", and "l" has its own
     * "length".
     */
    private val data = """{"title":"Hello","count":5,"str5":"5","flag":true,"zero":0,"empty":"","s":"a<b",
        "user":{"name":"Ann"},"tasks":[{"t":"x"},{"t":"y"}],"map":{"k2":"via key","k.1":"dotted"},
        "a.b":{"c":1},"a":{"b":2},"p":{"q.r":3},"o":{"x":1,"y":2},"l":{"length":9}}"""
    private val scope = Scope(JSONObject(data), JSONObject("""{"name":"Bo","key":"k2"}"""))
    private fun r(v: Any?, s: Scope = scope) = Expr.resolve(v, s)
    private fun c(v: Any?) = Expr.condition(v, scope)

    @Test
    fun definitionTemplatesDraw() {
        // The list template's if drops index 0 ('x'), leaving "1: y". "small" is hidden because 5
        // < 3 is false, and w and h reach the tree as size.width and size.height.
        val id = show("""{"root":{"type":"column","children":[
            {"type":"text","text":"{{ data.title }}"},{"type":"text","text":"Hi {{ state.name }}, {{ data.user.name }}"},
            {"type":"text","text":"{{ data.nothing || 'none' }}"},{"type":"text","text":"{{ data.map[state.key] }}"},
            {"type":"text","text":"big","if":"{{ data.count > 3 }}"},{"type":"text","text":"small","if":"data.count < 3"},
            {"type":"list","items":"{{ data.tasks }}","template":{"type":"text","text":"{{ index }}: {{ item.t }}","if":"item.t != 'x'"}},
            {"type":"text","text":"{{ size.width }}x{{ size.height }}"}]}}""", "1: y", data, """{"name":"Bo","key":"k2"}""", w = 240, h = 180)
        assertEquals(listOf("Hello", "Hi Bo, Ann", "none", "via key", "big", "1: y", "240x180"), views(id).texts())
    }

    @Test
    fun resolveKeepsTypesAndInterpolatesText() {
        assertEquals(5, r("{{ data.count }}"))
        assertTrue(r("{{data.tasks}}") is JSONArray)
        assertEquals(true, r("{{ data.flag }}"))
        assertEquals("n=5/!", r("n={{ data.count }}/{{ data.missing }}!"))
        assertEquals("{ plain", r("{ plain")); assertEquals(3, r(3))
        // Outside a list, item and index resolve to null.
        assertNull(r("{{ data.user.age }}")); assertNull(r("{{ item.t }}")); assertNull(r("{{ index }}"))
        assertEquals("y", r("{{ item.t }}", scope.withItem(JSONObject("""{"t":"y"}"""), 1)))
        assertEquals(1, r("{{ index }}", scope.withItem(null, 1)))
        // Quotes and literals.
        assertEquals(listOf("a b", "q", 2.5, 7L, true, null), listOf("'a b'", "\"q\"", "2.5", "7", "true", "null").map { r("{{ $it }}") })
        // Fallbacks: the first truthy alternative, else the last; a path with no root reads data.
        assertEquals("Hello", r("{{ data.zero || data.empty || title }}"))
        // Both alternatives are falsy, so the last one, "", is returned and not null.
        assertEquals("", r("{{ data.zero || data.empty }}"))
    }

    @Test
    fun pathsWalkObjectsArraysAndDottedKeys() {
        assertEquals("Ann", r("{{ data.user.name }}"))
        assertEquals("y", r("{{ data.tasks.1.t }}")); assertEquals("y", r("{{ data.tasks[1].t }}"))
        // The result 1 can only come from the dotted key "a.b", because the nested a.b is 2 and
        // has no c.
        assertEquals(1, r("{{ data.a.b.c }}"))
        assertEquals(3, r("{{ data.p.q.r }}"))
        assertEquals("dotted", r("{{ data.map['k.1'] }}"))
        // A missing key inside brackets gives null, not an error.
        assertNull(r("{{ data.map[data.missing] }}"))
        // length: of an array, a string, an object's entries, unless the object has that key.
        assertEquals(listOf(2, 5, 2, 9), listOf("tasks", "title", "o", "l").map { r("{{ data.$it.length }}") })
    }

    @Test
    fun conditionsCompareNegateAndTestTruth() {
        assertTrue(c(true)); assertFalse(c(0)); assertFalse(c("false")); assertFalse(c("data.empty"))
        assertTrue(c("data.count > 3")); assertTrue(c("data.count>=5")); assertFalse(c("data.count != 5"))
        // The string "5" equals the number 5, and 5 <= 5.0 holds across integer and decimal.
        assertTrue(c("{{ data.count == 5 }}")); assertTrue(c("data.str5 == 5")); assertTrue(c("data.count <= 5.0"))
        assertTrue(c("data.title == 'Hello'")); assertTrue(c("state.name != \"Al\"")); assertFalse(c("data.title > 'A'"))
        // The '<' inside the quoted literal does not split the comparison.
        assertTrue(c("data.s == 'a<b'"))
        // "!" negates truthiness, so a missing value and 0 both negate to true.
        assertFalse(c("!data.flag")); assertTrue(c("!data.missing")); assertTrue(c("!{{ data.zero }}"))
        assertTrue(c("data.missing == null"))
    }
}
