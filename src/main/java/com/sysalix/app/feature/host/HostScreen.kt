/*
 * Draws the Host's session screen from one HostUiState collected from HostViewModel. HostScreen
 * returns early when the connectivity policy hides the shell. HostSessionContent layers the main
 * surface, local preview, status indicators, top controls, emergency rows, dock, call overlay and
 * drawer inside a single Box, with the PIN dialogs composed after it. Each user action goes back
 * to the view model, either as a method reference or through small Host* callable classes, and the
 * next state emission redraws the screen. HostGuestGrid lays Guests out with gridSpec, and
 * HostGuestTile picks each tile's surface and labels from the policy objects using the media slot
 * for the Guest's identity.
 */
package com.sysalix.app.feature.host

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysalix.app.SysaLixApp
import com.sysalix.app.domain.model.GuestTile
import com.sysalix.app.domain.model.SessionMode
import com.sysalix.app.feature.common.SessionOfflinePanel
import com.sysalix.app.feature.common.TimedMediaCountdown
import com.sysalix.app.feature.common.rememberReconnectDisplayPhase
import com.sysalix.app.feature.host.HostGuestPresencePolicy.TileSurface
import com.sysalix.app.kiosk.KioskStatusUi
import com.sysalix.app.kiosk.KioskTransitionResult
import com.sysalix.app.kiosk.findActivity
import com.sysalix.app.media.livekit.LocalPreviewPane
import com.sysalix.app.media.livekit.RemoteVideoPane
import com.sysalix.app.media.livekit.SessionConnectivityPolicy
import com.sysalix.app.ui.components.AudioOffIndicator
import com.sysalix.app.ui.components.CameraOffPlaceholder
import com.sysalix.app.ui.components.CameraOffStatePolicy
import com.sysalix.app.ui.components.CameraOffStatePolicy.HostSurface
import com.sysalix.app.ui.components.DockAnchoredPrivacyControl
import com.sysalix.app.ui.components.DockControlLayout
import com.sysalix.app.ui.components.LocalStatusIndicators
import com.sysalix.app.ui.components.PauseOverlay
import com.sysalix.app.ui.components.PrivacyDurationMenuPolicy
import com.sysalix.app.ui.components.RemotePausedPlaceholder
import com.sysalix.app.ui.components.SleepModeIndicator
import com.sysalix.app.ui.components.SysaLixCallOverlay
import com.sysalix.app.ui.components.SysaLixControlKind
import com.sysalix.app.ui.components.SysaLixDock
import com.sysalix.app.ui.components.SysaLixDockIcon
import com.sysalix.app.ui.components.SysaLixEmergencyHoldControl
import com.sysalix.app.ui.components.SysaLixMediaControl
import com.sysalix.app.ui.components.SysaLixPillButton
import com.sysalix.app.ui.components.SysaLixSettingsDrawer
import com.sysalix.app.ui.components.SysaLixStatusPill
import com.sysalix.app.ui.components.SysaLixStatusTone
import com.sysalix.app.ui.components.TimedMediaStatusOverlay
import com.sysalix.app.ui.components.TransientBannerEffect
import com.sysalix.app.ui.components.VolumeControl
import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.hvInk
import com.sysalix.app.ui.theme.hvMist
import com.sysalix.app.ui.theme.hvSignal
import com.sysalix.app.ui.theme.sysaLixTypography

/**
 * When the early return hides HostSessionContent, its remembered dialog flags and PIN buffer are
 * dropped and its DisposableEffect is disposed; they start fresh when the shell shows again.
 */
@Composable
fun HostScreen(
    viewModel: HostViewModel,
    onBackToEnrolment: () -> Unit = {},
) {
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // As on the Guest screen, nothing is composed while the policy hides the shell for this phase.
    if (!SessionConnectivityPolicy.keepShellVisible(ui.media.phase)) {
        return
    }
    HostSessionContent(
        ui = ui,
        model = viewModel,
        onBackToEnrolment = onBackToEnrolment,
    )
}

/**
 * Reads only from ui and the app-wide kiosk state, and sends actions to model. The only local
 * state is the two dialog flags and the shared PIN buffer, which survive recomposition but not
 * leaving composition.
 */
