/*
 * After the given delay, reapplies guest sleep chrome to the current guest list in the UI state.
 */
package com.sysalix.app.feature.host

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

class HostGuestSleepBoundaryJob(private val delayMs: Long, private val viewModel: HostViewModel) {

    suspend fun run() {
        delay(delayMs)
        viewModel._ui.update { st ->
            st.copy(guests = viewModel.applyGuestSleepChrome(st.guests))
        }
    }
}
