/*
 * Holds one saved volume and an optional lease expiry in private preferences. persist writes both
 * values and clear removes both.
 */
package com.sysalix.app.media.audio

import android.content.Context
import android.content.SharedPreferences

/** Survives process death until emergency room audio is restored. */
class EmergencyRestoreVolumeStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * contains is checked first so that a missing key yields null rather than the default 0.
     */
    fun savedVolume(): Int? = if (prefs.contains(KEY_VOLUME)) prefs.getInt(KEY_VOLUME, 0) else null

    fun leaseExpiresAt(): String? = prefs.getString(KEY_LEASE, null)?.takeIf { it.isNotBlank() }

    fun persist(volume: Int, leaseExpiresAt: String?) {
        val editor = prefs.edit().putInt(KEY_VOLUME, volume)
        // A null or blank lease removes any earlier stored lease, so an old expiry never pairs
        // with a new volume.
        if (!leaseExpiresAt.isNullOrBlank()) {
            editor.putString(KEY_LEASE, leaseExpiresAt)
        } else {
            editor.remove(KEY_LEASE)
        }
        // apply writes to disk asynchronously, but later reads in this process see the new values
        // at once.
        editor.apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_VOLUME).remove(KEY_LEASE).apply()
    }

    companion object {
        private const val PREFS_NAME = "sysalix_emergency_restore_volume"
        private const val KEY_VOLUME = "restored_volume"
        private const val KEY_LEASE = "lease_expires_at"
    }
}
