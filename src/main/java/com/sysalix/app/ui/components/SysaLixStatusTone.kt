/*
 * Five tones a status can carry, from neutral through to emergency.
 */
package com.sysalix.app.ui.components

enum class SysaLixStatusTone {
    Neutral,
    Warn,
    Error,
    Ok,
    Emergency,
}
