package com.sysalix.app.media.audio

/**
 * Each kind has its own tone type and repeat interval in CallRingtone's exhaustive when branches,
 * so a new kind must be added to both.
 */
enum class CallRingtoneKind {
    /** Regular host-call ring. */
    Call,
    /** Emergency-call ring cadence. */
    EmergencyCall,
}
