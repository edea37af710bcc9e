package com.sysalix.app.ui.components

import androidx.compose.ui.graphics.Color
import com.sysalix.app.ui.theme.HvTokens

/**
 * Fill palette for Call Dock controls. Toggle pairs and Call/Stop Call share one fill per pair.
 */
object DockControlStyle {
    /** Toggle pairs (camera, audio, pause/unpause) share one fill per pair. */
    fun audioOnOffShareFill(): Boolean = true

    fun cameraOnOffShareFill(): Boolean = true

    fun pauseAndUnpauseShareFill(): Boolean = true

    fun callAndStopCallShareFill(): Boolean = true

    /**
     * This when has no else branch, so a new SysaLixControlKind will not compile until it is
     * given a fill here.
     */
    fun fill(kind: SysaLixControlKind): Color = when (kind) {
        SysaLixControlKind.Camera -> HvTokens.dockCameraFill
        SysaLixControlKind.Audio -> HvTokens.dockAudioFill
        SysaLixControlKind.Volume -> HvTokens.dockVolumeFill
        SysaLixControlKind.Neutral -> HvTokens.dockNeutralFill
        // Call and Calling map to one fill, which keeps Call and Stop Call the same colour.
        SysaLixControlKind.Call, SysaLixControlKind.Calling -> HvTokens.dockCallFill
        SysaLixControlKind.Pause -> HvTokens.dockPauseFill
        SysaLixControlKind.Emergency -> HvTokens.emergencyFill
        SysaLixControlKind.EmergencyLive -> HvTokens.emergencyLiveFill
    }
}
