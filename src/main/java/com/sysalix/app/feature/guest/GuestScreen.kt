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
import androidx.compose.material3.Button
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
import com.sysalix.app.ui.components.CallDockControl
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

@Composable
fun GuestScreen(
    viewModel: GuestViewModel,
    onBackToEnrolment: () -> Unit = {},
) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // When the policy hides the shell for this phase, nothing is composed at all: no dock, drawer
    // or PIN dialog. Any dialog flags stay remembered only while this composition lives.
    if (!SessionConnectivityPolicy.keepShellVisible(ui.media.phase)) {
        return
    }
    GuestSessionContent(
        ui = ui,
        model = viewModel,
        onBackToEnrolment = onBackToEnrolment,
    )
}

@Composable
private fun GuestSessionContent(
    ui: GuestUiState,
    model: GuestViewModel,
    onBackToEnrolment: () -> Unit,
) {
    val profile = ui.profile
    val context = LocalContext.current
    val kioskPolicy = SysaLixApp.get().kioskPolicy
    val kioskState by kioskPolicy.state.collectAsStateWithLifecycle()
    // "Host" is used in every label when there is no profile or no display name.
    val hostName = profile?.hostDisplayName ?: "Host"
    var showPin by remember { mutableStateOf(false) }
    var showExitKioskPin by remember { mutableStateOf(false) }
    // This single buffer is shared by the unlock dialog and the exit-kiosk dialog.
    var pin by remember { mutableStateOf("") }

    TransientBannerEffect(ui.banner, model::expireTransientBanner)

    // "Off" includes timed states. isAudioOffState considers the remaining seconds as well as the
    // intent.
    val myAudioOff = isAudioOffState(ui.audioIntent, ui.audioRemainingSeconds)
    // The camera counts as off whenever mediaIsOn is false for the intent plus the remaining
    // seconds.
    val myCameraOff = !DockControlLayout.mediaIsOn(ui.cameraIntent, ui.cameraRemainingSeconds)

    // fullBleedOffline uses the raw phase. The compact reconnect chrome uses the debounced
    // displayPhase from rememberReconnectDisplayPhase.
    val offline = SessionConnectivityPolicy.fullBleedOffline(ui.media.phase)
    val displayPhase = rememberReconnectDisplayPhase(ui.media.phase)
    val compactReconnect = SessionConnectivityPolicy.showCompactConnectingChrome(
        displayPhase,
    )
    val guestSurface = GuestScreenPolicy.remoteSurface(
        fullBleedOffline = offline,
        localPaused = ui.paused,
        hostPaused = ui.hostPaused,
        localCameraOff = myCameraOff,
        hostCameraEnabled = ui.hostCameraEnabled,
        hostVideoIncomingEnabled = ui.hostVideoIncomingEnabled,
        emergencyIncomingActive = ui.emergencyIncomingActive,
        hostParticipantPresent = ui.media.hostParticipantPresent,
        hasRemoteVideoTrack = ui.media.hostVideo?.videoTrack != null,
    )
    val showAudioOff = MediaOverlayPolicy.showAudioOffIndicator(
        localPaused = ui.paused,
        myAudioOff = myAudioOff,
        emergencyIncomingActive = ui.emergencyIncomingActive,
        audioRemainingSeconds = ui.audioRemainingSeconds,
    )
    val showCameraOff = MediaOverlayPolicy.showCameraOffIndicator(
        localPaused = ui.paused,
        myCameraOff = myCameraOff,
        cameraRemainingSeconds = ui.cameraRemainingSeconds,
    )
    val showSleepMode = MediaOverlayPolicy.showSleepModeIndicator(ui.sleepModeOn)
    val showEmergencyIncomingBanner =
        MediaOverlayPolicy.showEmergencyIncomingBanner(ui.emergencyIncomingActive)
    val showHostAudioOff = RemoteAudioOffStatusPolicy.showHostAudioOff(
        hostMicrophoneEnabled = ui.hostMicrophoneEnabled,
        fullBleedOffline = offline,
        localPaused = ui.paused,
        hostPaused = ui.hostPaused,
    )
    // The countdown panel is suppressed while either side is paused, even if timed camera or audio
    // seconds remain.
    val showTimedPanel = !ui.paused &&
        guestSurface != GuestSurface.HOST_PAUSE &&
        TimedMediaCountdown.showTimedStatusPanel(ui.cameraRemainingSeconds, ui.audioRemainingSeconds)

    // The status-bar padding applies to every child, including the surface panes and the drawer.
    Box(
        Modifier
            .fillMaxSize()
            .background(HvTokens.canvas)
            .statusBarsPadding(),
    ) {
        // GuestScreenPolicy picks exactly one surface. Only the fallback branch hands the live
        // host track and the health tracker to the pane. WAITING_FOR_HOST and CONNECTING pass a
        // null track and show just a label.
        when (guestSurface) {
            GuestSurface.OFFLINE ->
                SessionOfflinePanel(ui.media.phase, model::retryMedia, Modifier.fillMaxSize())
            GuestSurface.LOCAL_PAUSE -> PauseOverlay(
                pauseRemainingSeconds = ui.pauseRemainingSeconds,
                onAdjustPause = model::adjustPause,
                modifier = Modifier.fillMaxSize(),
            )
            GuestSurface.HOST_PAUSE -> RemotePausedPlaceholder(
                hostDisplayName = hostName,
                modifier = Modifier.fillMaxSize(),
            )
            GuestSurface.HOST_VIDEO_OFF_HERE ->
                CameraOffPlaceholder(
                    cameraOffMessage = "Host video off on this tablet",
                    modifier = Modifier.fillMaxSize(),
                )
            GuestSurface.HOST_CAMERA_OFF -> {
                val guestCameraPublishing = CameraOffCopy.localCameraPublishing(
                    localPaused = ui.paused,
                    localCameraEnabled = ui.cameraEnabled,
                )
                CameraOffPlaceholder(
                    cameraOffMessage = CameraOffCopy.hostCameraOff(hostName),
                    reassuranceMessage = CameraOffCopy.remoteReassurance(
                        hostDisplayName = hostName,
                        localCameraPublishing = guestCameraPublishing,
                    ),
                    modifier = Modifier.fillMaxSize(),
                )
            }
            GuestSurface.WAITING_FOR_HOST -> RemoteVideoPane(
                room = model.room(),
                track = null,
                label = "Waiting for $hostName…",
                modifier = Modifier.fillMaxSize(),
            )
            GuestSurface.CONNECTING -> RemoteVideoPane(
                room = model.room(),
                track = null,
                label = "Connecting video",
                modifier = Modifier.fillMaxSize(),
            )
            else -> RemoteVideoPane(
                room = model.room(),
                track = ui.media.hostVideo?.videoTrack,
                label = "Connecting video",
                modifier = Modifier.fillMaxSize(),
                renderGeneration = ui.media.hostVideoRenderGeneration,
                remoteIdentity = ui.media.hostIdentity ?: "host",
                directVideoHealthTracker = model.guestDirectVideoHealthTracker(),
            )
        }

        if (showEmergencyIncomingBanner) {
            EmergencyIncomingBanner(
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }

        if (showTimedPanel) {
            TimedMediaStatusOverlay(
                cameraRemaining = ui.cameraRemainingSeconds,
                audioRemaining = ui.audioRemainingSeconds,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = MediaOverlayPolicy.timedStatusTopPadding(showEmergencyIncomingBanner)),
            )
        }

        // The 178dp end inset keeps the indicators clear of the 150dp-wide local preview, which
        // sits at the same TopEnd corner. When paused, the preview is not drawn, so the indicators
        // move in to spaceLg.
        LocalStatusIndicators(
            showSleepMode = showSleepMode,
            showAudioOff = showAudioOff,
            showCameraOff = showCameraOff,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(
                    top = if (showEmergencyIncomingBanner) 72.dp else HvTokens.spaceLg,
                    end = if (ui.paused) HvTokens.spaceLg else 178.dp,
                ),
        )

        if (!ui.paused) {
            // The preview is not composed while paused. It is clipped to the panel radius at 150
            // by 100dp.
            LocalPreviewPane(
                room = model.room(),
                track = ui.media.localVideoTrack,
                cameraEnabled = ui.cameraEnabled,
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

        SysaLixMediaControl(
            label = "Menu",
            active = ui.drawerOpen,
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

        // These branches are exclusive, and their order sets priority. The compact reconnect panel
        // wins first. Next comes the offline state. The kiosk status pill shows only when neither
        // applies and no emergency banner is up.
        when {
            // OFFLINE and LOCAL_PAUSE are excluded because those surfaces already fill the screen
            // with their own offline or pause panel.
            compactReconnect && guestSurface != GuestSurface.OFFLINE &&
                guestSurface != GuestSurface.LOCAL_PAUSE -> {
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
            // When offline and not paused, this branch draws nothing. When paused, the pause
            // overlay covers the surface, so a compact offline panel is laid over it instead,
            // using the raw phase rather than displayPhase.
            offline -> {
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
            !showEmergencyIncomingBanner -> {
                KioskStatusUi.visibleBanner(
                    banner = ui.banner,
                    lockTaskActive = kioskState.lockTaskActive,
                    advancedUnlocked = ui.advancedUnlocked,
                    advancedUnlockedLabel = "Advanced settings unlocked",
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

        // This is hidden while paused and during an emergency banner.
        if (ui.hostInPrivateConversation && !showEmergencyIncomingBanner && !ui.paused) {
            SysaLixStatusPill(
                text = "$hostName is in a private conversation",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = if (ui.banner != null) 56.dp else 18.dp),
            )
        }

        // This shows only when the policy reports the host microphone as off and neither side is
        // paused or offline.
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

        // This is the complement of myCameraOff, kept here for the dock and its menus.
        val myCam = DockControlLayout.mediaIsOn(ui.cameraIntent, ui.cameraRemainingSeconds)
        val myAud = DockControlLayout.mediaIsOn(ui.audioIntent, ui.audioRemainingSeconds)
        // Any pending call id marks the call control as busy.
        val callBusy = ui.pendingCallId != null

        SysaLixDock(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = HvTokens.spaceMd),
        ) {
            // The call control is omitted entirely when the host cannot be called. It is not shown
            // disabled.
            if (ui.canCallHost) {
                CallDockControl(
                    hostDisplayName = hostName,
                    callPending = callBusy,
                    onHoldToTalkStart = model::startCallTalking,
                    onHoldToTalkEnd = model::stopCallTalking,
                )
            }

            VolumeControl(
                expanded = ui.volumeExpanded,
                volume = ui.volume,
                maxVolume = ui.maxVolume,
                onToggle = model::toggleVolumePopover,
                onVolumeChange = model::setVolume,
                onDismiss = model::dismissVolumePopover,
            )

            // This control is always drawn as active. Only its label, icon and handler flip with
            // the paused state.
            SysaLixMediaControl(
                label = if (ui.paused) "Unpause" else "Pause",
                active = true,
                onClick = if (ui.paused) model::unpause else model::pause,
                kind = SysaLixControlKind.Pause,
                icon = if (ui.paused) SysaLixDockIcon.Play else SysaLixDockIcon.Pause,
                emphasized = true,
            )

            DockAnchoredBinaryMenu(
                expanded = ui.audioMenuOpen,
                onToggle = model::toggleAudio,
                sections = listOfNotNull(
                    BinaryMenuSection(
                        title = "My Audio",
                        actions = listOf(
                            BinaryMenuAction(
                                label = "On",
                                selected = myAud,
                                onSelect = { model.setAudio(true) },
                            ),
                            BinaryMenuAction(
                                label = "Off",
                                selected = !myAud,
                                onSelect = { model.setAudio(false) },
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
                                    onSelect = { model.setHostAudioIncoming(true) },
                                ),
                                BinaryMenuAction(
                                    label = "Turn off",
                                    selected = !ui.hostAudioIncomingEnabled,
                                    onSelect = { model.setHostAudioIncoming(false) },
                                ),
                            ),
                        )
                    } else {
                        null
                    },
                ),
            ) {
                SysaLixMediaControl(
                    label = "Audio",
                    active = myAud,
                    onClick = model::toggleAudio,
                    kind = SysaLixControlKind.Neutral,
                    icon = SysaLixDockIcon.Microphone,
                )
            }

            DockAnchoredBinaryMenu(
                expanded = ui.cameraMenuOpen,
                onToggle = model::toggleCamera,
                sections = listOfNotNull(
                    BinaryMenuSection(
                        title = "My Camera",
                        actions = listOf(
                            BinaryMenuAction(
                                label = "On",
                                selected = myCam,
                                onSelect = { model.setCamera(true) },
                            ),
                            BinaryMenuAction(
                                label = "Off",
                                selected = !myCam,
                                onSelect = { model.setCamera(false) },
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
                                    onSelect = { model.setHostVideoIncoming(true) },
                                ),
                                BinaryMenuAction(
                                    label = "Turn off",
                                    selected = !ui.hostVideoIncomingEnabled,
                                    onSelect = { model.setHostVideoIncoming(false) },
                                ),
                            ),
                        )
                    } else {
                        null
                    },
                ),
            ) {
                SysaLixMediaControl(
                    label = "Camera",
                    active = myCam,
                    onClick = model::toggleCamera,
                    kind = SysaLixControlKind.Neutral,
                    icon = SysaLixDockIcon.Camera,
                )
            }
        }

        // The call overlay is declared after the dock, so it draws above it in the Box. The drawer
        // comes later still and draws above the overlay.
        ui.incomingCall?.let { call ->
            SysaLixCallOverlay(
                callerName = call.fromName,
                onAccept = model::answerIncoming,
                onReject = model::dismissIncoming,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // The drawer is last in the Box, so it covers every other layer while open.
        if (ui.drawerOpen) {
            SysaLixSettingsDrawer(
                displayName = profile?.network?.name.orEmpty(),
                displayNumber = profile?.network?.publicId.orEmpty(),
                publicId = ui.publicId,
                advancedUnlocked = ui.advancedUnlocked,
                onClose = model::closeDrawer,
                onUnlockSettings = { showPin = true },
                kioskState = kioskState,
                onWifi = { kioskPolicy.openWifiSettings(context) },
                onCellular = { kioskPolicy.openCellularSettings(context) },
                onExitKiosk = { showExitKioskPin = true },
                onEnterKioskMode = {
                    val activity = context.findActivity()
                    if (activity == null) {
                        model.applyKioskTransition(
                            KioskTransitionResult(
                                kind = KioskTransitionResult.Kind.Enter,
                                success = false,
                                lockTaskActive = kioskState.lockTaskActive,
                                maintenanceActive = kioskState.maintenanceActive,
                                status = "Could not change kiosk mode",
                            ),
                        )
                    } else {
                        // With an Activity, whatever enterKiosk returns, success or failure, is
                        // passed to the model unchanged.
                        model.applyKioskTransition(kioskPolicy.enterKiosk(activity))
                    }
                },
                onResetLocal = model::lockAdvancedSettings,
                onDeleteEnrolment = {
                    model.resetEnrolment()
                    onBackToEnrolment()
                },
                onIgnoreBatteryOptimizations = {
                    kioskPolicy.openBatteryOptimizationExemption(context)
                },
                sleepModeOn = ui.sleepModeOn,
                sleepModeHint = ui.sleepModeHint,
                onToggleSleepMode = model::toggleSleepMode,
            )
        }
    }

    // The dialogs are outside the Box, so they are not affected by its status-bar padding or its
    // layering.
    if (showPin) {
        AlertDialog(
            onDismissRequest = { showPin = false },
            confirmButton = {
                Button(onClick = { if (model.checkPin(pin)) {
                    model.unlockAdvancedSettings()
                    showPin = false
                } else pin = "" }) {
                    Text("Unlock")
                }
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

    if (showExitKioskPin) {
        AlertDialog(
            onDismissRequest = { showExitKioskPin = false },
            confirmButton = {
                Button(
                    onClick = {
                        if (model.checkPin(pin)) {
                            // The kiosk exit is attempted only after the PIN check passes.
                            val activity = context.findActivity()
                            if (activity == null) {
                                // This mirrors the enter path: a missing Activity becomes a failed
                                // Exit result rather than a silent no-op.
                                model.applyKioskTransition(
                                    KioskTransitionResult(
                                        kind = KioskTransitionResult.Kind.Exit,
                                        success = false,
                                        lockTaskActive = kioskState.lockTaskActive,
                                        maintenanceActive = kioskState.maintenanceActive,
                                        status = "Could not exit kiosk",
                                    ),
                                )
                            } else {
                                model.applyKioskTransition(kioskPolicy.exitKiosk(activity))
                            }
                            // The dialog closes and the buffer is cleared once the PIN is
                            // accepted, whether or not the exit succeeded.
                            showExitKioskPin = false
                            pin = ""
                        } else {
                            // A wrong PIN only clears the field, and the dialog stays open for
                            // another try.
                            pin = ""
                        }
                    },
                ) {
                    Text("Exit kiosk")
                }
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
