package com.sysalix.app.feature.host

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sysalix.app.core.ui.UserFacingErrors
import com.sysalix.app.data.api.ApiException
import com.sysalix.app.domain.model.EmergencyItem
import com.sysalix.app.domain.model.GuestTile
import com.sysalix.app.domain.model.OutboundHostCall
import com.sysalix.app.domain.model.PendingCall
import com.sysalix.app.media.audio.CallActionStatus
import com.sysalix.app.media.audio.CallRingPolicy
import com.sysalix.app.media.audio.HostAlertPlayer
import com.sysalix.app.media.audio.HostAlertPolicy
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HostViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = this.app.repository
    private val _ui = MutableStateFlow(HostUiState())
    private val alerts = HostAlertPlayer()
    private var singleGuestFocusRequested: String? = null
    private val actionMutex = Mutex()

    private fun ensureSingleGuestFocused(guest: GuestTile?) {
        if (guest == null) {
            singleGuestFocusRequested = null
            return
        }
        // Focus is requested once per member; repeated calls for the same guest send nothing.
        if (singleGuestFocusRequested == guest.memberId) return
        singleGuestFocusRequested = guest.memberId
        viewModelScope.launch {
            try {
                repository.hostFocus(guest.memberId)
            } catch (error: Throwable) {
                // Clearing the marker lets the next call for this guest retry the focus request.
                singleGuestFocusRequested = null
                showError(error)
            }
        }
    }

    private fun syncAlerts(calls: List<PendingCall>, emergencies: List<EmergencyItem>) {
        alerts.sync(HostAlertPolicy.alertFor(calls.size, emergencies.count { it.isActive }, false))
    }

    private var callExpiryJob: kotlinx.coroutines.Job? = null

    private fun armCallExpiry(
        calls: List<PendingCall>,
        outbound: OutboundHostCall? = _ui.value.outboundCall,
    ) {
        // Only one expiry timer runs at a time; each re-arm replaces the previous one.
        callExpiryJob?.cancel()
        // Waits for the earliest expiry across inbound and outbound calls. With inbound calls at
        // 5000 and 12000 ms and outbound at 8000 ms, it fires after 5000 ms. With no expiring
        // call, no timer is armed.
        val nextDelayMs = (
            calls.mapNotNull { CallRingPolicy.delayUntilExpiryMs(it.expiresAt) } +
                listOfNotNull(CallRingPolicy.delayUntilExpiryMs(outbound?.expiresAt))
            ).minOrNull()
            ?: return
        callExpiryJob = viewModelScope.launch {
            delay(nextDelayMs)
            // Reads current state when the timer fires, since the list may have changed during the
            // delay.
            val calls = CallRingPolicy.livePending(_ui.value.pendingCalls)
            val (outbound, banner) = HostCallUiPolicy.reconcileOutbound(
                _ui.value.outboundCall,
                _ui.value.banner,
            )
            _ui.update {
                it.copy(
                    pendingCalls = calls,
                    outboundCall = outbound,
                    banner = banner,
                )
            }
            syncAlerts(calls, _ui.value.emergencies)
            armCallExpiry(calls, outbound)
        }
    }

    private var guestsRosterSeq = 0L

    /** Host guest snapshots carry [HostGuestsSnapshot.generatedAtEpochMs]; drop older polls that finish out of order. */
    private var appliedRosterGeneratedAt: Long = 0L

    /**
     * A positive generatedAtEpochMs orders snapshots by server time and records the newest applied
     * one; a zero value falls back to comparing local request sequence numbers.
     */
    private fun shouldApplyHostGuests(seq: Long, generatedAtEpochMs: Long): Boolean =
        if (generatedAtEpochMs > 0L) {
            val apply = GuestWakeRecovery.shouldApplyRosterGeneratedAt(
                generatedAtEpochMs,
                appliedRosterGeneratedAt,
            )
            if (apply) appliedRosterGeneratedAt = generatedAtEpochMs
            apply
        } else {
            GuestWakeRecovery.shouldApplyRosterSnapshot(seq, guestsRosterSeq)
        }

    private suspend fun reconcileHostCalls() {
        // The sequence number is taken before the fetch, so a poll started later carries a higher
        // number even if it finishes first.
        val seq = ++guestsRosterSeq
        runCatching { repository.fetchHostGuests() }
            .onSuccess { guests ->
                if (!shouldApplyHostGuests(seq, guests.generatedAtEpochMs)) return@onSuccess
                val calls = CallRingPolicy.livePending(guests.pendingCalls)
                val (outbound, banner) = HostCallUiPolicy.reconcileOutbound(
                    guests.outboundCall,
                    _ui.value.banner,
                )
                _ui.update {
                    it.copy(
                        pendingCalls = calls,
                        outboundCall = outbound,
                        banner = banner,
                    )
                }
                syncAlerts(calls, guests.emergencies)
                armCallExpiry(calls, outbound)
            }
            .onFailure {
                val calls = CallRingPolicy.livePending(_ui.value.pendingCalls)
                val (outbound, banner) = HostCallUiPolicy.reconcileOutbound(
                    _ui.value.outboundCall,
                    _ui.value.banner,
                )
                _ui.update {
                    it.copy(
                        pendingCalls = calls,
                        outboundCall = outbound,
                        banner = banner,
                    )
                }
                syncAlerts(calls, _ui.value.emergencies)
                armCallExpiry(calls, outbound)
            }
    }

    /** Runs a call action one-shot under [actionMutex], then reconciles with the server. */
    private fun launchCallGuarded(action: String, callId: String? = null, block: suspend () -> Unit) {
        viewModelScope.launch {
            // Actions and their follow-up reconcile run one at a time, so reconciles never
            // interleave.
            actionMutex.withLock {
                val error = runCatching { block() }.exceptionOrNull()
                if (error != null) {
                    val cid = callId ?: _ui.value.outboundCall?.id ?: _ui.value.pendingCalls.firstOrNull()?.id
                    val http = (error as? ApiException)?.httpCode
                    val detail = UserFacingErrors.diagnosticDetail(error)
                    Log.i("SysaLixCall", "call=$cid action=$action result=error http=$http detail=$detail")
                }
                // Reconciles even when the action failed, so the UI reflects server state.
                reconcileHostCalls()
                val ringing = CallActionStatus.stillRingingSnapshot(
                    null,
                    null,
                    null,
                    _ui.value.outboundCall,
                    _ui.value.pendingCalls,
                )
                val cid = callId ?: "?"
                Log.i(
                    "SysaLixCall",
                    "call=$cid action=$action reconcile ringing=$ringing outbound=${_ui.value.outboundCall?.id} inbound=${_ui.value.pendingCalls.size}",
                )
                // The error is shown only after reconciling, so the ringing state can decide
                // whether to show it.
                if (CallActionStatus.shouldSurfaceActionError(error != null, ringing)) {
                    showError(error!!)
                }
            }
        }
    }

}
