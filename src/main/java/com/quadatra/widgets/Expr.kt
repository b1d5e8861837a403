package com.quadatra.widgets

import org.json.JSONArray
import org.json.JSONObject

/*
 * Expression engine for config values.
 *
 * A value may be a plain literal or a string with {{ expr }} interpolations.
 * [..] subscripts resolve dynamically, "a || b" yields the first truthy
 * alternative (the last one as fallback), and dotted keys are matched by the
 * longest join. Missing paths yield null rather than raising; the renderer
 * decides what to hide.
 */
object Expr {

    /** Carries a plain value so that literal "null" stays distinguishable
     *  from a missing path. */
    private class Lit(val value: Any?)

    /** One `{{ expr }}`; group 1 is the expression. Whole-string match keeps the type. */
    private val SINGLE = Regex("""\{\{((?:(?!\}\}).)+)\}\}""")
    /** Left side, operator, right side; the shortest left side wins. */
    private val COMPARE = Regex("""(.+?)\s*(==|!=|>=|<=|>|<)\s*(.+)""")
    private val DYN = '\u0000'.toString()

    /** Resolve a config value to its runtime value. Whole-string
     *  expressions keep their type; interpolated strings become text.
     *  Inputs without any marker skip all parsing. */
    fun resolve(v: Any?, scope: Scope): Any? {
        if (v !is String || !v.contains("{{")) return v
        SINGLE.matchEntire(v)?.let { return eval(it.groupValues[1], scope) }
        return SINGLE.replace(v) { m -> text(eval(m.groupValues[1], scope)) }
    }

    /** Resolve and stringify. Nulls become "". */
    fun string(v: Any?, scope: Scope): String = text(resolve(v, scope))

    // ===== Evaluation =====

    fun eval(expr: String, scope: Scope): Any? {
        val alts = splitTopLevel(expr, "||")
        if (alts.size > 1) {
            for (a in alts) {
                val r = eval(a, scope)
                if (truthy(r)) return r
            }
            return eval(alts.last(), scope)
        }
        val e = expr.trim()
        literal(e)?.let { return it.value }
        if (e.startsWith("!")) return !truthy(eval(e.substring(1), scope))
        return path(e, scope)
    }

    /** Evaluate a condition: a bare value, a negation or a comparison. */
    fun condition(value: Any?, scope: Scope): Boolean {
        if (value is Boolean) return value
        if (value !is String) return truthy(value)
        var s = value.trim()
        SINGLE.matchEntire(s)?.let { s = it.groupValues[1].trim() }
        if (s.startsWith("!") && !s.startsWith("!=")) return !condition(s.substring(1), scope)
        COMPARE.matchEntire(s)?.let { m ->
            // A left side ending in "!" is not compared; fall back to truthiness.
            if (!m.groupValues[1].trim().endsWith("!")) {
                val l = eval(m.groupValues[1], scope)
                val op = m.groupValues[2]
                val r = eval(m.groupValues[3], scope)
                return compare(l, op, r)
            }
        }
        return truthy(eval(s, scope))
    }

    fun truthy(v: Any?): Boolean = when (v) {
        null, JSONObject.NULL -> false
        is Boolean -> v
        is Number -> v.toDouble() != 0.0
        is String -> v.isNotEmpty() && v != "false"
        is JSONArray -> v.length() > 0
        is JSONObject -> v.length() > 0
        else -> true
    }

    fun text(v: Any?): String = when (v) {
        null, JSONObject.NULL -> ""
        is Double -> if (v % 1.0 == 0.0 && kotlin.math.abs(v) < 1e15) v.toLong().toString() else v.toString()
        is Float -> if (v % 1f == 0f) v.toLong().toString() else v.toString()
        else -> v.toString()
    }

    fun number(v: Any?): Double? = when (v) {
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull()
        is Boolean -> if (v) 1.0 else 0.0
        else -> null
    }

    private fun compare(l: Any?, op: String, r: Any?): Boolean {
        val ln = number(l); val rn = number(r)
        if (ln != null && rn != null) return when (op) {
            "==" -> ln == rn; "!=" -> ln != rn
            ">" -> ln > rn; "<" -> ln < rn; ">=" -> ln >= rn
            else -> ln <= rn
        }
        val eq = text(l) == text(r)
        return when (op) { "==" -> eq; "!=" -> !eq; else -> false }
    }