@Composable
private fun HostSessionContent(
    ui: HostUiState,
    model: HostViewModel,
    onBackToEnrolment: () -> Unit,
) {
    val profile = ui.profile
    val context = LocalContext.current
    // Kiosk state comes from the app-wide policy rather than from ui, so a lock-task change
    // updates the banner and the drawer without any view model emission.
    val kioskPolicy = SysaLixApp.get().kioskPolicy
    val kioskState = kioskPolicy.state.collectAsStateWithLifecycle()
    val showPin = remember { mutableStateOf(false) }
    val showExitPin = remember { mutableStateOf(false) }
    // This single buffer is shared by the unlock dialog and the exit-kiosk dialog.
    val pin = remember { mutableStateOf("") }

    // A held Emergency must not outlive the screen: leaving the foreground cancels it, and so does
    // leaving composition (HostScreenDisposer).
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both the owner and the model, so a change to either disposes this effect and
    // registers a fresh observer for the new pair.
    DisposableEffect(lifecycleOwner, model) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) model.cancelEmergency("stop")
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned HostScreenDisposer is this effect's dispose result and receives the same
        // owner, observer and model that were used above.
        HostScreenDisposer(lifecycleOwner, observer, model)
    }

    // Expiry of the banner is reported back through model.expireTransientBanner; the banner text
    // itself stays in ui.
    TransientBannerEffect(ui.banner, model::expireTransientBanner)

    // A medium counts as on from its intent and remaining off-seconds together. myCam and myAud
    // then drive the preview, the status icons, the surface choice and both dock controls.
    val myCam = DockControlLayout.mediaIsOn(ui.cameraIntent, ui.cameraRemainingSeconds)
    val myAud = DockControlLayout.mediaIsOn(ui.audioIntent, ui.audioRemainingSeconds)
    // offline uses the raw phase, while compactReconnect uses the smoothed phase from
    // rememberReconnectDisplayPhase. The compact panel below needs compactReconnect true and
    // offline false.
    val offline = SessionConnectivityPolicy.fullBleedOffline(ui.media.phase)
    val displayPhase = rememberReconnectDisplayPhase(ui.media.phase)
    val compactReconnect = SessionConnectivityPolicy.showCompactConnectingChrome(displayPhase)
    // This is null when no Guest matches focusedMemberId, for example once that Guest leaves the
    // roster, and the FOCUS branch below then falls back to the grid.
    val focusedGuest = ui.guests.find { it.memberId == ui.focusedMemberId }
    val calling = HostCallUiPolicy.isCalling(ui.outboundCall)
    // The gesture loop of the hold control keeps its first lambdas, so the scope is read through
    // an updated state when the press lands.
    val dismissPopovers = remember(model) { HostDockDismissPopovers(model) }
    // FOCUS mode is reduced to a boolean for resolveScope. Because emergencyScope is a delegated
    // State, the hold control's onPress reads the scope current at the moment of the press.
    val emergencyScope by rememberUpdatedState(HostEmergencyPtt.resolveScope(ui.mode == SessionMode.FOCUS))

    Box(
        Modifier
            .fillMaxSize()
            .background(HvTokens.canvas)
            .statusBarsPadding(),
    ) {
        // Only OFFLINE and PAUSE replace the Guest view. The two remaining surfaces both show
        // Guests, either the focused one or the grid.
        when (CameraOffStatePolicy.hostSurface(offline, ui.paused, localCameraOff = !myCam)) {
            HostSurface.OFFLINE ->
                SessionOfflinePanel(ui.media.phase, model::retryMedia, Modifier.fillMaxSize())
            HostSurface.PAUSE -> PauseOverlay(
                remaining = ui.pauseRemainingSeconds,
                onAdjustMinutes = model::adjustPause,
                modifier = Modifier.fillMaxSize(),
            )
            // The local camera being off leaves the inbound Guest video as it is.
            HostSurface.LOCAL_CAMERA_OFF,
            HostSurface.GUEST_VIDEO,
            -> if (ui.mode == SessionMode.FOCUS && focusedGuest != null) {
                // The focused Guest fills the screen without a tap handler, unlike the grid tiles;
                // leaving focus goes through the Grid control instead.
                HostGuestTile(focusedGuest, ui, model, Modifier.fillMaxSize())
            } else {
                HostGuestGrid(ui, model)
            }
        }

        // The preview is left out while paused, and the indicators below switch their end padding
        // to match, from 178 dp, which clears the 150 dp preview, to spaceLg.
        if (!ui.paused) {
            LocalPreviewPane(
                room = model.room(),
                track = ui.media.localVideoTrack,
                enabled = myCam,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = HvTokens.spaceLg, end = HvTokens.spaceLg)
                    .size(width = 150.dp, height = 100.dp)
                    .clip(RoundedCornerShape(HvTokens.radiusPanel)),
            )
        }

        // The audio-off and camera-off icons are suppressed while paused, while the sleep icon
        // depends only on sleepModeOn.
        LocalStatusIndicators(
            sleepMode = ui.sleepModeOn,
            audioOff = !ui.paused && !myAud,
            cameraOff = !ui.paused && !myCam,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = HvTokens.spaceLg, end = if (ui.paused) HvTokens.spaceLg else 178.dp),
        )

        // Hidden while paused; otherwise it shows only when showTimedStatusPanel accepts the
        // remaining seconds, and it sits 132 dp above the bottom edge.
        if (!ui.paused &&
            TimedMediaCountdown.showTimedStatusPanel(ui.cameraRemainingSeconds, ui.audioRemainingSeconds)
        ) {
            TimedMediaStatusOverlay(
                videoHiddenRemainingSeconds = ui.cameraRemainingSeconds,
                audioHiddenRemainingSeconds = ui.audioRemainingSeconds,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 132.dp),
            )
        }

        // Menu is always shown here and toggles the drawer, which is drawn last in the Box.
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = HvTokens.spaceLg, top = HvTokens.spaceLg),
            horizontalArrangement = Arrangement.spacedBy(HvTokens.spaceSm),
        ) {
            SysaLixMediaControl(
                label = "Menu",
                selected = ui.drawerOpen,
                onClick = model::toggleDrawer,
                kind = SysaLixControlKind.Neutral,
                icon = SysaLixDockIcon.Menu,
            )
            // Going back to the grid is offered only in focus with more than one Guest.
            if (ui.mode == SessionMode.FOCUS &&
                TimedMediaCountdown.showFocusGridHint(ui.guests.size > 1)
            ) {
                SysaLixMediaControl(
                    label = "Grid",
                    selected = false,
                    onClick = model::returnToGrid,
                    kind = SysaLixControlKind.Neutral,
                )
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(HvTokens.spaceSm),
        ) {
            // When both offline and paused, the compact panel is shown with the raw phase rather
            // than displayPhase, and without the sdkResuming flag.
            if (compactReconnect && !offline) {
                SessionOfflinePanel(
                    phase = displayPhase,
                    onRetry = model::retryMedia,
                    compact = true,
                    sdkResuming = ui.media.sdkResuming,
                )
            } else if (offline && ui.paused) {
                SessionOfflinePanel(ui.media.phase, model::retryMedia, compact = true)
            }
            // No pill is drawn when visibleBanner returns null for the current banner, lock-task
            // and advanced-unlock state. The pill uses the Emergency tone while a Host emergency
            // is live.
            KioskStatusUi.visibleBanner(
                banner = ui.banner,
                lockTaskActive = kioskState.value.lockTaskActive,
                advancedUnlocked = ui.advancedUnlocked,
            )?.let { msg ->
                SysaLixStatusPill(
                    text = msg,
                    tone = if (ui.emergencyLive) SysaLixStatusTone.Emergency else SysaLixStatusTone.Neutral,
                )
            }
            // One row per Guest emergency; an active one can be acknowledged, any can be resolved.
            ui.emergencies.forEach { emergency ->
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(HvTokens.radiusPanel))
                        .background(HvTokens.emergencyFill)
                        .padding(horizontal = HvTokens.spaceMd, vertical = HvTokens.spaceSm),
                    horizontalArrangement = Arrangement.spacedBy(HvTokens.spaceSm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = EmergencyAlertCopy.alertRow(emergency.memberName, emergency.status),
                        color = hvFoam,
                        style = sysaLixTypography.titleSmall,
                    )
                    if (emergency.isActive) {
                        SysaLixPillButton(
                            label = "Acknowledge",
                            onClick = { model.ackEmergency(emergency.id) },
                            primary = true,
                        )
                    }
                    SysaLixPillButton(
                        label = "Resolve",
                        onClick = { model.resolveEmergency(emergency.id) },
                        primary = false,
                    )
                }
            }
        }

        // The dock runs call, volume, pause, audio and camera, then the emergency hold control
        // after a fixed gap. The call's sub-label prefers the outbound call's target name over the
        // focused Guest's name.
        SysaLixDock(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = HvTokens.spaceMd),
        ) {
            // While calling, the same control stops the call.
            SysaLixMediaControl(
                label = DockControlLayout.callPrimaryLabel(calling),
                selected = calling,
                onClick = if (calling) HostDockStopOutboundCall(model) else HostDockCallFocusedGuest(model),
                kind = if (calling) SysaLixControlKind.Calling else SysaLixControlKind.Call,
                icon = if (calling) SysaLixDockIcon.CallOff else SysaLixDockIcon.Call,
                subLabel = DockControlLayout.callTargetLabel(
                    ui.outboundCall?.targetMemberName ?: focusedGuest?.displayName,
                ),
            )

            // The toggle and set callbacks are remembered per model, so the frequent
            // recompositions during a volume change keep the same instances.
            VolumeControl(
                isExpanded = ui.volumeExpanded,
                volume = ui.volume,
                maxVolumeSteps = ui.maxVolume,
                onToggleExpanded = remember(model) { HostDockToggleVolume(model) },
                onVolumeChanged = remember(model) { HostDockSetVolume(model) },
                onDismiss = dismissPopovers,
            )

            // selected is always true for this control; kind, icon and paused carry the state, and
            // the click target switches between resume and start with ui.paused.
            SysaLixMediaControl(
                label = if (ui.paused) "Unpause" else "Pause",
                selected = true,
                onClick = if (ui.paused) HostDockResumePause(model) else HostDockStartPause(model),
                kind = SysaLixControlKind.Pause,
                icon = if (ui.paused) SysaLixDockIcon.Play else SysaLixDockIcon.Pause,
                paused = ui.paused,
            )

            // The menu's three choices map to setAudio(true), setAudio(false, minutes) and
            // setAudio(false). selectedChoice marks the current choice from the intent, the
            // remaining seconds and the preset minutes.
            DockAnchoredPrivacyControl(
                title = "My Audio",
                visible = ui.audioMenuOpen,
                onDismiss = dismissPopovers,
                onEnable = { model.setAudio(true) },
                onDisableForMinutes = { model.setAudio(false, it) },
                onDisableIndefinitely = { model.setAudio(false) },
                selected = PrivacyDurationMenuPolicy.selectedChoice(
                    ui.audioIntent,
                    ui.audioRemainingSeconds,
                    ui.audioOffPresetMinutes,
                ),
            ) {
                // Built from this pass's myAud and model and invoked at once inside the anchor
                // content.
                HostDockAudioControl(myAud, model)()
            }

            DockAnchoredPrivacyControl(
                title = "My Camera",
                visible = ui.cameraMenuOpen,
                onDismiss = dismissPopovers,
                onEnable = { model.setCamera(true) },
                onDisableForMinutes = { model.setCamera(false, it) },
                onDisableIndefinitely = { model.setCamera(false) },
                selected = PrivacyDurationMenuPolicy.selectedChoice(
                    ui.cameraIntent,
                    ui.cameraRemainingSeconds,
                    ui.cameraOffPresetMinutes,
                ),
            ) {
                // Same pattern as the audio anchor, using myCam.
                HostDockCameraControl(myCam, model)()
            }

            Spacer(Modifier.width(HvTokens.dockEmergencyGap))
            // onPress takes the scope at press time through emergencyScope. onCancel uses the
            // default reason, whereas the ON_STOP observer passes "stop".
            SysaLixEmergencyHoldControl(
                live = ui.emergencyLive,
                onPress = { model.pressHoldEmergency(emergencyScope) },
                onRelease = model::releaseEmergency,
                onCancel = { model.cancelEmergency() },
                holdText = ui.emergencyScopeLabel ?: "Hold to Talk",
                starting = ui.emergencyStarting,
            )
        }

        // A ringing Guest call draws above the dock; the drawer comes later still.
        ui.pendingCalls.firstOrNull()?.let { call ->
            SysaLixCallOverlay(
                callerName = call.memberName,
                onAnswer = { model.answerCall(call.id) },
                onDismiss = { model.dismissCall(call.id) },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Drawn last in the Box, so the drawer covers the call overlay and the dock. Reset calls
        // resetEnrolment before onBackToEnrolment.
        if (ui.drawerOpen) {
            SysaLixSettingsDrawer(
                networkName = profile?.network?.name.orEmpty(),
                networkPublicId = profile?.network?.publicId.orEmpty(),
                publicId = ui.publicId,
                advancedUnlocked = ui.advancedUnlocked,
                onClose = model::closeDrawer,
                onAdvancedSettings = { showPin.value = true },
                kioskState = kioskState.value,
                onOpenWifi = { kioskPolicy.openWifiSettings(context) },
                onOpenCellular = { kioskPolicy.openCellularSettings(context) },
                onExitKiosk = { showExitPin.value = true },
                onEnterKiosk = {
                    val activity = context.findActivity()
                    if (activity == null) {
                        // When the context has no Activity, a failed Enter result is built here
                        // from the current kiosk state, so the view model handles the failure
                        // through the same path as a real transition.
                        model.applyKioskTransition(
                            KioskTransitionResult(
                                kind = KioskTransitionResult.Kind.Enter,
                                success = false,
                                lockTaskActive = kioskState.value.lockTaskActive,
                                maintenanceActive = kioskState.value.maintenanceActive,
                                message = "Could not change kiosk mode",
                            ),
                        )
                    } else {
                        // enterKiosk needs the Activity found above, and its result goes to the
                        // view model unchanged.
                        model.applyKioskTransition(kioskPolicy.enterKiosk(activity))
                    }
                },
                onHideAdvanced = model::lockAdvancedSettings,
                onResetEnrol = {
                    model.resetEnrolment()
                    onBackToEnrolment()
                },
                onBatteryOptimisation = { kioskPolicy.openBatteryOptimizationExemption(context) },
                screenOff = ui.sleepModeOn,
                screenHint = ui.sleepModeHint,
                onToggleScreen = model::toggleSleepMode,
            )
        }
    }

    // Both PINs are checked by the server.
    if (showPin.value) {
        // Unlock sends the PIN, then clears the shared buffer and closes the dialog. Cancel or
        // dismissing closes without clearing, so typed digits remain in the buffer and reappear in
        // either dialog.
        AlertDialog(
            onDismissRequest = { showPin.value = false },
            confirmButton = {
                Button(onClick = {
                    model.unlockAdvancedSettings(pin.value)
                    pin.value = ""
                    showPin.value = false
                }) {
                    Text("Unlock")
                }
            },
            dismissButton = {
                TextButton(onClick = { showPin.value = false }) { Text("Cancel") }
            },
            title = { Text("Dignity PIN") },
            text = { HostPinField(pin.value) { pin.value = it } },
        )
    }

    // The confirm action is delegated to HostScreenExitButton, which receives the PIN buffer and
    // the dialog flag along with the model, the context and the kiosk state.
    if (showExitPin.value) {
        AlertDialog(
            onDismissRequest = { showExitPin.value = false },
            confirmButton = { HostScreenExitButton(model, context, kioskState, pin, showExitPin)() },
            dismissButton = {
                TextButton(onClick = { showExitPin.value = false }) { Text("Cancel") }
            },
            title = { Text("Exit kiosk") },
            text = { HostPinField(pin.value) { pin.value = it } },
        )
    }
}

