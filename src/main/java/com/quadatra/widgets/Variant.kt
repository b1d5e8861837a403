package com.quadatra.widgets

import androidx.glance.text.FontWeight

/** Text style: size, weight, colour and whether it is monospaced. */
internal class Variant(
    val size: Float,
    val weight: FontWeight,
    val color: String,
    val mono: Boolean = false,
)
