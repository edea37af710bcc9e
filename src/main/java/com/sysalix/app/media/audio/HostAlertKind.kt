/*
 * The three alert states, from silent to most urgent.
 */
package com.sysalix.app.media.audio

enum class HostAlertKind { None, Call, Emergency }
