package com.sysalix.app.ui.theme

import androidx.compose.ui.graphics.Color

// App chrome
val HvVoid = Color(0xFF0A1018)
val HvInk = Color(0xFF111822)
val HvPanel = Color(0xFF182230)
val HvStroke = Color(0xFF2A3648)
val HvMist = Color(0xFF9AABBC)            // secondary text
val HvFoam = Color(0xFFEDF2F7)            // primary text

// Brand + semantic
val HvPrimary = Color(0xFF1F5A8A)         // primary blue
val HvPrimaryHover = Color(0xFF184872)
val HvSecondary = Color(0xFF5B8FBC)       // muted blue
val HvSuccess = Color(0xFF2E8A78)
val HvWarning = Color(0xFFC9A227)
val HvAmber = Color(0xFFD4A84B)
val HvAlert = Color(0xFFC23B3B)
val HvOffline = Color(0xFF5C6A78)

// Signal / data readouts
val HvSignal = HvSuccess
/**
 * Darker companion to HvSignal, which aliases HvSuccess.
 */
val HvSignalDim = Color(0xFF246B5C)

// Dock
val HvDockSurface = Color(0xCC0A1018)     // 80% void
/**
 * Alpha 0x66 is 102/255, about 40% opacity.
 */
val HvDockOn = Color(0x663A7CA5)

// Local call card (PiP thumbnail)
val HvCallCard = Color(0xEB1A2838)
/**
 * Same RGB as HvSecondary at alpha 0x40, about 25% opacity.
 */
val HvCallCardBorder = Color(0x405B8FBC)
