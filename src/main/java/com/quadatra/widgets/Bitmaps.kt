package com.quadatra.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.LruCache
import java.io.File
import java.security.MessageDigest
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Drawing + image loading for the widget.
 *
 * Network images are **disk-cached** (`cacheDir/img/<hash>`) so they survive
 * process death between widget refreshes.
 */
object Bitmaps {

    /** Decoded, downsampled bitmaps kept across refreshes so an unchanged cached
     *  image is never re-decoded. Keyed by url + target size + file stamp, so it
     *  invalidates the moment the disk cache changes.
     *  Capped at ~12 MB of pixels; LRU evicts the rest. */
    private val decoded = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
        // Entries are sized in bytes, so the cap counts pixel memory, not bitmaps.
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }

    /** Linear gradient baked to a bitmap. */
    fun gradient(colors: IntArray, angleDeg: Double, w: Int = 256, h: Int = 256): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // CSS-style angle: 0° points up, so rotate by -90° before converting to radians.
        val rad = Math.toRadians(angleDeg - 90.0)
        val cx = w / 2f
        val cy = h / 2f
        // Endpoints lie on a circle of half the longer side. For a square at 90° the gradient
        // spans exactly the width.
        val r = max(w, h) / 2f
        val dx = (cos(rad) * r).toFloat()
        val dy = (sin(rad) * r).toFloat()
        val shader = LinearGradient(cx - dx, cy - dy, cx + dx, cy + dy, colors, null, Shader.TileMode.CLAMP)
        Canvas(bmp).drawRect(0f, 0f, w.toFloat(), h.toFloat(), Paint().apply { this.shader = shader })
        return bmp
    }

    /**
     * Chart bitmap of [kind] over [values]: "bar" and "donut" have their own
     * shapes, "area" fills below the line, "sparkline" draws a thin line without
     * an end dot, and anything else draws a plain line. Drawn in [main] or,
     * where it applies, in the colours of [palette].
     */
    fun chart(
        kind: String,
        values: List<Double>,
        w: Int,
        h: Int,
        main: Int,
        palette: IntArray,
        track: Int,
        minV: Double? = null,
        maxV: Double? = null,
        density: Float,
    ): Bitmap {
        val bmp = Bitmap.createBitmap(w.coerceAtLeast(8), h.coerceAtLeast(8), Bitmap.Config.ARGB_8888)
        if (values.isEmpty()) return bmp
        val canvas = Canvas(bmp)
        val pad = 2f * density
        val iw = bmp.width - pad * 2
        val ih = bmp.height - pad * 2
        // Bars are measured from a baseline no higher than zero. Otherwise the smallest value
        // would map to the bottom and draw a bar of no height.
        val lo = minV ?: if (kind == "bar") min(0.0, values.min()) else values.min()
        val hi = maxV ?: values.max()
        // A flat series would divide by zero. With range 1 every point sits on the bottom edge.
        val range = (hi - lo).let { if (it == 0.0) 1.0 else it }
        // Canvas y grows downward, so lo maps to pad + ih and hi maps to pad.
        fun y(v: Double) = pad + ih - ((v - lo) / range * ih).toFloat()

        if (kind == "bar") {
            val n = values.size
            // The gap is a quarter of one slot and never less than the padding. With iw 100 and 4
            // bars it is 6.25, or pad if pad is larger.
            val gap = max(pad, iw / n * 0.25f)
            val bw = (iw - gap * (n - 1)) / n
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // A palette with at least one colour per bar colours the bars
            // individually; otherwise every bar uses `main`.
            for (i in values.indices) {
                val useColor = palette.size > 1 && n <= palette.size
                paint.color = if (useColor) palette[i % palette.size] else main
                val x = pad + i * (bw + gap)
                val v = values[i]
                val top = y(v)
                val bottom = y(lo)
                // Capping the radius at half the bar width keeps narrow bars from getting corners
                // wider than themselves.
                val r = min(bw / 2f, density * 4f)
                canvas.drawRoundRect(RectF(x, top, x + bw, bottom), r, r, paint)
            }
            return bmp
        }

        if (kind == "donut") {
            // Arcs proportional to each value over a full track, starting at
            // 12 o'clock with a small gap between segments. Negative values
            // count as zero.
            val total = values.sumOf { max(it, 0.0) }.takeIf { it > 0 } ?: 1.0
            val stroke = min(iw, ih) * 0.18f
            // Shrinking the diameter by the stroke keeps the centred stroke inside the box. With a
            // 100 px side the stroke is 18 and d is 82.
            val d = min(iw, ih) - stroke
            val left = pad + (iw - d) / 2f
            val top = pad + (ih - d) / 2f
            val rect = RectF(left, top, left + d, top + d)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = stroke
            }
            paint.color = track
            canvas.drawArc(rect, 0f, 360f, false, paint)
            val gapDeg = 1.5f
            var cursor = -90f
            for (i in values.indices) {
                val sweep = (max(values[i], 0.0) / total * 360.0).toFloat()
                paint.color = if (palette.isNotEmpty()) palette[i % palette.size] else main
                // The gap is cut from the drawn arc but the cursor still advances by the full
                // sweep. Zero segments still show a 0.5° tick.
                canvas.drawArc(rect, cursor, max(sweep - gapDeg, 0.5f), false, paint)
                cursor += sweep
            }
            return bmp
        }

        val n = values.size
        // A single value gives step 0, so its point sits at the left padding.
        val stepX = if (n > 1) iw / (n - 1) else 0f
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = pad + stepX * i
            if (i == 0) path.moveTo(x, y(v)) else path.lineTo(x, y(v))
        }
        if (kind == "area") {
            val area = Path(path)
            area.lineTo(pad + stepX * (n - 1), pad + ih)
            area.lineTo(pad, pad + ih)
            area.close()
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f, pad, 0f, pad + ih,
                    withAlpha(main, 0.35f), withAlpha(main, 0.02f),
                    Shader.TileMode.CLAMP,
                )
            }
            canvas.drawPath(area, fill)
        }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = if (kind == "sparkline") 1.5f * density else 2f * density
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = main
        }
        canvas.drawPath(path, stroke)
        if (kind != "sparkline" && n > 0) {
            val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = main }
            canvas.drawCircle(pad + stepX * (n - 1), y(values.last()), 3f * density, dot)
        }
        return bmp
    }

    /** Cache file for [url] (SHA-1-named). */
    private fun cacheFile(ctx: Context, url: String): File {
        val md = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
        val name = md.joinToString("") { "%02x".format(it) }
        val dir = File(ctx.cacheDir, "img").apply { mkdirs() }
        return File(dir, name)
    }

    /**
     * Cached image at ≤ [maxPx], or null when it isn't on disk yet.
     */
    fun cached(ctx: Context, url: String, maxPx: Int = 720): Bitmap? {
        val f = cacheFile(ctx, url)
        if (!f.exists()) return null
        // Cache key embeds the file's size + mtime, so a refreshed download is
        // re-decoded while an unchanged one is served straight from memory.
        val key = "$url|$maxPx|${f.length()}|${f.lastModified()}"
        decoded[key]?.let { return it }
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, opts)
        var sample = 1
        // Sample doubles each pass, so it stays a power of two. A 3000×2000 image with maxPx 720
        // goes 1, 2, 4, 8 and decodes at 375×250.
        while (opts.outWidth / sample > maxPx || opts.outHeight / sample > maxPx) sample = sample shl 1
        val bmp = BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
        // An undecodable file yields null and is not memoised, so the next call tries again.
        if (bmp != null) decoded.put(key, bmp)
        return bmp
    }

    /**
     * Downloads [urls] (absolute https only) that aren't cached yet into the
     * disk cache. A `.tmp` + rename keeps the cache whole if a download dies
     * mid-stream; failures are ignored.
     */
    fun prefetch(ctx: Context, urls: Collection<String>) {
        for (url in urls) {
            if (!url.startsWith("https://")) continue
            val f = cacheFile(ctx, url)
            // A zero-length file counts as missing and is downloaded again.
            if (f.exists() && f.length() > 0) continue
            runCatching {
                val tmp = File(f.path + ".tmp")
                Api.download(ctx, url, tmp)
                tmp.renameTo(f)
            }
        }
    }

    fun withAlpha(color: Int, alpha: Float): Int =
        (color and 0x00FFFFFF) or ((alpha * 255).toInt() shl 24)
}