@Composable
private fun HostPinField(value: String, onValueChange: (String) -> Unit) {
    // Filtering happens before the state update, so pasting "12a34-5678901" stores "12345678".
    OutlinedTextField(
        value = value,
        // Digits only, at most 8
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(8)) },
        label = { Text("Enter PIN") },
        visualTransformation = PasswordVisualTransformation(),
    )
}

/** The Live Grid: rows and columns from [gridSpec]; a tap focuses that Guest. */
@Composable
private fun HostGuestGrid(ui: HostUiState, model: HostViewModel) {
    // When spec is non-null, its capacity limits how many Guests are drawn and its columns set the
    // row width.
    val spec = gridSpec(ui.guests.size)
    if (spec == null) {
        // No grid below two Guests: the only Guest fills the screen, or nobody is there yet.
        val only = ui.guests.singleOrNull()
        if (only != null) {
            HostGuestTile(only, ui, model, Modifier.fillMaxSize())
        } else {
            RemoteVideoPane(
                room = model.room(),
                track = null,
                placeholder = "No Guests online",
                modifier = Modifier.fillMaxSize(),
            )
        }
        return
    }
    // The 96 dp top and 120 dp bottom padding keep the tiles out of the top controls and the dock
    // area.
    Column(
        Modifier
            .fillMaxSize()
            .padding(top = 96.dp, bottom = 120.dp, start = HvTokens.spaceSm, end = HvTokens.spaceSm),
    ) {
        // Guests beyond spec.capacity are not drawn. For example, with capacity 6, 3 columns and 5
        // Guests, the rows hold 3 and 2 tiles, and the second row gets one filler box.
        ui.guests.take(spec.capacity).chunked(spec.columns).forEach { row ->
            Row(Modifier.weight(1f).fillMaxWidth()) {
                row.forEach { guest ->
                    HostGuestTile(
                        guest,
                        ui,
                        model,
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(HvTokens.spaceXs)
                            .clickable { model.focusGuest(guest.memberId) },
                    )
                }
                // Filler boxes keep the tiles in a short last row the same width as the tiles in
                // full rows above.
                repeat(spec.columns - row.size) {
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(HvTokens.spaceXs)
                            .background(HvTokens.emptySlot),
                    )
                }
            }
        }
    }
}

