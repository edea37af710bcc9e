/*
 * Keeps one process's effective Sleep Mode state in a StateFlow and rebuilds it whenever the
 * schedule, emergency flag, attached activity, manual toggle or boundary timer changes. Every one
 * of those entry points ends in recompute, which reads the stored schedule and manual override
 * from SleepModeStore, asks SleepModePolicy for a decision, publishes a SleepUiState with a
 * role-specific banner, re-arms the boundary timer and applies the display state to the attached
 * activity. The camera, mic and incoming-audio gates read that published state, count an active
 * emergency as awake and defer to per-role policy. Three last-key fields keep identical log lines
 * from repeating.
 */
package com.sysalix.app.media.sleep

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.domain.model.SleepScheduleConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/** Local Sleep Mode state, window timers, and media policy gates for one app process. */
class SleepModeCoordinator(
    context: Context,
    private val roleProvider: () -> DeviceRole?,
) {
    /**
     * The application context is kept so the store, timers and scheduler calls never hold on to a
     * caller's Activity.
     */
    private val appContext = context.applicationContext

    private val store = SleepModeStore(appContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance lets removeCallbacks in armBoundaryTimer cancel the previously
     * posted timer before a new one is posted.
     */
    private val boundaryRunnable = Runnable {
        Log.i(TAG, "boundary timer fired")
        onBoundaryFired()
    }
    /**
     * Display changes go only to this activity, and it is released when attachActivity receives
     * null.
     */
    private var activity: Activity? = null
    /**
     * This flag is passed into the policy decision, and the media gates also treat the device as
     * awake while it is set.
     */
    private var emergencyActive = false
    /**
     * Each of these three keys holds the last logged key, so consecutive identical messages are
     * skipped.
     */
    private var lastScheduleLogKey: String? = null
    private var lastDecisionLogKey: String? = null
    private var lastArmedLogKey: String? = null

    /** Clock source; defaults to wall clock. */
    internal var clockMs: () -> Long = { System.currentTimeMillis() }

    private val _ui = MutableStateFlow(SleepUiState())
    val ui: StateFlow<SleepUiState> = _ui.asStateFlow()

    /**
     * Reflects the last recompute, so it does not change until one of the recompute paths runs.
     */
    val isSleeping: Boolean
        get() = _ui.value.sleeping

    fun attachActivity(activity: Activity?) {
        // Detaching releases the display for the previous activity and returns without
        // recomputing.
        if (activity == null) {
            SleepDisplayController.release(this.activity)
            this.activity = null
            return
        }
        this.activity = activity
        recompute()
    }

    fun setEmergencyActive(active: Boolean) {
        emergencyActive = active
        recompute()
    }

    /** Persists the received schedule and recomputes using its in-window and sleeping flags. */
    fun applySchedule(config: SleepScheduleConfig?, reason: String = "media_state") {
        // With no payload, the stored schedule stays as it is and the state is rebuilt from it.
        if (config == null) {
            Log.i(TAG, "schedule payload missing reason=$reason; recompute from store")
            recompute(reason = "missing_payload")
            return
        }
        // The old schedule is read before it is overwritten, so the override comparison below sees
        // the earlier values.
        val previous = store.loadSchedule()
        // Until times are stored as epoch milliseconds under the _ms keys, which loadSchedule
        // reads before its textual fallback.
        val scheduleJson = JSONObject()
            .put("enabled", config.enabled)
            .put("start", config.start)
            .put("end", config.end)
            .put("timezone", config.timezone)
            .put("source", config.source)
            .put("in_window", config.inWindow)
            .put("forced", config.forced)
            .put("network_manual", config.networkManual)
            .put("device_manual", config.deviceManual)
            .put("network_manual_until_ms", SleepModePolicy.parseUntilEpochMs(config.networkManualUntil))
            .put("device_manual_until_ms", SleepModePolicy.parseUntilEpochMs(config.deviceManualUntil))
            .put("sleeping", config.sleeping)
            .toString()
        store.saveScheduleJson(scheduleJson)
        // Any change to forced, network or device override clears the older
        // manual_active/manual_until pair, so it cannot outlive a new admin setting.
        if (
            previous.forced != config.forced ||
            previous.networkManual != config.networkManual ||
            previous.deviceManual != config.deviceManual
        ) {
            store.clearManual()
            Log.i(
                TAG,
                "admin override received network_override=${config.networkManual} " +
                    "device_override=${config.deviceManual} forced=${config.forced}",
            )
        }
        logScheduleReceived(config)
        recompute(
            reason = reason,
            payloadInWindow = config.inWindow,
            payloadSleeping = config.sleeping,
        )
    }

    fun toggleManual(): String {
        // The toggle inverts the current effective state, so pressing it while the schedule has
        // the device asleep asks for awake.
        val wantSleep = !_ui.value.sleeping
        val mode = SleepModePolicy.persistManualMode(wantSleep)
        val schedule = store.loadSchedule()
        // With no usable window, or no boundary found, the until value is 0, and patchDeviceManual
        // then removes device_manual_until_ms.
        val nextBoundary = if (SleepModePolicy.scheduleHasWindow(schedule)) {
            SleepModePolicy.nextBoundaryEpochMs(
                clockMs(),
                schedule.start,
                schedule.end,
                schedule.timezone,
            ) ?: 0L
        } else {
            0L
        }
        store.patchDeviceManual(mode, nextBoundary)
        // The separate manual pair is also cleared, so this toggle lives only in the schedule
        // JSON's device_manual entry.
        store.clearManual()
        Log.i(TAG, "admin override received device_override=$mode until=$nextBoundary source=settings_toggle")
        recompute()
        return mode
    }

    fun recompute(
        reason: String = "local",
        payloadInWindow: Boolean? = null,
        payloadSleeping: Boolean? = null,
    ) {
        // Time is read once, so manual expiry, the decision, logging and the timer all use the
        // same instant.
        val now = clockMs()
        val schedule = store.loadSchedule()
        val decision = SleepModePolicy.resolve(
            emergencyActive = emergencyActive,
            manual = store.manualOverride(now),
            schedule = schedule,
            nowEpochMs = now,
            payloadInWindow = payloadInWindow,
            payloadSleeping = payloadSleeping,
        )
        val role = roleProvider()
        // The banner is empty while awake, and a null or other role gets the generic text.
        val banner = if (decision.sleeping) {
            when (role) {
                DeviceRole.GUEST -> "Camera and sound are resting. Calls and emergency still work."
                DeviceRole.HOST -> "Incoming sound is muted. You stay visible to Guests."
                else -> "Sleep Mode is on."
            }
        } else {
            ""
        }
        // The previous value is read before publishing, so only real transitions are logged.
        val wasSleeping = _ui.value.sleeping
        _ui.value = SleepUiState(
            sleeping = decision.sleeping,
            source = decision.source,
            scheduleEnabled = schedule.enabled,
            roleHint = banner,
        )
        if (wasSleeping != decision.sleeping) {
            Log.i(
                TAG,
                "state changed effective=${if (decision.sleeping) "sleeping" else "awake"} " +
                    "source=${decision.source}",
            )
        }
        logDecision(decision, schedule, now, reason, payloadInWindow, payloadSleeping)
        // The timer is re-armed on every recompute, including one fired by the timer, which keeps
        // the boundary chain going.
        armBoundaryTimer(schedule, now)
        // Runs after the new state is published, because it reads _ui.
        applyDisplayForCurrentState()
    }

    fun onBoundaryFired() {
        recompute(reason = "boundary")
    }

    private fun armBoundaryTimer(schedule: SleepModePolicy.ScheduleConfig, now: Long) {
        // Removing first means at most one boundaryRunnable is ever pending.
        mainHandler.removeCallbacks(boundaryRunnable)
        val nextDecision = SleepModePolicy.nextDecisionEpochMs(schedule, now)
        // With no upcoming decision, the external scheduler is also cancelled, and the handler
        // callback was already removed above.
        if (nextDecision == null) {
            SleepBoundaryScheduler.cancel(appContext)
            return
        }
        // Example: a boundary 600000 ms away gives a delay of 600050, so the timer lands just
        // after the boundary. A past boundary clamps to 0, and anything beyond 25 hours is capped
        // at 90000000.
        val delay = (nextDecision - now + BOUNDARY_SLACK_MS).coerceIn(0L, MAX_BOUNDARY_DELAY_MS)
        mainHandler.postDelayed(boundaryRunnable, delay)
        // The fire time uses the clamped delay, so the handler and SleepBoundaryScheduler target
        // the same instant.
        val fireAtEpochMs = now + delay
        SleepBoundaryScheduler.arm(appContext, fireAtEpochMs)
        // The key covers the target, delay and zone, so re-arming with identical values stays
        // quiet.
        val logKey = "$nextDecision|$delay|${schedule.timezone}"
        if (logKey != lastArmedLogKey) {
            lastArmedLogKey = logKey
            Log.i(TAG, "boundary timer armed delayMs=$delay next_boundary=$nextDecision tz=${schedule.timezone}")
        }
    }

    private fun logScheduleReceived(config: SleepScheduleConfig) {
        // The key leaves out sleeping, so a payload that differs only in that flag is not logged
        // again.
        val key = listOf(
            config.enabled,
            config.start,
            config.end,
            config.timezone,
            config.source,
            config.forced,
            config.networkManual,
            config.deviceManual,
            config.inWindow,
        ).joinToString("|")
        if (key == lastScheduleLogKey) {
            return
        }
        lastScheduleLogKey = key
        Log.i(
            TAG,
            "schedule received enabled=${config.enabled} start=${config.start} end=${config.end} " +
                "tz=${config.timezone} source=${config.source} " +
                "network_manual=${config.networkManual} device_manual=${config.deviceManual} " +
                "forced=${config.forced} in_window_payload=${config.inWindow} sleeping_payload=${config.sleeping}",
        )
    }

    private fun logDecision(
        decision: SleepModePolicy.Decision,
        schedule: SleepModePolicy.ScheduleConfig,
        now: Long,
        reason: String,
        payloadInWindow: Boolean?,
        payloadSleeping: Boolean?,
    ) {
        // Worked out only for the log line, even when the schedule is disabled.
        val nextBoundary = SleepModePolicy.nextBoundaryEpochMs(
            nowEpochMs = now,
            start = schedule.start,
            end = schedule.end,
            timezone = schedule.timezone,
        )
        // The locally computed in-window flag is logged beside the payload's value so the two can
        // be compared.
        val computedInWindow = if (
            schedule.enabled &&
            schedule.start != null &&
            schedule.end != null
        ) {
            SleepModePolicy.isWithinWindow(now, schedule.start, schedule.end, schedule.timezone)
        } else {
            false
        }
        val key = listOf(
            decision.sleeping,
            decision.source,
            nextBoundary,
            schedule.networkManual,
            schedule.deviceManual,
            reason,
            payloadInWindow,
            payloadSleeping,
            computedInWindow,
        ).joinToString("|")
        if (key == lastDecisionLogKey) {
            return
        }
        lastDecisionLogKey = key
        Log.i(
            TAG,
            "device=local reason=$reason stored_enabled=${schedule.enabled} " +
                "start=${schedule.start} end=${schedule.end} tz=${schedule.timezone} " +
                "schedule_state=${if (computedInWindow) "in_window" else "out_of_window"} " +
                "payload_in_window=$payloadInWindow payload_sleeping=$payloadSleeping " +
                "network_override=${schedule.networkManual} device_override=${schedule.deviceManual} " +
                "emergency=$emergencyActive effective=${if (decision.sleeping) "sleeping" else "awake"} " +
                "source=${decision.source} next_boundary=$nextBoundary",
        )
    }

    private fun applyDisplayForCurrentState() {
        // With no activity attached, nothing is applied, and the state is applied later through
        // the recompute in attachActivity.
        val current = activity ?: return
        SleepDisplayController.applyForSleepState(current, _ui.value.sleeping)
    }

    fun publishCameraAllowed(otherwiseAllow: Boolean): Boolean {
        // An active emergency makes every gate treat the device as awake, whatever the published
        // state says.
        val sleeping = isSleeping && !emergencyActive
        // A null or other role leaves otherwiseAllow unchanged.
        return when (roleProvider()) {
            DeviceRole.GUEST ->
                SleepModePolicy.guestShouldPublishCamera(sleeping, otherwiseAllow)
            DeviceRole.HOST ->
                SleepModePolicy.hostShouldPublishCamera(sleeping, otherwiseAllow)
            else -> otherwiseAllow
        }
    }

    fun publishMicAllowed(otherwiseAllow: Boolean): Boolean {
        val sleeping = isSleeping && !emergencyActive
        return when (roleProvider()) {
            DeviceRole.GUEST ->
                SleepModePolicy.guestShouldPublishMic(sleeping, otherwiseAllow)
            DeviceRole.HOST ->
                SleepModePolicy.hostShouldPublishMic(sleeping, otherwiseAllow)
            else -> otherwiseAllow
        }
    }

    fun incomingAudioAllowed(otherwiseAllow: Boolean): Boolean {
        val sleeping = isSleeping && !emergencyActive
        return when (roleProvider()) {
            DeviceRole.GUEST ->
                SleepModePolicy.guestIncomingAudioAllowed(sleeping, otherwiseAllow)
            DeviceRole.HOST ->
                SleepModePolicy.hostIncomingAudioAllowed(sleeping, otherwiseAllow)
            else -> otherwiseAllow
        }
    }

    companion object {
        private const val TAG = "SysaLixSleep"
        private const val BOUNDARY_SLACK_MS = 50L
        /**
         * 25 hours in milliseconds, the upper bound on one handler delay.
         */
        private const val MAX_BOUNDARY_DELAY_MS = 25L * 60L * 60L * 1000L
    }
}
