package com.sysalix.app.media.livekit

import android.util.Log
import com.sysalix.app.data.repository.SysaLixRepository
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.media.audio.SysaLixMediaPolicy
import com.sysalix.app.media.sleep.SleepModeCoordinator
import com.sysalix.app.media.sleep.SleepWakeMediaPolicy
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LiveKitSessionController(
    private val repository: SysaLixRepository,
    private val sleepMode: SleepModeCoordinator?,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the rest; Main.immediate runs inline
     * when already on the main thread, so state changes stay in order.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _uiState = MutableStateFlow(MediaUiState())

    private val mediaStatePoller = SharedMediaStatePoller(repository, scope)

    private var room: Room? = null
    private var role: DeviceRole? = null
    private var hostIdentity: String? = null
    private var sessionActive: Boolean = false

    private var guestMetaByIdentity: Map<String, Pair<String, String>> = emptyMap()

    private val activeSpeakerTracker = ActiveSpeakerTracker(scope)

    private var speakingRefreshJob: Job? = null

    private var sleepObserverJob: Job? = null

    fun notifySleepModeChanged() {
        scope.launch { reapplyMediaAfterSleepChange() }
    }

    fun notifyRemoteGuestsWoke() {
        if (role != DeviceRole.HOST) return
        scope.launch {
            Log.i("SysaLixMedia", "Host video resubscribe/rebind")
            room?.let { reattachWantedVideo(it) }
            scheduleDeferredTrackRebuild()
        }
    }

    private fun reattachWantedVideo(room: Room) {
        reconcileAudioPolicy("reattach_wanted_bundle")
        ensureHostVideoSubscriptions(room)
        rebuildTracks(room)
    }

    private fun refreshGuestHostProductStateOnHostVideoChange(identity: String, kind: Track.Kind) {
        // Only a guest reacts, and only to video changes from the host.
        if (role != DeviceRole.GUEST) return
        if (kind != Track.Kind.VIDEO) return
        if (!SysaLixMediaPolicy.isHostIdentity(identity, hostIdentity)) return
        scope.launch { runCatching { refreshMediaState() } }
    }

    private fun startSleepModeObserver() {
        val coordinator = sleepMode ?: return
        // Cancel any earlier observer so only one collects sleep mode.
        sleepObserverJob?.cancel()
        sleepObserverJob = scope.launch { coordinator.observeSleepMode() }
    }

    private suspend fun reapplyMediaAfterSleepChange() {
        val coordinator = sleepMode
        // With no coordinator the device counts as awake.
        val effectiveSleep = coordinator?.isSleeping() == true
        val source = coordinator?.ui?.value?.source
        Log.i(
            "SysaLixSleep",
            "media restore requested effectiveSleep=$effectiveSleep source=$source",
        )

        val cached = mediaStatePoller.state.value
        // The cached state is applied first so video comes back before the network fetch finishes.
        if (SleepWakeMediaPolicy.shouldApplyCachedMediaState(cached != null) && cached != null) {
            Log.i("SysaLixMedia", "camera restore requested")
            applyMediaState(cached)
            Log.i("SysaLixMedia", "video publication restored canPublishVideo=${_uiState.value.canPublishVideo}")
        }

        // A failed fetch still rebinds the current room, so tracks come back on cached or earlier
        // state.
        runCatching {
            val fresh = withContext(Dispatchers.IO) { repository.fetchMediaState() }
            ingestMediaState(fresh)
        }.onFailure {
            room?.let { r ->
                applySubscriptionPolicy(r)
                ensureHostVideoSubscriptions(r)
                rebuildTracks(r)
            }
        }

        // This runs whether or not the fetch succeeded, so the room is rebound with the latest
        // applied state.
        room?.let { r ->
            applySubscriptionPolicy(r)
            ensureHostVideoSubscriptions(r)
            rebuildTracks(r)
        }

        scheduleDeferredTrackRebuild()
    }

    private fun publishSpeakingState() {
        val identities = guestMetaByIdentity.keys
        val speaking = activeSpeakerTracker.speakingNow(identities)
        _uiState.update { it.copy(speakingIdentities = speaking) }

        // Cancel first so at most one refresh loop runs; an empty set starts none.
        speakingRefreshJob?.cancel()
        if (speaking.isEmpty()) return

        // Keep refreshing the speaking indicator on the host while anyone is still speaking.
        speakingRefreshJob = scope.launch {
            // The loop ends when the session stops, the role leaves HOST, or no one is speaking.
            while (isActive && sessionActive && role == DeviceRole.HOST) {
                delay(500)
                val fresh = activeSpeakerTracker.speakingNow(guestMetaByIdentity.keys)
                _uiState.update { it.copy(speakingIdentities = fresh) }
                if (fresh.isEmpty()) return@launch
            }
        }
    }

}
