/*
 * Defines the app's Material3 text styles, each on the platform sans-serif family with its color
 * built in. Display, headline, medium title and large label styles use the bright hvFoam, while
 * small titles, body text and medium labels use the muted hvMist.
 */
package com.sysalix.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * One family alias is shared by every style, so changing the font here changes all of them.
 */
private val HvSans = FontFamily.SansSerif

/**
 * Styles not set here, such as displaySmall or labelSmall, keep Material3 defaults and carry
 * neither hvFoam nor hvMist. Display sizes use negative letter spacing to tighten large text,
 * while the smaller titles and labels spread their letters out instead.
 */
val sysaLixTypography = Typography(
    displayLarge = TextStyle(
        color = hvFoam, fontSize = 96.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = HvSans, letterSpacing = (-2).sp, lineHeight = 100.sp,
    ),
    displayMedium = TextStyle(
        color = hvFoam, fontSize = 40.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = HvSans, letterSpacing = (-0.6).sp, lineHeight = 44.sp,
    ),
    headlineMedium = TextStyle(
        color = hvFoam, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = HvSans, letterSpacing = 1.4.sp,
    ),
    titleMedium = TextStyle(
        color = hvFoam, fontSize = 16.sp, fontWeight = FontWeight.Medium,
        fontFamily = HvSans, letterSpacing = 0.2.sp,
    ),
    titleSmall = TextStyle(
        color = hvMist, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = HvSans, letterSpacing = 0.8.sp,
    ),
    bodyLarge = TextStyle(color = hvMist, fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = HvSans),
    bodyMedium = TextStyle(color = hvMist, fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = HvSans),
    bodySmall = TextStyle(color = hvMist, fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = HvSans),
    labelLarge = TextStyle(
        color = hvFoam, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = HvSans, letterSpacing = 0.3.sp, lineHeight = 14.sp,
    ),
    labelMedium = TextStyle(
        color = hvMist, fontSize = 11.sp, fontWeight = FontWeight.Medium,
        fontFamily = HvSans, letterSpacing = 0.25.sp, lineHeight = 12.sp,
    ),
)
