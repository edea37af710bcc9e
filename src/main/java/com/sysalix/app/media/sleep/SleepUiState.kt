package com.sysalix.app.media.sleep

/** Effective Sleep Mode as published by [SleepModeCoordinator.ui]; [roleHint] is the role's banner text. */
data class SleepUiState(
    val sleeping: Boolean = false,
    val source: SleepModePolicy.Source = SleepModePolicy.Source.NORMAL,
    val scheduleEnabled: Boolean = false,
    val roleHint: String = "",
)
