/*
 * Renders a placeholder for a switched-off camera: a box with a vertical gradient centers a column
 * holding a drawn glyph, a title and an optional subtitle. CameraOffPlaceholder chooses compact
 * spacing and text styles from the glyph size and exposes title and subtitle as one accessibility
 * label on the box. CameraOffGlyph draws the icon on a Canvas with every coordinate scaled from
 * the canvas size, so it follows whatever size modifier it is given.
 */
package com.sysalix.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.sysaLixTypography
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.hvMist
import com.sysalix.app.ui.theme.hvPrimary
import com.sysalix.app.ui.theme.hvSecondary

/**
 * Placeholder shown in place of a camera view that is off, with an optional subtitle.
 * Sizes below 48.dp use a compact layout.
 */
@Composable
fun CameraOffPlaceholder(
    modifier: Modifier = Modifier,
    size: Dp = 64.dp,
    title: String = "Camera Off",
    subtitle: String? = null,
) {
    // The test is strict: a size of exactly 48.dp gets the regular layout, while 47.dp gets the
    // compact one.
    val compact = size < 48.dp
    // The title and subtitle are joined with ". ", so a subtitle of "Reconnecting" gives "Camera
    // Off. Reconnecting". A null or blank subtitle leaves only the title.
    val semanticsLabel = buildString {
        append(title)
        if (!subtitle.isNullOrBlank()) {
            append(". ")
            append(subtitle)
        }
    }
    Box(
        modifier = modifier
            .background(
                Brush.verticalGradient(
                    listOf(
                        HvTokens.cameraOffDeep,
                        HvTokens.cameraOffMid,
                        hvPrimary.copy(alpha = 0.42f),
                    ),
                ),
            )
            .semantics { contentDescription = semanticsLabel },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Here `size` is the parameter and makes the glyph square. Inside the Canvas, `size`
            // instead means the pixel draw area.
            CameraOffGlyph(Modifier.size(size))
            Spacer(modifier = Modifier.height(if (compact) HvTokens.spaceSm else HvTokens.spaceMd))
            Text(
                text = title,
                style = if (compact) sysaLixTypography.bodyMedium else sysaLixTypography.titleMedium,
                color = hvFoam,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = HvTokens.spaceMd),
            )
            // This uses the same blank test as the label, so the shown subtitle and the spoken one
            // always appear or vanish together.
            if (subtitle != null && subtitle.isNotBlank()) {
                Spacer(modifier = Modifier.height(if (compact) 4.dp else HvTokens.spaceSm))
                Text(
                    text = subtitle,
                    style = if (compact) sysaLixTypography.labelLarge else sysaLixTypography.bodySmall,
                    color = hvMist,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = HvTokens.spaceMd),
                )
            }
        }
    }
}

/** Draws a video camera outline crossed out by a diagonal slash. */
@Composable
private fun CameraOffGlyph(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The stroke width scales with the shorter side. For example, a 64-pixel square gives a
        // 4.48 px stroke.
        val stroke = Stroke(width = size.minDimension * 0.07f, cap = StrokeCap.Round)
        // On a 100-pixel square the body is a rectangle from (12, 28), 52 wide and 44 high, with
        // corners of radius 7.92.
        val bodyLeft = size.width * 0.12f
        val bodyTop = size.height * 0.28f
        val bodyW = size.width * 0.52f
        val bodyH = size.height * 0.44f
        val corner = bodyH * 0.18f
        drawRoundRect(
            color = hvSecondary.copy(alpha = 0.95f),
            topLeft = Offset(bodyLeft, bodyTop),
            size = Size(bodyW, bodyH),
            cornerRadius = CornerRadius(corner, corner),
            style = stroke,
        )
        // The lens sits a little left of the body centre, at (36.96, 50) with radius 9.68 on a
        // 100-pixel square.
        val lxCenter = bodyLeft + bodyW * 0.48f
        val lyCenter = bodyTop + bodyH * 0.5f
        val lr = bodyH * 0.22f
        drawCircle(
            color = hvSecondary.copy(alpha = 0.95f),
            radius = lr,
            center = Offset(lxCenter, lyCenter),
            style = stroke,
        )
        // This is a four-sided shape to the right of the body. Its short left edge runs from lr to
        // 78% of body height, starting 4% of the width past the body. Its taller right edge at 92%
        // of the width spans 8% to 92% of body height.
        val tri = Path().apply {
            moveTo(bodyLeft + bodyW + size.width * 0.04f, bodyTop + lr)
            lineTo(size.width * 0.92f, bodyTop + bodyH * 0.08f)
            lineTo(size.width * 0.92f, bodyTop + bodyH * 0.92f)
            lineTo(bodyLeft + bodyW + size.width * 0.04f, bodyTop + bodyH * 0.78f)
            close()
        }
        drawPath(
            path = tri,
            color = hvSecondary.copy(alpha = 0.95f),
            style = stroke,
        )
        // The slash runs from the lower-left to the upper-right at 14%/86% of each side. It is
        // drawn after the camera parts so that it covers them.
        drawLine(
            color = hvFoam,
            start = Offset(size.width * 0.14f, size.height * 0.86f),
            end = Offset(size.width * 0.86f, size.height * 0.14f),
            strokeWidth = size.minDimension * 0.09f,
            cap = StrokeCap.Round,
        )
        // This thinner, translucent line follows the same endpoints and is drawn last, so it shows
        // as a stripe along the middle of the wider slash.
        drawLine(
            color = hvMist.copy(alpha = 0.35f),
            start = Offset(size.width * 0.14f, size.height * 0.86f),
            end = Offset(size.width * 0.86f, size.height * 0.14f),
            strokeWidth = size.minDimension * 0.035f,
            cap = StrokeCap.Round,
        )
    }
}
