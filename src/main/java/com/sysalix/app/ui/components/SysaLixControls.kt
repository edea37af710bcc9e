/*
 * Builds the app's dock controls, call overlays, buttons and status pills as Compose functions
 * that take their sizes, shapes and colours from HvTokens and the hv* theme colours. SysaLixDock
 * lays out the controls it is given over a glass bar. SysaLixMediaControl and
 * SysaLixEmergencyHoldControl draw their icons through DockGlyph, which renders each
 * SysaLixDockIcon on a Canvas from fractions of the canvas size. The overlays, buttons and pills
 * keep no state and pass taps straight to the caller's lambdas. The emergency control turns one
 * pointer gesture into a press followed by either a release or a cancel.
 */
package com.sysalix.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.hvAlert
import com.sysalix.app.ui.theme.hvCallCard
import com.sysalix.app.ui.theme.hvCallCardBorder
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.hvMist
import com.sysalix.app.ui.theme.hvPrimary
import com.sysalix.app.ui.theme.hvVoid
import com.sysalix.app.ui.theme.sysaLixTypography

/**
 * Token-driven Compose controls: media and emergency controls, call overlays,
 * dock chrome, pill buttons and status pills.
 */

@Composable
internal fun SysaLixMediaControl(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: SysaLixControlKind = SysaLixControlKind.Neutral,
    icon: SysaLixDockIcon = SysaLixDockIcon.None,
    paused: Boolean = false,
    subLabel: String? = null,
) {
    // The pill background comes from DockControlStyle for the given kind, while the content colour
    // on the next line is the same for every kind.
    val fill = DockControlStyle.fill(kind)
    val content = hvFoam
    // Paused controls use their own visual width and height tokens; every other control uses the
    // standard control size.
    val width = if (paused) HvTokens.pauseVisualWidth else HvTokens.controlVisualWidth
    val height = if (paused) HvTokens.pauseVisualHeight else HvTokens.controlVisualHeight
    // The touch area and the visible pill differ in width. A non-paused control is at least
    // controlTouchMin wide while its pill stays centred at controlVisualWidth, so taps just beside
    // the pill still register. A paused control's touch width equals its visual width.
    val touchWidth = if (paused) width else HvTokens.controlTouchMin
    // clickable sits on this outer box, not on the pill, so the whole touch-width area responds
    // and the press ripple is bounded by the box rather than clipped to controlShape.
    Box(
        modifier = modifier
            .widthIn(min = touchWidth)
            .height(height)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // This is the visible pill. clip comes before background so the fill follows controlShape,
        // and padding comes last so it insets the content inside the fill.
        Column(
            modifier = Modifier
                .widthIn(min = width)
                .height(height)
                .clip(HvTokens.controlShape)
                .background(fill)
                .padding(horizontal = 5.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // For None the glyph is skipped entirely, leaving only the text lines centred in the
            // pill.
            if (icon != SysaLixDockIcon.None) {
                // Paused controls draw the icon 4dp larger than controlIcon.
                DockGlyph(
                    icon = icon,
                    tint = content,
                    modifier = Modifier.size(if (paused) HvTokens.controlIcon + 4.dp else HvTokens.controlIcon),
                )
            }
            // The label stays on one line with soft wrap off. Because widthIn only sets a minimum,
            // a longer label widens the pill instead of wrapping.
            Text(
                text = label,
                color = content,
                style = sysaLixTypography.labelLarge.copy(lineHeight = 13.sp),
                maxLines = 1,
                softWrap = false,
                textAlign = TextAlign.Center,
            )
            // A null sub-label and a blank one are both skipped, so no empty second line is drawn.
            // A sub-label that is drawn uses 88% of the content colour's opacity.
            if (!subLabel.isNullOrBlank()) {
                Text(
                    text = subLabel,
                    color = content.copy(alpha = 0.88f),
                    style = sysaLixTypography.labelMedium.copy(lineHeight = 12.sp),
                    maxLines = 1,
                    softWrap = false,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Hold control that calls onPress on touch-down, then onRelease when that pointer lifts normally,
 * or onCancel when the gesture ends abnormally. live and starting change only the fill and the
 * headline, not the gesture handling.
 */
@Composable
internal fun SysaLixEmergencyHoldControl(
    live: Boolean,
    onPress: () -> Unit,
    onRelease: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Emergency",
    holdText: String = "Hold to Talk",
    starting: Boolean = false,
) {
    // live takes precedence over starting, and only live selects emergencyLiveFill.
    val background = when {
        live -> HvTokens.emergencyLiveFill
        starting -> HvTokens.emergencyFill
        else -> HvTokens.emergencyFill
    }
    // Capturing onPress directly would freeze the first lambdas for the whole life of the
    // Unit-keyed pointerInput. These State delegates are read at call time instead, so an
    // in-progress hold is not lost to a restart.
    val currentOnPress by rememberUpdatedState(onPress)
    val currentOnRelease by rememberUpdatedState(onRelease)
    val currentOnCancel by rememberUpdatedState(onCancel)
    Column(
        modifier = modifier
            .widthIn(min = HvTokens.controlMinWidth + 16.dp)
            .heightIn(min = HvTokens.controlMinHeight + 12.dp)
            .clip(HvTokens.controlShape)
            .background(background)
            .pointerInput(Unit) {
                // Keyed on Unit, so this gesture loop is not restarted on recomposition; it calls
                // the latest onPress, onRelease and onCancel.
                awaitEachGesture {
                    // requireUnconsumed = false accepts a down even if another handler already
                    // consumed it. Consuming it here marks it for other pointer handlers that
                    // check consumption.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    // cancelled records an abnormal end for the tracked pointer. ended becomes
                    // true only when the loop exits normally, which lets the finally block tell a
                    // finished gesture from a coroutine cancellation.
                    var cancelled = false
                    var ended = false
                    // onPress runs before the try, so if it throws, neither onRelease nor onCancel
                    // follows.
                    currentOnPress()
                    try {
                        while (true) {
                            // This suspends until the next pointer event. If the pointerInput
                            // coroutine is cancelled, control jumps from here to finally with
                            // ended still false.
                            val event = awaitPointerEvent()
                            // If the tracked pointer is missing from the event, the loop exits
                            // with cancelled still false, and the gesture ends in onRelease.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (change.pressed) {
                                // Movement alone does not cancel the hold.
                            } else {
                                // A change that is up now and was already up before counts as a
                                // cancel. A normal lift (previousPressed true, pressed false) just
                                // breaks out. Example trace: down gives onPress, moves stay
                                // pressed, lift breaks, ended is set, and onRelease runs.
                                if (!change.previousPressed) cancelled = true
                                break
                            }
                        }
                        // Reached after any break. From here the finally block chooses onCancel
                        // only if cancelled was set.
                        ended = true
                    } finally {
                        // A hold ended by leaving composition counts as a cancel.
                        if (cancelled || !ended) currentOnCancel() else currentOnRelease()
                    }
                }
            }
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
    ) {
        // The emergency glyph is always drawn. Because padding comes after size, its 2dp bottom
        // padding shrinks the drawing area instead of adding space outside it.
        DockGlyph(
            icon = SysaLixDockIcon.Emergency,
            tint = hvFoam,
            modifier = Modifier
                .size(HvTokens.controlIcon + 4.dp)
                .padding(bottom = 2.dp),
        )
        // The headline is "LIVE" while live, "Starting…" while starting but not live, and
        // otherwise the title parameter.
        Text(
            text = when {
                live -> "LIVE"
                starting -> "Starting…"
                else -> title
            },
            color = hvFoam,
            style = sysaLixTypography.labelLarge,
            maxLines = 1,
            textAlign = TextAlign.Center,
        )
        // holdText is shown in every state, including live, at 80% opacity.
        Text(
            text = holdText,
            color = hvFoam.copy(alpha = 0.8f),
            style = sysaLixTypography.labelMedium,
            maxLines = 1,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Dock chrome: the controls row sits on a bar of at least the dock bar height,
 * and the dock grows upward when the controls are taller than the bar.
 */
@Composable
internal fun SysaLixDock(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Measures the controls first, derives the bar size from them, then measures the glass. This
    // order is needed because the glass's fixed width is only known once the controls' width is.
    SubcomposeLayout(modifier = modifier) { constraints ->
        val sidePaddingPx = HvTokens.dockPaddingH.roundToPx()
        val minBarHeightPx = HvTokens.dockBarHeight.roundToPx()
        val verticalPaddingPx = HvTokens.dockPaddingV.roundToPx()

        // The controls are measured with min width and height dropped to 0, so a parent's minimum
        // cannot stretch them. The incoming maximums still apply.
        val wrappedControls = subcompose("controls") {
            // Bottom alignment lines up controls of different heights along their bottom edges, so
            // a taller control sticks up above the others.
            Row(
                modifier = Modifier.wrapContentWidth(),
                horizontalArrangement = Arrangement.spacedBy(HvTokens.dockGap),
                verticalAlignment = Alignment.Bottom,
            ) {
                content()
            }
        }.first().measure(constraints.copy(minWidth = 0, minHeight = 0))

        // The bar width is the controls' width plus the side padding on both sides. For example,
        // 16px padding with 200px of controls gives 232px.
        val barWidth = sidePaddingPx * 2 + wrappedControls.width
        // Only one vertical padding is added, for the gap below the controls. Example with
        // verticalPaddingPx 12 and minBarHeightPx 80: controls 100px tall give a barHeight of 112,
        // and controls 50px tall give 80.
        val barHeight = maxOf(verticalPaddingPx + wrappedControls.height, minBarHeightPx)
        // The glass is a separate subcomposition slot so it can be measured with a size computed
        // from the controls, and the slot ids "controls" and "bar" must stay distinct. It is
        // measured at barWidth by minBarHeightPx, never at barHeight, so its height stays at the
        // bar token even when the dock grows.
        val glass = subcompose("bar") {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(topStart = HvTokens.radiusSheet, topEnd = HvTokens.radiusSheet))
                    .background(Color(0xC20B0E12))
                    .border(1.dp, HvTokens.dockHairline, RoundedCornerShape(topStart = HvTokens.radiusSheet, topEnd = HvTokens.radiusSheet)),
            )
        }
            .first()
            .measure(Constraints.fixed(barWidth, minBarHeightPx))

        // The layout reports barWidth by barHeight. The glass is placed first so the controls draw
        // over it.
        layout(barWidth, barHeight) {
            // The glass is pinned to the bottom edge. With barHeight 112 and minBarHeightPx 80 it
            // starts at y 32, leaving the top 32px of the taller controls with no glass behind
            // them.
            glass.place(0, barHeight - minBarHeightPx)
            // The controls' bottom sits verticalPaddingPx above the dock's bottom edge. For 100px
            // controls in a 112px dock y is 0; for 50px controls in an 80px dock y is 18, so short
            // controls leave extra space above them inside the glass.
            wrappedControls.place(
                x = sidePaddingPx,
                y = barHeight - verticalPaddingPx - wrappedControls.height,
            )
        }
    }
}

/** Inbound call takeover. */
@Composable
internal fun SysaLixCallOverlay(
    callerName: String,
    onAnswer: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scrim's size comes from the caller's modifier; this box only tints that area and centres
    // the card.
    Box(
        modifier = modifier.background(Color(0x47000000)),
        contentAlignment = Alignment.Center,
    ) {
        // clip comes before background, and the border reuses the same panelShape, so fill and
        // outline share one rounded outline.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .widthIn(max = 352.dp)
                .clip(HvTokens.panelShape)
                .background(hvCallCard)
                .border(1.dp, hvCallCardBorder, HvTokens.panelShape)
                .padding(horizontal = 18.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The caller name is inserted unchanged. With no maxLines limit, a long name wraps
            // over several lines.
            Text(
                text = "$callerName is calling",
                color = hvFoam,
                style = sysaLixTypography.titleMedium,
                textAlign = TextAlign.Center,
            )
            // Answer is the filled primary pill and Dismiss the outlined one. Each tap goes
            // straight to the caller's lambda, and the overlay does not hide itself.
            Row(horizontalArrangement = Arrangement.spacedBy(HvTokens.spaceSm)) {
                SysaLixPillButton(label = "Answer", onClick = onAnswer, primary = true)
                SysaLixPillButton(label = "Dismiss", onClick = onDismiss, primary = false)
            }
        }
    }
}

/**
 * Emergency variant of the call overlay, with a darker scrim, an hvAlert border and fixed text.
 * The second button passes its taps to onSilence.
 */
@Composable
internal fun SysaLixEmergencyCallOverlay(
    onAnswer: () -> Unit,
    onSilence: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.background(Color(0x66000000)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .widthIn(max = 380.dp)
                .clip(HvTokens.panelShape)
                .background(Color(0xEB3A1212))
                .border(1.dp, hvAlert, HvTokens.panelShape)
                .padding(horizontal = 18.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Emergency Call", color = hvFoam, style = sysaLixTypography.titleMedium, textAlign = TextAlign.Center)
            Text("Host needs someone now", color = hvMist, style = sysaLixTypography.bodyMedium, textAlign = TextAlign.Center)
            Row(horizontalArrangement = Arrangement.spacedBy(HvTokens.spaceSm)) {
                // Setting danger together with primary gives this Answer pill an hvAlert fill
                // instead of hvPrimary.
                SysaLixPillButton(label = "Answer", onClick = onAnswer, primary = true, danger = true)
                SysaLixPillButton(label = "Silence on this device", onClick = onSilence, primary = false)
            }
        }
    }
}

/**
 * Rounded button whose look is chosen from primary and danger. Secondary buttons are transparent
 * with an outline, and primary buttons are filled.
 */
@Composable
internal fun SysaLixPillButton(
    label: String,
    onClick: () -> Unit,
    primary: Boolean,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
) {
    val shape = RoundedCornerShape(HvTokens.radiusChip)
    // A non-primary button is always transparent: primary=false with danger=true still gives a
    // transparent fill, so danger only affects primary buttons.
    val bg = when {
        !primary -> Color.Transparent
        danger -> hvAlert
        else -> hvPrimary
    }
    val contentColor = hvFoam
    // Order matters here. clip before background and clickable keeps the fill and press ripple
    // inside the rounded shape, and padding after clickable makes the padded area part of the tap
    // target. heightIn keeps the button at least 48dp tall for any label. Only secondary buttons
    // show a visible border.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(bg)
            .border(1.dp, if (primary) Color.Transparent else Color(0x59FFFFFF), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = contentColor, style = sysaLixTypography.labelLarge)
    }
}

@Composable
internal fun SysaLixStatusPill(
    text: String,
    modifier: Modifier = Modifier,
    tone: SysaLixStatusTone = SysaLixStatusTone.Neutral,
) {
    // Every tone uses hvFoam text and differs only in background. Since the when is an expression
    // with no else, adding a tone will not compile until it gets a branch here.
    val (bg, fg) = when (tone) {
        SysaLixStatusTone.Error -> Color(0xE0781C1C) to hvFoam
        SysaLixStatusTone.Warn -> Color(0xB878641C) to hvFoam
        SysaLixStatusTone.Emergency -> HvTokens.emergencyFill to hvFoam
        SysaLixStatusTone.Ok -> Color(0xB81C4838) to hvFoam
        SysaLixStatusTone.Neutral -> Color(0xB80C1218) to hvFoam
    }
    // The styling is applied as modifiers on the Text itself: clip and background first, then the
    // border on the same shape, then padding so the text sits inside the fill.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(HvTokens.radiusChip))
            .background(bg)
            .border(1.dp, HvTokens.dockHairline, RoundedCornerShape(HvTokens.radiusChip))
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = fg,
        style = sysaLixTypography.labelLarge,
    )
}

/**
 * Fills the area sized by the caller with hvVoid and centres the host name above a fixed notice
 * line.
 */
@Composable
internal fun SysaLixHostVideoOff(hostName: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(hvVoid),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = hostName, color = hvFoam, style = sysaLixTypography.titleMedium)
            Text("Video temporarily off", color = hvMist, style = sysaLixTypography.bodyMedium)
        }
    }
}

/**
 * Draws each icon from strokes and fills scaled to the canvas size, so one glyph works at any
 * size. The caller's modifier must give the canvas a size.
 */
@Composable
internal fun DockGlyph(
    icon: SysaLixDockIcon,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // The stroke width is 9% of the shorter side, so a 24px square canvas gets lines about
        // 2.16px wide. Round caps round the ends of open lines and arcs.
        val stroke = Stroke(
            width = size.minDimension * 0.09f,
            cap = StrokeCap.Round,
        )
        when (icon) {
            // Camera: an outlined body with a lens circle, plus a trapezoid to its right. The body
            // spans x 0.12–0.64 of width and y 0.28–0.72 of height.
            SysaLixDockIcon.Camera -> {
                val camW = size.width * 0.52f
                val camH = size.height * 0.44f
                val x = size.width * 0.12f
                val y = size.height * 0.28f
                drawRoundRect(
                    color = tint,
                    topLeft = androidx.compose.ui.geometry.Offset(x, y),
                    size = androidx.compose.ui.geometry.Size(camW, camH),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(camH * 0.18f, camH * 0.18f),
                    style = stroke,
                )
                drawCircle(tint, radius = camH * 0.18f, center = androidx.compose.ui.geometry.Offset(x + camW * 0.48f, y + camH * 0.5f), style = stroke)
                // On a 100×100 canvas the trapezoid starts 4px right of the body at x 68, where
                // its edge runs from y 37.68 to 62.32. It widens to y 31.52–68.48 at x 92.
                val lensPath = Path().apply {
                    moveTo(x + camW + size.width * 0.04f, y + camH * 0.22f)
                    lineTo(size.width * 0.92f, y + camH * 0.08f)
                    lineTo(size.width * 0.92f, y + camH * 0.92f)
                    lineTo(x + camW + size.width * 0.04f, y + camH * 0.78f)
                    close()
                }
                drawPath(lensPath, tint, style = stroke)
            }
            // Audio: an outlined body from x 0.18 to 0.40 of width, two lines flaring from its
            // right corners to x 0.55, a vertical line joining their ends, and one arc further
            // right.
            SysaLixDockIcon.Audio -> {
                val bodyW = size.width * 0.22f
                val bodyH = size.height * 0.36f
                val x = size.width * 0.18f
                val y = size.height * 0.32f
                drawRoundRect(
                    color = tint,
                    topLeft = androidx.compose.ui.geometry.Offset(x, y),
                    size = androidx.compose.ui.geometry.Size(bodyW, bodyH),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(bodyH * 0.2f, bodyH * 0.2f),
                    style = stroke,
                )
                drawLine(tint, androidx.compose.ui.geometry.Offset(x + bodyW, y), androidx.compose.ui.geometry.Offset(size.width * 0.55f, size.height * 0.18f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(tint, androidx.compose.ui.geometry.Offset(x + bodyW, y + bodyH), androidx.compose.ui.geometry.Offset(size.width * 0.55f, size.height * 0.82f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(tint, androidx.compose.ui.geometry.Offset(size.width * 0.55f, size.height * 0.18f), androidx.compose.ui.geometry.Offset(size.width * 0.55f, size.height * 0.82f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                // Compose measures angles clockwise from 3 o'clock, so −40 to +40 degrees draws
                // the right-hand part of an oval spanning x 0.50–0.82 and y 0.28–0.72.
                drawArc(tint, startAngle = -40f, sweepAngle = 80f, useCenter = false, topLeft = androidx.compose.ui.geometry.Offset(size.width * 0.5f, size.height * 0.28f), size = androidx.compose.ui.geometry.Size(size.width * 0.32f, size.height * 0.44f), style = stroke)
            }
            SysaLixDockIcon.Pause -> {
                // Two filled bars.
                val barW = size.width * 0.16f
                val barH = size.height * 0.56f
                val gap = size.width * 0.14f
                val y = size.height * 0.22f
                val left = size.width * 0.28f
                // No style is passed, so both rectangles are filled. The bars cover x 0.28–0.44
                // and 0.58–0.74 of width, and y 0.22–0.78 of height.
                drawRoundRect(
                    color = tint,
                    topLeft = androidx.compose.ui.geometry.Offset(left, y),
                    size = androidx.compose.ui.geometry.Size(barW, barH),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(barW * 0.35f, barW * 0.35f),
                )
                drawRoundRect(
                    color = tint,
                    topLeft = androidx.compose.ui.geometry.Offset(left + barW + gap, y),
                    size = androidx.compose.ui.geometry.Size(barW, barH),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(barW * 0.35f, barW * 0.35f),
                )
            }
            // Call: one closed outline of straight and cubic segments, stroked and not filled.
            // CallOff repeats this exact path, so any change here must also be made there.
            SysaLixDockIcon.Call -> {
                val p = Path().apply {
                    moveTo(size.width * 0.22f, size.height * 0.38f)
                    cubicTo(size.width * 0.18f, size.height * 0.22f, size.width * 0.32f, size.height * 0.12f, size.width * 0.42f, size.height * 0.22f)
                    lineTo(size.width * 0.52f, size.height * 0.34f)
                    cubicTo(size.width * 0.48f, size.height * 0.42f, size.width * 0.58f, size.height * 0.52f, size.width * 0.66f, size.height * 0.48f)
                    lineTo(size.width * 0.78f, size.height * 0.58f)
                    cubicTo(size.width * 0.88f, size.height * 0.68f, size.width * 0.78f, size.height * 0.82f, size.width * 0.62f, size.height * 0.78f)
                    cubicTo(size.width * 0.38f, size.height * 0.72f, size.width * 0.28f, size.height * 0.58f, size.width * 0.22f, size.height * 0.38f)
                    close()
                }
                drawPath(p, tint, style = stroke)
            }
            // Volume: built like Audio, but the body is shifted left to x 0.14–0.36 and the
            // flaring lines end at x 0.48. Its wider arc sweeps −50 to +50 degrees over an oval
            // spanning x 0.42–0.80 and y 0.22–0.78.
            SysaLixDockIcon.Volume -> {
                val bodyW = size.width * 0.22f
                val bodyH = size.height * 0.32f
                val x = size.width * 0.14f
                val y = size.height * 0.34f
                drawRoundRect(
                    color = tint,
                    topLeft = androidx.compose.ui.geometry.Offset(x, y),
                    size = androidx.compose.ui.geometry.Size(bodyW, bodyH),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(bodyH * 0.2f, bodyH * 0.2f),
                    style = stroke,
                )
                drawLine(tint, androidx.compose.ui.geometry.Offset(x + bodyW, y), androidx.compose.ui.geometry.Offset(size.width * 0.48f, size.height * 0.2f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(tint, androidx.compose.ui.geometry.Offset(x + bodyW, y + bodyH), androidx.compose.ui.geometry.Offset(size.width * 0.48f, size.height * 0.8f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(tint, androidx.compose.ui.geometry.Offset(size.width * 0.48f, size.height * 0.2f), androidx.compose.ui.geometry.Offset(size.width * 0.48f, size.height * 0.8f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawArc(tint, startAngle = -50f, sweepAngle = 100f, useCenter = false, topLeft = androidx.compose.ui.geometry.Offset(size.width * 0.42f, size.height * 0.22f), size = androidx.compose.ui.geometry.Size(size.width * 0.38f, size.height * 0.56f), style = stroke)
            }
            // Emergency: an outlined circle with radius 0.36 of the shorter side, a vertical line
            // from y 0.28 to 0.58 at 1.2× stroke width, and a small filled dot at y 0.7.
            SysaLixDockIcon.Emergency -> {
                drawCircle(tint, radius = size.minDimension * 0.36f, center = androidx.compose.ui.geometry.Offset(size.width * 0.5f, size.height * 0.5f), style = stroke)
                drawLine(tint, androidx.compose.ui.geometry.Offset(size.width * 0.5f, size.height * 0.28f), androidx.compose.ui.geometry.Offset(size.width * 0.5f, size.height * 0.58f), strokeWidth = stroke.width * 1.2f, cap = StrokeCap.Round)
                drawCircle(tint, radius = size.minDimension * 0.05f, center = androidx.compose.ui.geometry.Offset(size.width * 0.5f, size.height * 0.7f))
            }
            // CameraOff: the Camera body and lens circle without the trapezoid, crossed by a
            // diagonal from (0.12, 0.86) to (0.88, 0.14) at 1.35× stroke width.
            SysaLixDockIcon.CameraOff -> {
                val camW = size.width * 0.52f
                val camH = size.height * 0.44f
                val x = size.width * 0.12f
                val y = size.height * 0.28f
                drawRoundRect(
                    color = tint,
                    topLeft = androidx.compose.ui.geometry.Offset(x, y),
                    size = androidx.compose.ui.geometry.Size(camW, camH),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(camH * 0.18f, camH * 0.18f),
                    style = stroke,
                )
                drawCircle(tint, radius = camH * 0.18f, center = androidx.compose.ui.geometry.Offset(x + camW * 0.48f, y + camH * 0.5f), style = stroke)
                drawLine(tint, androidx.compose.ui.geometry.Offset(size.width * 0.12f, size.height * 0.86f), androidx.compose.ui.geometry.Offset(size.width * 0.88f, size.height * 0.14f), strokeWidth = stroke.width * 1.35f, cap = StrokeCap.Round)
            }
            // AudioOff: the Audio body and flaring lines without the arc, plus the same diagonal
            // as CameraOff. The round rect here passes topLeft, size and cornerRadius
            // positionally, in that order.
            SysaLixDockIcon.AudioOff -> {
                val bodyW = size.width * 0.22f
                val bodyH = size.height * 0.36f
                val x = size.width * 0.18f
                val y = size.height * 0.32f
                drawRoundRect(tint, androidx.compose.ui.geometry.Offset(x, y), androidx.compose.ui.geometry.Size(bodyW, bodyH), androidx.compose.ui.geometry.CornerRadius(bodyH * 0.2f, bodyH * 0.2f), style = stroke)
                drawLine(tint, androidx.compose.ui.geometry.Offset(x + bodyW, y), androidx.compose.ui.geometry.Offset(size.width * 0.55f, size.height * 0.18f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(tint, androidx.compose.ui.geometry.Offset(x + bodyW, y + bodyH), androidx.compose.ui.geometry.Offset(size.width * 0.55f, size.height * 0.82f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(tint, androidx.compose.ui.geometry.Offset(size.width * 0.55f, size.height * 0.18f), androidx.compose.ui.geometry.Offset(size.width * 0.55f, size.height * 0.82f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                drawLine(tint, androidx.compose.ui.geometry.Offset(size.width * 0.12f, size.height * 0.86f), androidx.compose.ui.geometry.Offset(size.width * 0.88f, size.height * 0.14f), strokeWidth = stroke.width * 1.35f, cap = StrokeCap.Round)
            }
            // CallOff: the Call path plus a diagonal whose ends, at (0.14, 0.84) and (0.86, 0.16),
            // sit slightly inside those of the other two slashes.
            SysaLixDockIcon.CallOff -> {
                val p = Path().apply {
                    moveTo(size.width * 0.22f, size.height * 0.38f)
                    cubicTo(size.width * 0.18f, size.height * 0.22f, size.width * 0.32f, size.height * 0.12f, size.width * 0.42f, size.height * 0.22f)
                    lineTo(size.width * 0.52f, size.height * 0.34f)
                    cubicTo(size.width * 0.48f, size.height * 0.42f, size.width * 0.58f, size.height * 0.52f, size.width * 0.66f, size.height * 0.48f)
                    lineTo(size.width * 0.78f, size.height * 0.58f)
                    cubicTo(size.width * 0.88f, size.height * 0.68f, size.width * 0.78f, size.height * 0.82f, size.width * 0.62f, size.height * 0.78f)
                    cubicTo(size.width * 0.38f, size.height * 0.72f, size.width * 0.28f, size.height * 0.58f, size.width * 0.22f, size.height * 0.38f)
                    close()
                }
                drawPath(p, tint, style = stroke)
                drawLine(tint, androidx.compose.ui.geometry.Offset(size.width * 0.14f, size.height * 0.84f), androidx.compose.ui.geometry.Offset(size.width * 0.86f, size.height * 0.16f), strokeWidth = stroke.width * 1.35f, cap = StrokeCap.Round)
            }
            SysaLixDockIcon.Play -> {
                // Solid play triangle, vertically centred.
                val caretW = size.width * 0.44f
                val caretH = size.height * 0.56f
                val cx = size.width * 0.34f
                // cy leaves equal space above and below the triangle. With caretH at 0.56 of
                // height, cy is 0.22 of height, and the triangle spans x 0.34–0.78, pointing
                // right.
                val cy = (size.height - caretH) / 2f
                val p = Path().apply {
                    moveTo(cx, cy)
                    lineTo(cx + caretW, cy + caretH / 2f)
                    lineTo(cx, cy + caretH)
                    close()
                }
                // No stroke style is passed, so the triangle is filled.
                drawPath(p, tint)
            }
            // Menu: three horizontal lines at 32%, 50% and 68% of height, each running from 0.22
            // to 0.78 of width.
            SysaLixDockIcon.Menu -> {
                val left = size.width * 0.22f
                val right = size.width * 0.78f
                listOf(0.32f, 0.5f, 0.68f).forEach { y ->
                    drawLine(tint, androidx.compose.ui.geometry.Offset(left, size.height * y), androidx.compose.ui.geometry.Offset(right, size.height * y), strokeWidth = stroke.width, cap = StrokeCap.Round)
                }
            }
            // None draws nothing. SysaLixMediaControl never calls DockGlyph for None, but a direct
            // caller passing it just gets an empty canvas.
            SysaLixDockIcon.None -> Unit
        }
    }
}
