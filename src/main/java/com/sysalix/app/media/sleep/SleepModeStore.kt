/*
 * Keeps Sleep Mode data in a private SharedPreferences file: a manual override as two separate
 * keys, and the schedule as a single JSON string. The coordinator writes the schedule with
 * saveScheduleJson, edits its device_manual entry with patchDeviceManual and reads it back as a
 * ScheduleConfig with loadSchedule. manualOverride reads the key pair and clears it once expired.
 * Every write uses apply, so it is visible in memory at once while the disk write happens
 * asynchronously.
 */
package com.sysalix.app.media.sleep

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.time.LocalTime

/** Persists schedule cache and manual override. */
class SleepModeStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("sysalix_sleep_mode", Context.MODE_PRIVATE)

    var manualActive: Boolean?
        get() = if (prefs.contains(KEY_MANUAL_ACTIVE)) prefs.getBoolean(KEY_MANUAL_ACTIVE, false) else null
        set(value) {
            if (value == null) {
                prefs.edit().remove(KEY_MANUAL_ACTIVE).apply()
            } else {
                prefs.edit().putBoolean(KEY_MANUAL_ACTIVE, value).apply()
            }
        }

    /**
     * Reads 0 when unset, which manualOverride treats as already expired.
     */
    var manualUntilEpochMs: Long
        get() = prefs.getLong(KEY_MANUAL_UNTIL, 0L)
        set(value) = prefs.edit().putLong(KEY_MANUAL_UNTIL, value).apply()

    fun clearManual() {
        prefs.edit()
            .remove(KEY_MANUAL_ACTIVE)
            .remove(KEY_MANUAL_UNTIL)
            .apply()
    }

    /**
     * Reading can clear data. For example, with until=1000 and now=1000, until <= now, so both
     * keys are removed and null is returned.
     */
    fun manualOverride(nowEpochMs: Long = System.currentTimeMillis()): SleepModePolicy.ManualOverride? {
        val active = manualActive ?: return null
        val until = manualUntilEpochMs
        if (until <= nowEpochMs) {
            clearManual()
            return null
        }
        return SleepModePolicy.ManualOverride(active = active, untilEpochMs = until)
    }

    /**
     * The two fields are written in separate edits, not as one commit.
     */
    fun setManual(active: Boolean, untilEpochMs: Long) {
        manualActive = active
        manualUntilEpochMs = untilEpochMs
    }

    fun saveScheduleJson(json: String) {
        prefs.edit().putString(KEY_SCHEDULE_JSON, json).apply()
    }

    fun patchDeviceManual(mode: String, untilEpochMs: Long = 0L) {
        val current = prefs.getString(KEY_SCHEDULE_JSON, null)
        // An empty object is used when nothing is stored, and loadSchedule then fills every other
        // field with its defaults.
        val root = if (current.isNullOrBlank()) JSONObject() else JSONObject(current)
        root.put("device_manual", mode)
        // A zero or negative until removes any earlier expiry, so it cannot linger.
        if (untilEpochMs > 0L) {
            root.put("device_manual_until_ms", untilEpochMs)
        } else {
            root.remove("device_manual_until_ms")
        }
        saveScheduleJson(root.toString())
    }

    fun loadSchedule(): SleepModePolicy.ScheduleConfig {
        val raw = prefs.getString(KEY_SCHEDULE_JSON, null) ?: return SleepModePolicy.ScheduleConfig()
        // Any failure, such as bad JSON or unparseable time text, yields a fully default config
        // rather than a partial one.
        return runCatching {
            val o = JSONObject(raw)
            SleepModePolicy.ScheduleConfig(
                enabled = o.optBoolean("enabled", false),
                start = o.optString("start").takeIf { it.isNotBlank() }?.let { LocalTime.parse(it) },
                end = o.optString("end").takeIf { it.isNotBlank() }?.let { LocalTime.parse(it) },
                timezone = o.optString("timezone", "Europe/London"),
                source = o.optString("source", "none"),
                inWindow = o.optBoolean("in_window", false),
                forced = o.optBoolean("forced", false),
                networkManual = o.optString("network_manual", "follow"),
                deviceManual = o.optString("device_manual", "follow"),
                networkManualUntilEpochMs = o.untilMs("network_manual_until_ms", "network_manual_until"),
                deviceManualUntilEpochMs = o.untilMs("device_manual_until_ms", "device_manual_until"),
                sleeping = o.optBoolean("sleeping", false),
            )
        }.getOrDefault(SleepModePolicy.ScheduleConfig())
    }

    /**
     * A positive epoch key wins, and otherwise the textual key is parsed by
     * SleepModePolicy.parseUntilEpochMs.
     */
    private fun JSONObject.untilMs(epochKey: String, isoKey: String): Long {
        val epoch = optLong(epochKey, 0L)
        if (epoch > 0L) {
            return epoch
        }
        return SleepModePolicy.parseUntilEpochMs(optString(isoKey).takeIf { it.isNotBlank() })
    }

    companion object {
        private const val KEY_MANUAL_ACTIVE = "manual_active"
        private const val KEY_MANUAL_UNTIL = "manual_until"
        private const val KEY_SCHEDULE_JSON = "schedule_json"
    }
}
