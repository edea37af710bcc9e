/*
 * Enumerates dock icons, with on/off pairs such as Camera and CameraOff.
 */
package com.sysalix.app.ui.components

enum class SysaLixDockIcon {
    None,
    Camera,
    CameraOff,
    Audio,
    AudioOff,
    Pause,
    Play,
    Call,
    CallOff,
    Volume,
    Emergency,
    Menu,
}
