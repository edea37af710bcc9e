/*
 * Watches the sleep coordinator's UI state and asks the controller to reapply media whenever the
 * wake policy sees a relevant change in the sleeping flag. The first emission is compared against
 * a null previous value.
 */
package com.sysalix.app.media.livekit

import com.sysalix.app.media.sleep.SleepModeCoordinator
import com.sysalix.app.media.sleep.SleepWakeMediaPolicy

internal suspend fun LiveKitSessionController.observeSleepMode(coordinator: SleepModeCoordinator) {
    var previousSleeping: Boolean? = null
    coordinator.ui.collect { ui ->
        if (
            SleepWakeMediaPolicy.shouldReapplyLocalMedia(
                previousSleeping = previousSleeping,
                currentSleeping = ui.sleeping,
            )
        ) {
            notifySleepModeChanged()
        }
        previousSleeping = ui.sleeping
    }
}
