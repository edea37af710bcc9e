/*
 * Renders the guest side of a live session from one GuestUiState snapshot collected from
 * GuestViewModel. GuestScreen checks the media phase first and only then composes
 * GuestSessionContent. That function turns the snapshot into flags through the policy objects,
 * then stacks these layers in one Box: the remote surface, status overlays, the dock, the
 * incoming-call overlay and the settings drawer. Taps go back as view-model calls or small action
 * objects, and the state the model emits in return recomposes the screen. Two PIN dialogs sit
 * outside the Box and share one PIN text state.
 */
package com.sysalix.app.feature.guest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysalix.app.SysaLixApp
import com.sysalix.app.feature.common.SessionOfflinePanel
import com.sysalix.app.feature.common.TimedMediaCountdown
import com.sysalix.app.feature.common.rememberReconnectDisplayPhase
import com.sysalix.app.kiosk.KioskStatusUi
import com.sysalix.app.kiosk.KioskTransitionResult
import com.sysalix.app.kiosk.findActivity
import com.sysalix.app.media.livekit.LocalPreviewPane
import com.sysalix.app.media.livekit.RemoteVideoPane
import com.sysalix.app.media.livekit.SessionConnectivityPolicy
import com.sysalix.app.ui.components.BinaryMenuAction
import com.sysalix.app.ui.components.BinaryMenuSection
import com.sysalix.app.ui.components.CameraOffCopy
import com.sysalix.app.ui.components.CameraOffPlaceholder
import com.sysalix.app.ui.components.CameraOffStatePolicy.GuestSurface
import com.sysalix.app.ui.components.DockAnchoredBinaryMenu
import com.sysalix.app.ui.components.DockControlLayout
import com.sysalix.app.ui.components.EmergencyIncomingBanner
import com.sysalix.app.ui.components.SysaLixControlKind
import com.sysalix.app.ui.components.SysaLixCallOverlay
import com.sysalix.app.ui.components.SysaLixDock
import com.sysalix.app.ui.components.SysaLixDockIcon
import com.sysalix.app.ui.components.SysaLixMediaControl
import com.sysalix.app.ui.components.SysaLixSettingsDrawer
import com.sysalix.app.ui.components.SysaLixStatusPill
import com.sysalix.app.ui.components.LocalStatusIndicators
import com.sysalix.app.ui.components.MediaOverlayPolicy
import com.sysalix.app.ui.components.PauseOverlay
import com.sysalix.app.ui.components.RemoteAudioOffStatusPolicy
import com.sysalix.app.ui.components.RemotePausedPlaceholder
import com.sysalix.app.ui.components.TimedMediaStatusOverlay
import com.sysalix.app.ui.components.TransientBannerEffect
import com.sysalix.app.ui.components.VolumeControl
import com.sysalix.app.ui.components.isAudioOffState
import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.sysaLixTypography
import com.sysalix.app.ui.theme.hvAmber

/**
 * Entry composable: it collects the view model's ui flow and composes the session content only
 * when the connectivity policy keeps the shell visible for the current phase.
 */
@Composable
fun GuestScreen(
    viewModel: GuestViewModel,
    onBackToEnrolment: () -> Unit = {},
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new emission recomposes this function.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // When this returns early, GuestSessionContent leaves composition. Every state it remembered
    // is then discarded, including the open-dialog flags and any typed PIN.
    if (!SessionConnectivityPolicy.keepShellVisible(ui.media.phase)) {
        return
    }
    GuestSessionContent(
        ui = ui,
        model = viewModel,
        onBackToEnrolment = onBackToEnrolment,
    )
}

/**
 * Draws the full session. The ui snapshot decides what appears, and model only receives callbacks
 * and supplies the room and the video health tracker.
 */
