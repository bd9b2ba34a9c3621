package dev.jalrivex.highlandsranch

import androidx.compose.ui.graphics.Color

/** The screen's background; res/values/colors.xml holds the same value for the window. */
internal val background = Color(0xFF121218)

/** A little lighter than background: the search field and unselected chips. */
internal val surface = Color(0xFF262633)

/** Secondary text that still reads on background and surface. */
internal val muted = Color(0xFFA0A0B0)

/** The selected band chip; white text reads on it. */
internal val accent = Color(0xFF2E7D5B)