    private fun literal(e: String): Lit? {
        if (e.length >= 2 && ((e.startsWith("'") && e.endsWith("'")) ||
                    (e.startsWith("\"") && e.endsWith("\"")))) {
            return Lit(e.substring(1, e.length - 1))
        }
        return when (e) {
            "true" -> Lit(true)
            "false" -> Lit(false)
            "null" -> Lit(null)
            else -> e.toDoubleOrNull()?.let { n ->
                Lit(if (e.contains('.')) n else n.toLong())
            }
        }
    }

    // ===== Paths =====

    /** Resolve a path. The first segment names a scope root; a path
     *  matching no root falls back to the scope data. Missing ends in null. */
    fun path(e: String, scope: Scope): Any? {
        val parts = segments(e, scope) ?: return null
        if (parts.isEmpty()) return null
        val root = if (parts[0].startsWith(DYN)) null else scope.root(parts[0])
        return if (root != null) lookup(root, parts.drop(1))
        else lookup(scope.data, parts)
    }

    /** Split a path into segments, evaluating [..] subscripts as
     *  expressions (on the original string, so quoted keys survive). */
    private fun segments(e: String, scope: Scope): List<String>? {
        if (!e.contains('[')) return e.split('.').map { it.trim() }.filter { it.isNotEmpty() }
        val out = ArrayList<String>()
        var cur = StringBuilder()
        var i = 0
        while (i < e.length) {
            val c = e[i]
            if (c == '[') {
                var depth = 1
                var j = i + 1
                while (j < e.length && depth > 0) {
                    if (e[j] == '[') depth++ else if (e[j] == ']') depth--
                    j++
                }
                if (depth != 0) return null
                flushSegments(cur, out)
                val v = eval(e.substring(i + 1, j - 1), scope)
                if (v == null || v == JSONObject.NULL) return null
                out.add(DYN + text(v))
                i = j
            } else {
                cur.append(c); i++
            }
        }
        flushSegments(cur, out)
        return out
    }

    private fun flushSegments(sb: StringBuilder, out: ArrayList<String>) {
        out.addAll(sb.toString().split('.').map { it.trim() }.filter { it.isNotEmpty() })
        sb.clear()
    }

    /** Resolve path parts against a node. Keys created from [..]
     *  subscripts are used literally (dotted names allowed); plain
     *  segments allow greedy joins for dotted source keys. */
    fun lookup(obj: Any?, parts: List<String>): Any? {
        if (parts.isEmpty()) return obj
        if (parts[0].startsWith(DYN)) {
            val key = parts[0].substring(DYN.length)
            return when (obj) {
                is JSONObject -> if (obj.has(key)) lookup(obj.opt(key), parts.drop(1)) else null
                is JSONArray -> key.toIntOrNull()?.let { lookup(obj.opt(it), parts.drop(1)) }
                else -> null
            }
        }
        when (obj) {
            is JSONObject -> {
                for (len in parts.size downTo 1) {
                    // A join containing a [..] key must consume the whole
                    // prefix to that key (a truncated string is never a key).
                    if (len > 1 && parts.subList(1, len).any { it.startsWith(DYN) }) continue
                    val key = parts.subList(0, len).joinToString(".")
                    if (obj.has(key)) return lookup(obj.opt(key), parts.drop(len))
                }
                // Without such a key, "length" gives the number of entries.
                if (parts[0] == "length") return obj.length()
                return null
            }
            is JSONArray -> {
                if (parts[0] == "length") return obj.length()
                return parts[0].toIntOrNull()?.let { lookup(obj.opt(it), parts.drop(1)) }
            }
            is String -> {
                if (parts[0] == "length") return obj.length
            }
        }
        return null
    }

    /** Split on a separator only where depth is zero and not in quotes. */
    private fun splitTopLevel(s: String, sep: String): List<String> {
        val out = ArrayList<String>()
        var start = 0
        var depth = 0
        var quote: Char? = null
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (quote != null) {
                if (c == quote) quote = null
            } else if (c == '\'' || c == '"') quote = c
            else if (c == '[') depth++
            else if (c == ']') depth--
            else if (depth == 0 && s.startsWith(sep, i)) {
                out.add(s.substring(start, i))
                start = i + sep.length
                i = start
                continue
            }
            i++
        }
        out.add(s.substring(start))
        return out
    }
}
