package com.sysalix.app.ui.theme

import androidx.compose.ui.graphics.Color

// App chrome
val hvVoid = Color(0xFF0A1018)
val hvInk = Color(0xFF111822)
val hvPanel = Color(0xFF182230)
val hvStroke = Color(0xFF2A3648)
val hvMist = Color(0xFF9AABBC)            // secondary text
val hvFoam = Color(0xFFEDF2F7)            // primary text

// Brand + semantic
val hvPrimary = Color(0xFF1F5A8A)         // primary blue
val hvPrimaryHover = Color(0xFF184872)
val hvSecondary = Color(0xFF5B8FBC)       // muted blue
val hvSuccess = Color(0xFF2E8A78)
val hvWarning = Color(0xFFC9A227)
val hvAmber = Color(0xFFD4A84B)
val hvAlert = Color(0xFFC23B3B)
val hvOffline = Color(0xFF5C6A78)

// Signal / data readouts
val hvSignal = hvSuccess
/**
 * Darker companion to hvSignal, which aliases hvSuccess.
 */
val hvSignalDim = Color(0xFF246B5C)

// Dock
val hvDockSurface = Color(0xCC0A1018)     // 80% void
/**
 * Alpha 0x66 is 102/255, about 40% opacity.
 */
val hvDockOn = Color(0x663A7CA5)

// Local call card (PiP thumbnail)
val hvCallCard = Color(0xEB1A2838)
/**
 * Same RGB as hvSecondary at alpha 0x40, about 25% opacity.
 */
val hvCallCardBorder = Color(0x405B8FBC)