/** One Guest: the surface [HostGuestPresencePolicy] picks, with the name and status line. */
@Composable
private fun HostGuestTile(
    guest: GuestTile,
    ui: HostUiState,
    model: HostViewModel,
    modifier: Modifier,
) {
    // slot is null when the view model has no media participant for this identity.
    // participantPresent and trackAttached feed all three policy calls below.
    val slot = model.videoForGuest(guest.identity)
    val participantPresent = slot != null
    val trackAttached = slot?.videoTrack != null
    // Without a slot, rendererBound is passed as true, so the renderer state does not count
    // against the surface when there is no participant.
    val surface = HostGuestPresencePolicy.tileSurface(
        sleeping = guest.sleeping,
        paused = guest.paused,
        rosterOnline = guest.isOnline,
        cameraEnabled = guest.cameraEnabled,
        participantPresent = participantPresent,
        trackAttached = trackAttached,
        rendererBound = slot?.rendererBound ?: true,
    )
    val speaking = HostGridTileStatus.canShowSpeaking(
        paused = guest.paused,
        microphoneEnabled = guest.microphoneEnabled,
        isOnline = guest.isOnline,
        speaking = guest.identity in ui.media.speakingIdentities,
        sleeping = guest.sleeping,
        participantPresent = participantPresent,
        trackAttached = trackAttached,
    )
    // The speaking border is added through then(), leaving the modifier chain of a silent tile
    // unchanged.
    Box(
        modifier
            .clip(RoundedCornerShape(HvTokens.radiusPanel))
            .background(hvInk)
            .then(
                if (speaking) {
                    Modifier.border(2.dp, hvSignal, RoundedCornerShape(HvTokens.radiusPanel))
                } else {
                    Modifier
                },
            ),
    ) {
        when (surface) {
            TileSurface.SLEEP -> SleepModeIndicator(Modifier.align(Alignment.Center))
            TileSurface.PAUSED -> RemotePausedPlaceholder(host = guest.displayName)
            TileSurface.CAMERA_OFF -> CameraOffPlaceholder(
                modifier = Modifier.fillMaxSize(),
                title = CameraOffStatePolicy.hostGuestTileCopy(guest.displayName),
            )
            TileSurface.OFFLINE -> RemoteVideoPane(
                room = model.room(),
                track = null,
                placeholder = "Offline",
                modifier = Modifier.fillMaxSize(),
            )
            // CONNECTING and LIVE share one pane. A null track shows "Connecting video", and keyId
            // with the pool ties the pane to the view model's renderer pool by Guest identity.
            TileSurface.CONNECTING,
            TileSurface.LIVE,
            -> RemoteVideoPane(
                room = model.room(),
                track = slot?.videoTrack,
                placeholder = "Connecting video",
                modifier = Modifier.fillMaxSize(),
                keyId = guest.identity,
                pool = model.rendererPool(),
            )
        }
        // The name is always shown. The status line below appears only when secondaryLine returns
        // text for the same inputs as the surface.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(HvTokens.spaceSm)
                .background(HvTokens.tileScrim)
                .padding(horizontal = HvTokens.spaceSm, vertical = HvTokens.spaceXs),
        ) {
            Text(guest.displayName, color = hvFoam, style = sysaLixTypography.titleSmall)
            HostGridTileStatus.secondaryLine(
                paused = guest.paused,
                cameraEnabled = guest.cameraEnabled,
                microphoneEnabled = guest.microphoneEnabled,
                isOnline = guest.isOnline,
                sleeping = guest.sleeping,
                participantPresent = participantPresent,
                trackAttached = trackAttached,
            )?.let { Text(it, color = hvMist, style = sysaLixTypography.labelMedium) }
        }
        // The audio-off icon uses the same presence inputs as the speaking check, but without the
        // speaking set.
        if (HostGridTileStatus.showAudioOffIcon(
                paused = guest.paused,
                microphoneEnabled = guest.microphoneEnabled,
                isOnline = guest.isOnline,
                sleeping = guest.sleeping,
                participantPresent = participantPresent,
                trackAttached = trackAttached,
            )
        ) {
            AudioOffIndicator(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(HvTokens.spaceSm),
            )
        }
    }
}