@Composable
private fun GuestSessionContent(
    ui: GuestUiState,
    model: GuestViewModel,
    onBackToEnrolment: () -> Unit,
) {
    val profile = ui.profile
    val context = LocalContext.current
    // Kiosk state comes from the application's kiosk policy, not from ui. It is collected as its
    // own flow, so a kiosk change recomposes the screen on its own.
    val kioskPolicy = SysaLixApp.get().kioskPolicy
    // The State object is kept, not only delegated, so it can be handed to GuestExitKioskButton.
    // Here it is read through kioskState.
    val kioskStateHolder = kioskPolicy.state.collectAsStateWithLifecycle()
    val kioskState by kioskStateHolder
    // Used in every host-facing label and placeholder. It falls back to "Host" when the profile or
    // its host display name is null.
    val hostName = profile?.hostDisplayName ?: "Host"
    // Each flag keeps both the holder and a delegated var. The holders go to the button
    // composables, and this function reads and writes through the vars. Plain remember keeps them
    // across recomposition, but not across leaving composition.
    val showPinHolder = remember { mutableStateOf(false) }
    var showPin by showPinHolder
    val showExitKioskPinHolder = remember { mutableStateOf(false) }
    var showExitKioskPin by showExitKioskPinHolder
    // One PIN buffer serves both dialogs, so digits typed into one show up in the other unless
    // something clears it.
    val pinHolder = remember { mutableStateOf("") }
    var pin by pinHolder

    // Gets the current banner and the model's expiry callback, so expiring the banner is left to
    // the model.
    TransientBannerEffect(ui.banner, model::expireTransientBanner)

    // Own audio and camera are judged from the chosen intent together with the remaining timed
    // seconds, not from the live track state.
    val myAudioOff = isAudioOffState(ui.audioIntent, ui.audioRemainingSeconds)
    val myCameraOff = !DockControlLayout.mediaIsOn(ui.cameraIntent, ui.cameraRemainingSeconds)

    // The full-bleed offline decision uses the raw phase. The compact reconnect chrome uses the
    // phase from rememberReconnectDisplayPhase, so the two can disagree for a while.
    val offline = SessionConnectivityPolicy.fullBleedOffline(ui.media.phase)
    val displayPhase = rememberReconnectDisplayPhase(ui.media.phase)
    val compactReconnect = SessionConnectivityPolicy.showCompactConnectingChrome(
        displayPhase,
    )
    // A single surface value picks the main layer in the when below. It also hides the timed panel
    // for HOST_PAUSE and the compact reconnect panel for OFFLINE and LOCAL_PAUSE.
    val guestSurface = GuestScreenPolicy.remoteSurface(
        fullBleedOffline = offline,
        localPaused = ui.paused,
        hostPaused = ui.hostPaused,
        localCameraOff = myCameraOff,
        hostCameraEnabled = ui.hostCameraEnabled,
        hostVideoIncomingEnabled = ui.hostVideoIncomingEnabled,
        emergencyIncoming = ui.emergencyIncomingActive,
        hostParticipantPresent = ui.media.hostParticipantPresent,
        hostVideoTrackPresent = ui.media.hostVideo?.videoTrack != null,
    )
    // These flags only feed LocalStatusIndicators. The emergency state affects the audio indicator
    // but not the camera one.
    val showAudioOff = MediaOverlayPolicy.showAudioOffIndicator(
        paused = ui.paused,
        audioOff = myAudioOff,
        emergencyIncoming = ui.emergencyIncomingActive,
        audioRemainingSeconds = ui.audioRemainingSeconds,
    )
    val showCameraOff = MediaOverlayPolicy.showCameraOffIndicator(
        paused = ui.paused,
        cameraOff = myCameraOff,
        cameraRemainingSeconds = ui.cameraRemainingSeconds,
    )
    val showSleepMode = MediaOverlayPolicy.showSleepModeIndicator(ui.sleepModeOn)
    val showEmergencyIncomingBanner =
        MediaOverlayPolicy.showEmergencyIncomingBanner(ui.emergencyIncomingActive)
    // Feeds the amber "Host audio is off" text near the bottom.
    val showHostAudioOff = RemoteAudioOffStatusPolicy.showHostAudioOff(
        hostMicrophoneEnabled = ui.hostMicrophoneEnabled,
        fullBleedOffline = offline,
        localPaused = ui.paused,
        hostPaused = ui.hostPaused,
    )
    // The timed countdown panel needs all three conditions: not paused locally, a surface other
    // than host pause, and a countdown the policy wants shown.
    val showTimedPanel = !ui.paused &&
        guestSurface != GuestSurface.HOST_PAUSE &&
        TimedMediaCountdown.showTimedStatusPanel(ui.cameraRemainingSeconds, ui.audioRemainingSeconds)

    // Box draws its children in order, each on top of the last. The surface is drawn first, then
    // the top overlays and dock, then the call overlay, with the drawer last and topmost.
    Box(
        Modifier
            .fillMaxSize()
            .background(HvTokens.canvas)
            .statusBarsPadding(),
    ) {
        // Only one full-size surface is drawn. The else branch covers any other GuestSurface value
        // and renders the host's track with a render revision, a key that falls back to "host",
        // and the model's video health tracker.
        when (guestSurface) {
            GuestSurface.OFFLINE ->
                SessionOfflinePanel(ui.media.phase, model::retryMedia, Modifier.fillMaxSize())
            GuestSurface.LOCAL_PAUSE -> PauseOverlay(
                remaining = ui.pauseRemainingSeconds,
                onAdjustMinutes = model::adjustPause,
                modifier = Modifier.fillMaxSize(),
            )
            GuestSurface.HOST_PAUSE -> RemotePausedPlaceholder(
                host = hostName,
                modifier = Modifier.fillMaxSize(),
            )
            GuestSurface.HOST_VIDEO_OFF_HERE ->
                CameraOffPlaceholder(
                    title = "Host video off on this tablet",
                    modifier = Modifier.fillMaxSize(),
                )
            GuestSurface.HOST_CAMERA_OFF -> {
                // The reassurance subtitle depends on whether the guest's own camera is
                // publishing, judged from ui.paused and ui.cameraEnabled rather than from
                // myCameraOff.
                val guestCameraPublishing = CameraOffCopy.localCameraPublishing(
                    paused = ui.paused,
                    cameraEffectivelyOn = ui.cameraEnabled,
                )
                CameraOffPlaceholder(
                    title = CameraOffCopy.hostCameraOff(hostName),
                    subtitle = CameraOffCopy.remoteReassurance(
                        remoteDisplayName = hostName,
                        localCameraPublishing = guestCameraPublishing,
                    ),
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Both waiting and connecting pass a null track, so only the placeholder text differs
            // between them.
            GuestSurface.WAITING_FOR_HOST -> RemoteVideoPane(
                room = model.room(),
                track = null,
                placeholder = "Waiting for $hostName…",
                modifier = Modifier.fillMaxSize(),
            )
            GuestSurface.CONNECTING -> RemoteVideoPane(
                room = model.room(),
                track = null,
                placeholder = "Connecting video",
                modifier = Modifier.fillMaxSize(),
            )
            else -> RemoteVideoPane(
                room = model.room(),
                track = ui.media.hostVideo?.videoTrack,
                placeholder = "Connecting video",
                modifier = Modifier.fillMaxSize(),
                revision = ui.media.hostVideoRenderGeneration,
                keyId = ui.media.hostIdentity ?: "host",
                tracker = model.guestDirectVideoHealthTracker(),
            )
        }

        // When the emergency banner shows, the other top elements below use a 72.dp top offset
        // instead of their usual one.
        if (showEmergencyIncomingBanner) {
            EmergencyIncomingBanner(
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }

        if (showTimedPanel) {
            // The top padding comes from the policy, given whether the emergency banner shows, so
            // the panel can clear it.
            TimedMediaStatusOverlay(
                videoHiddenRemainingSeconds = ui.cameraRemainingSeconds,
                audioHiddenRemainingSeconds = ui.audioRemainingSeconds,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = MediaOverlayPolicy.timedStatusTopPadding(showEmergencyIncomingBanner)),
            )
        }

        // The end padding is 178.dp while not paused, which leaves room for the 150.dp-wide local
        // preview drawn at the same corner. When paused there is no preview, so spaceLg is enough.
        LocalStatusIndicators(
            sleepMode = showSleepMode,
            audioOff = showAudioOff,
            cameraOff = showCameraOff,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(
                    top = if (showEmergencyIncomingBanner) 72.dp else HvTokens.spaceLg,
                    end = if (ui.paused) HvTokens.spaceLg else 178.dp,
                ),
        )

        // The local preview exists only while not paused. It is 150 by 100 dp, clipped to the
        // panel radius, and uses the same top offset as the indicators.
        if (!ui.paused) {
            LocalPreviewPane(
                room = model.room(),
                track = ui.media.localVideoTrack,
                enabled = ui.cameraEnabled,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(
                        top = if (showEmergencyIncomingBanner) 72.dp else HvTokens.spaceLg,
                        end = HvTokens.spaceLg,
                    )
                    .size(width = 150.dp, height = 100.dp)
                    .clip(RoundedCornerShape(HvTokens.radiusPanel)),
            )
        }

        // The menu button opens the drawer. Its selected state mirrors ui.drawerOpen, and each tap
        // calls toggleDrawer.
        SysaLixMediaControl(
            label = "Menu",
            selected = ui.drawerOpen,
            onClick = model::toggleDrawer,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(
                    start = HvTokens.spaceLg,
                    top = if (showEmergencyIncomingBanner) 72.dp else HvTokens.spaceLg,
                ),
            kind = SysaLixControlKind.Neutral,
            icon = SysaLixDockIcon.Menu,
        )

        // Only the first matching branch draws, so at most one of these center-top elements
        // appears. When offline and not paused, nothing draws here; the full-size surface is
        // expected to show it.
        when {
            compactReconnect && guestSurface != GuestSurface.OFFLINE &&
                guestSurface != GuestSurface.LOCAL_PAUSE -> {
                // The compact panel uses the display phase, not ui.media.phase, and also passes
                // sdkResuming.
                SessionOfflinePanel(
                    phase = displayPhase,
                    onRetry = model::retryMedia,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = if (showEmergencyIncomingBanner) 72.dp else 18.dp),
                    compact = true,
                    sdkResuming = ui.media.sdkResuming,
                )
            }
            offline -> {
                // Offline while paused keeps the pause overlay as the surface. The raw phase is
                // then shown as a compact panel above it.
                if (ui.paused) {
                    SessionOfflinePanel(
                        ui.media.phase,
                        model::retryMedia,
                        Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = if (showEmergencyIncomingBanner) 72.dp else 18.dp),
                        compact = true,
                    )
                }
            }
            // visibleBanner may return null, and then no pill is drawn. The "unlocked" text is
            // offered for when advanced settings are open.
            !showEmergencyIncomingBanner -> {
                KioskStatusUi.visibleBanner(
                    banner = ui.banner,
                    lockTaskActive = kioskState.lockTaskActive,
                    advancedUnlocked = ui.advancedUnlocked,
                    unlockedBanner = "Advanced settings unlocked",
                )?.let { msg ->
                    SysaLixStatusPill(
                        msg,
                        Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 18.dp),
                    )
                }
            }
        }

        // The private-conversation pill moves to 56.dp whenever ui.banner is non-null, so it sits
        // below a banner pill at 18.dp. The check is on the banner value, not on whether that pill
        // was actually drawn.
        if (ui.hostInPrivateConversation && !showEmergencyIncomingBanner && !ui.paused) {
            SysaLixStatusPill(
                text = "$hostName is in a private conversation",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = if (ui.banner != null) 56.dp else 18.dp),
            )
        }

        // Sits bottom-left, 108.dp above the navigation bar inset, so it stays clear of the dock.
        if (showHostAudioOff) {
            Text(
                text = "Host audio is off",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .navigationBarsPadding()
                    .padding(start = HvTokens.spaceLg, bottom = 108.dp),
                color = hvAmber,
                style = sysaLixTypography.bodyMedium,
            )
        }

        // These are the positive forms of the media flags, used for the On/Off menu selections.
        // callBusy is true while a call id is pending.
        val myCam = DockControlLayout.mediaIsOn(ui.cameraIntent, ui.cameraRemainingSeconds)
        val myAud = DockControlLayout.mediaIsOn(ui.audioIntent, ui.audioRemainingSeconds)
        val callBusy = ui.pendingCallId != null

        // Dock order is call (only when the host may be called), then volume, pause, audio menu
        // and camera menu.
        SysaLixDock(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = HvTokens.spaceMd),
        ) {
            // While a call is pending, the same slot becomes a stop control with the Calling style
            // and the CallOff icon.
            if (ui.canCallHost) {
                SysaLixMediaControl(
                    label = DockControlLayout.callPrimaryLabel(callBusy),
                    selected = callBusy,
                    onClick = if (callBusy) StopCallAction(model) else CallHostAction(model),
                    kind = if (callBusy) SysaLixControlKind.Calling else SysaLixControlKind.Call,
                    icon = if (callBusy) SysaLixDockIcon.CallOff else SysaLixDockIcon.Call,
                    subLabel = DockControlLayout.callTargetLabel(hostName),
                )
            }

            // remember(model) keeps the same action objects across recompositions while the model
            // stays the same. The volume control and both menus share the one dismiss action.
            val dismissPopovers = remember(model) { DismissDockPopoversAction(model) }
            VolumeControl(
                isExpanded = ui.volumeExpanded,
                volume = ui.volume,
                maxVolumeSteps = ui.maxVolume,
                onToggleExpanded = remember(model) { ToggleVolumeAction(model) },
                onVolumeChanged = remember(model) { SetVolumeAction(model) },
                onDismiss = dismissPopovers,
            )

            // Always marked selected and paused. Only the label, icon and action change with
            // ui.paused: Pause with StartPauseAction, or Unpause with ResumePauseAction.
            SysaLixMediaControl(
                label = if (ui.paused) "Unpause" else "Pause",
                selected = true,
                onClick = if (ui.paused) ResumePauseAction(model) else StartPauseAction(model),
                kind = SysaLixControlKind.Pause,
                icon = if (ui.paused) SysaLixDockIcon.Play else SysaLixDockIcon.Pause,
                paused = true,
            )

            // listOfNotNull drops the host section when hostReceivePrefsAvailable is false. For
            // example, with that flag false the menu lists only "My Audio" with On and Off.
            DockAnchoredBinaryMenu(
                expanded = ui.audioMenuOpen,
                onDismiss = dismissPopovers,
                sections = listOfNotNull(
                    BinaryMenuSection(
                        title = "My Audio",
                        actions = listOf(
                            BinaryMenuAction(
                                label = "On",
                                selected = myAud,
                                onClick = { model.setAudio(true) },
                            ),
                            BinaryMenuAction(
                                label = "Off",
                                selected = !myAud,
                                onClick = { model.setAudio(false) },
                            ),
                        ),
                    ),
                    if (ui.hostReceivePrefsAvailable) {
                        BinaryMenuSection(
                            title = "$hostName Audio",
                            actions = listOf(
                                BinaryMenuAction(
                                    label = "Turn on",
                                    selected = ui.hostAudioIncomingEnabled,
                                    onClick = { model.setHostAudioIncoming(true) },
                                ),
                                BinaryMenuAction(
                                    label = "Turn off",
                                    selected = !ui.hostAudioIncomingEnabled,
                                    onClick = { model.setHostAudioIncoming(false) },
                                ),
                            ),
                        )
                    } else {
                        // This null is removed by listOfNotNull above.
                        null
                    },
                ),
            ) {
                // The control this menu anchors to, shown with the guest's current audio state.
                GuestAudioMediaControl(myAud, model)
            }

            // Mirrors the audio menu for cameras. The host section writes the same
            // hostVideoIncomingEnabled flag that guestSurface reads, so turning it off can change
            // the main surface.
            DockAnchoredBinaryMenu(
                expanded = ui.cameraMenuOpen,
                onDismiss = dismissPopovers,
                sections = listOfNotNull(
                    BinaryMenuSection(
                        title = "My Camera",
                        actions = listOf(
                            BinaryMenuAction(
                                label = "On",
                                selected = myCam,
                                onClick = { model.setCamera(true) },
                            ),
                            BinaryMenuAction(
                                label = "Off",
                                selected = !myCam,
                                onClick = { model.setCamera(false) },
                            ),
                        ),
                    ),
                    if (ui.hostReceivePrefsAvailable) {
                        BinaryMenuSection(
                            title = "$hostName Camera",
                            actions = listOf(
                                BinaryMenuAction(
                                    label = "Turn on",
                                    selected = ui.hostVideoIncomingEnabled,
                                    onClick = { model.setHostVideoIncoming(true) },
                                ),
                                BinaryMenuAction(
                                    label = "Turn off",
                                    selected = !ui.hostVideoIncomingEnabled,
                                    onClick = { model.setHostVideoIncoming(false) },
                                ),
                            ),
                        )
                    } else {
                        null
                    },
                ),
            ) {
                GuestCameraMediaControl(myCam, model)
            }
        }

        // Shown only while an incoming call exists. It is drawn after the dock, so it covers the
        // dock, but the drawer is drawn later and sits above it.
        ui.incomingCall?.let { call ->
            SysaLixCallOverlay(
                callerName = call.fromName,
                onAnswer = model::answerIncoming,
                onDismiss = model::dismissIncoming,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Drawer callbacks go to the model, to the kiosk policy with the current context, or to
        // the local dialog flags. Reset enrolment calls the model first and then the navigation
        // callback.
        if (ui.drawerOpen) {
            SysaLixSettingsDrawer(
                networkName = profile?.network?.name.orEmpty(),
                networkPublicId = profile?.network?.publicId.orEmpty(),
                publicId = ui.publicId,
                advancedUnlocked = ui.advancedUnlocked,
                onClose = model::closeDrawer,
                onAdvancedSettings = { showPin = true },
                kioskState = kioskState,
                onOpenWifi = { kioskPolicy.openWifiSettings(context) },
                onOpenCellular = { kioskPolicy.openCellularSettings(context) },
                onExitKiosk = { showExitKioskPin = true },
                onEnterKiosk = {
                    val activity = context.findActivity()
                    if (activity == null) {
                        // With no Activity behind the context, a failed Enter result is built from
                        // the current kiosk flags. The model then handles it through the same path
                        // as a real transition.
                        model.applyKioskTransition(
                            KioskTransitionResult(
                                kind = KioskTransitionResult.Kind.Enter,
                                success = false,
                                lockTaskActive = kioskState.lockTaskActive,
                                maintenanceActive = kioskState.maintenanceActive,
                                message = "Could not change kiosk mode",
                            ),
                        )
                    } else {
                        // The kiosk policy performs the transition, and its result goes to the
                        // model unchanged.
                        model.applyKioskTransition(kioskPolicy.enterKiosk(activity))
                    }
                },
                onHideAdvanced = model::lockAdvancedSettings,
                onResetEnrol = {
                    model.resetEnrolment()
                    onBackToEnrolment()
                },
                onBatteryOptimisation = {
                    kioskPolicy.openBatteryOptimizationExemption(context)
                },
                screenOff = ui.sleepModeOn,
                screenHint = ui.sleepModeHint,
                onToggleScreen = model::toggleSleepMode,
            )
        }
    }

    // The dialogs sit outside the Box. Dismissing one only clears its flag and leaves the PIN text
    // in place.
    if (showPin) {
        AlertDialog(
            onDismissRequest = { showPin = false },
            confirmButton = {
                GuestAdvancedUnlockButton(model, pinHolder, showPinHolder)
            },
            dismissButton = {
                TextButton(onClick = { showPin = false }) { Text("Cancel") }
            },
            title = { Text("Dignity PIN") },
            text = {
                OutlinedTextField(
                    value = pin,
                    // Digits only, at most 8
                    onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                    label = { Text("Enter PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                )
            },
        )
    }

    // This dialog applies the same digit filter as the unlock dialog. For example, typing "12a34"
    // keeps "1234", and pasting ten digits keeps the first eight. The confirm button also gets the
    // kiosk state holder.
    if (showExitKioskPin) {
        AlertDialog(
            onDismissRequest = { showExitKioskPin = false },
            confirmButton = {
                GuestExitKioskButton(model, context, kioskStateHolder, pinHolder, showExitKioskPinHolder)
            },
            dismissButton = {
                TextButton(onClick = { showExitKioskPin = false }) { Text("Cancel") }
            },
            title = { Text("Exit kiosk") },
            text = {
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                    label = { Text("Enter PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                )
            },
        )
    }
}
