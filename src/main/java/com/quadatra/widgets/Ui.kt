/*
 * Builds Android screens in code rather than from layout XML. A colour palette is picked once, at
 * construction, from the night-mode setting. Factory methods then return views styled from that
 * palette, with every size converted from dp. page() gives a scroll container and its inner
 * column, which callers fill through the add extension. Two more helpers launch the speech
 * recogniser and send plain text to another app.
 */
package com.quadatra.widgets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.speech.RecognizerIntent
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Tiny DSL for building screens in code instead of layout XML. */
class Ui(private val activity: Activity) {
    private val ctx: Context = activity
    /**
     * Masks uiMode down to its night bits, so a night mode that is undefined or unset falls back
     * to the light palette; the infix `and` binds tighter than `==`.
     */
    private val night = ctx.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    // Monochrome: white cards on light grey, near-black cards on black. No accent.
    val bg = if (night) 0xFF09090B.toInt() else 0xFFFAFAFA.toInt()
    /**
     * All palette values are fixed when the Ui is created, so a theme change only shows up on a
     * new Ui instance.
     */
    val card = if (night) 0xFF18181B.toInt() else 0xFFFFFFFF.toInt()
    val fg = if (night) 0xFFFAFAFA.toInt() else 0xFF09090B.toInt()
    val muted = if (night) 0xFFA1A1AA.toInt() else 0xFF71717A.toInt()
    val border = if (night) 0xFF27272A.toInt() else 0xFFE4E4E7.toInt()
    // primary = the surface you press; text sits on it in the other colour.
    val primary = if (night) 0xFFFAFAFA.toInt() else 0xFF18181B.toInt()
    val onPrimary = if (night) 0xFF18181B.toInt() else 0xFFFAFAFA.toInt()

    // Status colours: success / danger acknowledgements.
    val success = 0xFF16A34A.toInt()
    val danger = 0xFFDC2626.toInt()

    /**
     * Multiplies by the screen density and truncates toward zero: 14 at density 2.625 gives 36.75,
     * which becomes 36 pixels.
     */
    fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * A null stroke leaves the shape without an outline; any stroke colour is drawn 1dp wide.
     */
    fun rounded(color: Int, radius: Int = 14, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radius).toFloat()
        if (stroke != null) setStroke(dp(1), stroke)
    }

    /**
     * The ScrollView takes the column as its single child, so callers set the ScrollView as
     * content and add views to the column.
     */
    fun page(): Pair<ScrollView, LinearLayout> {
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(40))
        }
        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(bg)
            addView(col)
            fitsSystemWindows = true
        }
        return scroll to col
    }

    fun title(text: String, size: Float = 26f) = TextView(ctx).apply {
        this.text = text; textSize = size; setTextColor(fg)
        typeface = Typeface.DEFAULT_BOLD
    }

    fun text(t: String, size: Float = 15f, color: Int = fg, bold: Boolean = false) = TextView(ctx).apply {
        this.text = t; textSize = size; setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setLineSpacing(0f, 1.15f)
    }

    fun mutedText(t: String, size: Float = 13f) = text(t, size, muted)

    /**
     * Turns the label to upper case and pads it 24dp above and 8dp below, to set it apart from the
     * card before it.
     */
    fun section(label: String) = text(label.uppercase(), 12f, muted, bold = true).apply {
        letterSpacing = 0.06f
        setPadding(0, dp(24), 0, dp(8))
    }

    fun card(vararg views: View): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(card, 16, border)
        setPadding(dp(16), dp(14), dp(16), dp(14))
        views.forEach { addView(it) }
    }

    /**
     * Only "outline" and "ghost" are recognised; any other kind, including the default, gets the
     * filled primary surface with onPrimary text.
     */
    fun button(text: String, kind: String = "default", onClick: () -> Unit) = Button(ctx).apply {
        this.text = text
        isAllCaps = false
        textSize = 15f
        // Removing the animator drops the platform's press elevation, so buttons stay flat.
        stateListAnimator = null
        minHeight = dp(46)
        when (kind) {
            "outline" -> { background = rounded(card, 12, border); setTextColor(fg) }
            "ghost" -> { background = rounded(Color.TRANSPARENT, 12); setTextColor(fg) }
            else -> { background = rounded(primary, 12); setTextColor(onPrimary) }
        }
        setOnClickListener { onClick() }
    }

    /**
     * lines sets only the minimum height; the multi-line flag lets Enter insert newlines, so the
     * field grows with its text.
     */
    fun input(hint: String, lines: Int = 3) = EditText(ctx).apply {
        this.hint = hint
        setHintTextColor(muted)
        setTextColor(fg)
        textSize = 16f
        minLines = lines
        gravity = Gravity.TOP or Gravity.START
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        background = rounded(card, 12, border)
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }

    /**
     * Each child gets width 0 and weight 1, so the children split the row equally. Gaps go only
     * before the second child onward: three views with gap 8 use two 8dp margins.
     */
    fun row(views: Array<View>, gap: Int = 8) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        views.forEachIndexed { i, v ->
            addView(v, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also {
                if (i > 0) it.marginStart = dp(gap)
            })
        }
    }

    /**
     * The 1-pixel width is irrelevant; only the dp height matters as vertical spacing.
     */
    fun space(h: Int = 12) = View(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(1, dp(h))
    }

    /**
     * As a member extension, this works only in code that has this Ui in scope. The child spans
     * the full width, with an optional top margin in dp.
     */
    fun LinearLayout.add(v: View, top: Int = 0) = addView(v, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(top)
    })

    /** Intent that starts the free-form speech recogniser with the given prompt. */
    fun voiceIntent(prompt: String) = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        // The free-form model suits open dictation; the caller must start this intent for a result
        // to read the transcript.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
    }

    /** Send text to the Claude app, or through the share sheet if it isn't installed. */
    fun openInClaude(text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        // A copy of the send intent, restricted to a single package.
        val aimed = Intent(send).setPackage("com.anthropic.claude")
        // A null resolve means no activity in that package accepts the intent, so the unrestricted
        // intent goes to the system chooser instead.
        val target = if (aimed.resolveActivity(ctx.packageManager) != null) aimed
            else Intent.createChooser(send, "Send to")
        // ctx is the Activity itself, so no new-task flag is needed.
        ctx.startActivity(target)
    }
}
