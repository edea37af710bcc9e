package com.sysalix.app.ui.components

/** Call Dock icon-button buckets; [DockControlStyle] owns the fill per kind. */
enum class SysaLixControlKind {
    /**
     * Each kind must have a branch in DockControlStyle.fill.
     */
    Neutral,
    Camera,
    Audio,
    Volume,
    Pause,
    Call,
    /** Shares the Call fill. */
    Calling,
    Emergency,
    EmergencyLive,
}
