package com.sysalix.app.feature.host

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sysalix.app.SysaLixApp
import com.sysalix.app.core.auth.DeviceAccessMonitor
import com.sysalix.app.core.ui.UserFacingErrors
import com.sysalix.app.data.repository.DeviceRepository
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.domain.model.GuestTile
import com.sysalix.app.media.livekit.RemoteVideoRendererPool
import com.sysalix.app.media.livekit.RemoteVideoSlot
import com.sysalix.app.media.sleep.GuestSleepChrome
import com.sysalix.app.ui.components.StatusBannerPolicy
import io.livekit.android.room.Room
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HostViewModel(application: Application) : AndroidViewModel(application) {
    private val app = SysaLixApp.get()
    private val deviceRepository: DeviceRepository = app.deviceRepository
    private val repository = app.repository
    private val liveKit = app.liveKitController
    private val accessMonitor: DeviceAccessMonitor = app.accessMonitor
    private val eventReporter: DeviceEventReporter = app.deviceEventReporter

    private val _ui = MutableStateFlow(HostUiState())
    private var guestSleepBoundaryJob: Job? = null
    /** Serializes guarded host actions so they cannot overlap. */
    private val actionMutex = Mutex()

    fun answerCall(callId: String) = launchCallGuarded("answer", callId) {
        val result = repository.hostAnswerCall(callId)
        Log.i("SysaLixCall", "call=$callId action=answer status=${result.status}")
    }

    fun dismissCall(callId: String) = launchCallGuarded("dismiss", callId) {
        val result = repository.hostDismissCall(callId)
        Log.i("SysaLixCall", "call=$callId action=dismiss status=${result.status}")
    }

    fun ackEmergency(id: String) = launchGuarded { repository.hostAckEmergency(id) }
    fun resolveEmergency(id: String) = launchGuarded { repository.hostResolveEmergency(id) }

    private fun applyGuestSleepChrome(guests: List<GuestTile>): List<GuestTile> {
        val now = System.currentTimeMillis()
        val adjusted = GuestSleepChrome.apply(guests, now)
        armGuestSleepBoundary(adjusted, now)
        return adjusted
    }

    /**
     * Arms a one-shot wake just after the next sleep boundary (capped at 25 hours) that reapplies
     * the sleep chrome, so it changes on schedule without waiting for the next poll.
     */
    private fun armGuestSleepBoundary(adjusted: List<GuestTile>, now: Long) {
        // Only one wake stays pending. Each apply replaces the earlier timer, so a poll that
        // reapplies the chrome also rearms it.
        guestSleepBoundaryJob?.cancel()
        // With no upcoming boundary, the cancelled timer is left unarmed.
        val nextEpochMs = GuestSleepChrome.nextBoundaryEpochMs(adjusted, now) ?: return
        // Waits 50 ms past the boundary so the reapply lands after it, clamped to 0 through 25
        // hours. For example, a boundary 600,000 ms away gives 600,050 ms, and a boundary already
        // passed gives 0.
        val delayMillis = (nextEpochMs - now + 50L).coerceIn(0L, 25L * 60 * 60 * 1000)
        guestSleepBoundaryJob = viewModelScope.launch {
            delay(delayMillis)
            // Going back through applyGuestSleepChrome arms the following boundary, so the wakes
            // keep chaining.
            _ui.value = _ui.value.copy(guests = applyGuestSleepChrome(_ui.value.guests))
        }
    }

    private fun launchGuarded(block: suspend () -> Unit) {
        viewModelScope.launch {
            actionMutex.withLock {
                // Failures are caught inside the lock, so the lock is released and the next queued
                // action still runs.
                runCatching { block() }.onFailure { showError(it) }
            }
        }
    }

    private fun showError(error: Throwable) {
        // When the access monitor takes the failure, no event is reported and no banner is shown.
        if (accessMonitor.recordFailure(error)) return
        eventReporter.report(
            "UI_ACTION_FAILED",
            "Host action failed",
            category = "app",
            level = "WARN",
            context = mapOf("detail" to UserFacingErrors.diagnosticDetail(error)),
        )
        _ui.value = _ui.value.copy(banner = UserFacingErrors.message(error))
    }

    fun expireTransientBanner(message: String) {
        // The banner is cleared only when the policy says it matches this message.
        if (StatusBannerPolicy.shouldExpire(_ui.value.banner, message)) {
            _ui.value = _ui.value.copy(banner = null)
        }
    }

    fun retryMedia() {
        liveKit.retryNow()
        viewModelScope.launch {
            // A failed profile fetch is ignored, and the current kiosk and updater policies stay
            // as they are.
            val profile = runCatching { deviceRepository.fetchProfile() }.getOrNull()
            if (profile != null) {
                // Refresh kiosk and updater policy from the latest profile.
                app.kioskPolicy.applyProfile(profile)
                app.appUpdater.applyOffer(profile.androidUpdate)
            }
        }
    }

    fun room(): Room? = liveKit.roomOrNull()
    fun rendererPool(): RemoteVideoRendererPool = liveKit.rendererPool()
    fun videoForGuest(identity: String): RemoteVideoSlot? =
        _ui.value.media.guestVideos.find { it.identity == identity }

}
