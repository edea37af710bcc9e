/*
 * Persists one device enrolment in a single preferences file: the credential and UID, a cached
 * shell snapshot spread over seven keys, and the backend base URL. The prefs handle is chosen
 * once, at construction. It tries encrypted preferences first and falls back to a separate plain
 * app-private file, and isSecureStorage records which one is in use. Readers treat blank strings
 * as absent, so storing a blank credential makes isEnrolled false. clearEnrolment, the null
 * snapshot setter and clear each remove their own list of keys, so a new key must be added to
 * every list that should drop it.
 */
package com.sysalix.app.core.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.domain.model.DeviceShellSnapshot

/**
 * Holds the device's enrolment credential, identifiers, cached shell snapshot
 * and the backend base URL. Uses encrypted preferences when available and
 * falls back to app-private plain preferences otherwise.
 */
class DeviceIdentityStore(context: Context) {
    /**
     * Declared before prefs so its initial true is assigned before the prefs initializer runs. The
     * catch branch can then set it false; swapping the two declarations would let the true
     * overwrite the fallback result.
     */
    var isSecureStorage: Boolean = true
        private set

    /**
     * Any exception from building the master key or opening the encrypted file lands in the catch.
     * The fallback uses a different file name, so values written to one file are not visible
     * through the other.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (error: Exception) {
        // Marks the store as unencrypted for the rest of this instance's life; nothing sets it
        // back to true.
        isSecureStorage = false
        Log.w(TAG, "Encrypted storage unavailable, using app-private fallback: ${error.message}")
        context.getSharedPreferences(PREFS_NAME_FALLBACK, Context.MODE_PRIVATE)
    }

    /**
     * A blank stored UID reads as null, so a whitespace-only value behaves like no UID at all.
     */
    fun getDeviceUid(): String? = prefs.getString(KEY_DEVICE_UID, null)?.takeIf { it.isNotBlank() }

    fun setDeviceUid(value: String?) {
        // Trims before storing, so " " is saved as "" and then reads back as null. A null value
        // removes the key, because SharedPreferences treats putString with null as remove.
        prefs.edit().putString(KEY_DEVICE_UID, value?.trim()).apply()
    }

    /**
     * Blank values read as null, which is what isEnrolled relies on.
     */
    fun getDeviceCredential(): String? = prefs.getString(KEY_DEVICE_CREDENTIAL, null)?.takeIf { it.isNotBlank() }

    fun setDeviceCredential(value: String?) {
        prefs.edit().putString(KEY_DEVICE_CREDENTIAL, value?.trim()).apply()
    }

    /**
     * Enrolment depends only on a non-blank credential; a stored UID or snapshot without a
     * credential still counts as not enrolled.
     */
    fun isEnrolled(): Boolean = getDeviceCredential() != null

    /**
     * Removes everything tied to one enrolment: credential, device UID and the
     * cached shell snapshot. The backend base URL is kept.
     */
    fun clearEnrolment() {
        // All removals share one editor and one apply, so they take effect together in memory and
        // are written to disk asynchronously.
        prefs.edit()
            .remove(KEY_DEVICE_CREDENTIAL)
            .remove(KEY_DEVICE_UID)
            .remove(KEY_SHELL_ROLE)
            .remove(KEY_SHELL_PUBLIC_ID)
            .remove(KEY_SHELL_DISPLAY_NAME)
            .remove(KEY_SHELL_NETWORK_NAME)
            .remove(KEY_SHELL_NETWORK_PUBLIC_ID)
            .remove(KEY_SHELL_KIOSK_ENABLED)
            .remove(KEY_SHELL_PIN_CONFIGURED)
            .apply()
    }

    /**
     * The backend origin the device is (or will be) enrolled against. Falls
     * back to the default endpoint when nothing is stored.
     */
    fun getBackendBaseUrl(): String = prefs.getString(KEY_BACKEND_BASE_URL, null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { normalizeBaseUrl(it) }
            ?: DEFAULT_BACKEND_BASE_URL

    /**
     * Stored in normalised form: "host/api" becomes "host/api/", and a blank value becomes the
     * default URL.
     */
    fun setBackendBaseUrl(value: String) {
        prefs.edit().putString(KEY_BACKEND_BASE_URL, normalizeBaseUrl(value)).apply()
    }

    var shellSnapshot: DeviceShellSnapshot?
        get() {
            // The snapshot exists only when the stored role resolves to HOST or GUEST. Any other
            // result yields null, even if the other shell keys hold values.
            val role = DeviceRole.fromApi(prefs.getString(KEY_SHELL_ROLE, null))
            if (role != DeviceRole.HOST && role != DeviceRole.GUEST) {
                return null
            }
            // Missing strings default to empty and missing flags to false, so a partially written
            // snapshot still loads.
            return DeviceShellSnapshot(
                role = role,
                publicId = prefs.getString(KEY_SHELL_PUBLIC_ID, "").orEmpty(),
                displayName = prefs.getString(KEY_SHELL_DISPLAY_NAME, "").orEmpty(),
                networkName = prefs.getString(KEY_SHELL_NETWORK_NAME, "").orEmpty(),
                networkPublicId = prefs.getString(KEY_SHELL_NETWORK_PUBLIC_ID, "").orEmpty(),
                kioskEnabled = prefs.getBoolean(KEY_SHELL_KIOSK_ENABLED, false),
                advancedSettingsPinConfigured = prefs.getBoolean(KEY_SHELL_PIN_CONFIGURED, false),
            )
        }
        set(value) {
            // Null clears only the seven shell keys; the credential, UID and base URL are left in
            // place.
            if (value == null) {
                prefs.edit()
                    .remove(KEY_SHELL_ROLE)
                    .remove(KEY_SHELL_PUBLIC_ID)
                    .remove(KEY_SHELL_DISPLAY_NAME)
                    .remove(KEY_SHELL_NETWORK_NAME)
                    .remove(KEY_SHELL_NETWORK_PUBLIC_ID)
                    .remove(KEY_SHELL_KIOSK_ENABLED)
                    .remove(KEY_SHELL_PIN_CONFIGURED)
                    .apply()
                return
            }
            // The role is stored as the enum name, and the getter passes that name back through
            // DeviceRole.fromApi.
            prefs.edit()
                .putString(KEY_SHELL_ROLE, value.role.name)
                .putString(KEY_SHELL_PUBLIC_ID, value.publicId)
                .putString(KEY_SHELL_DISPLAY_NAME, value.displayName)
                .putString(KEY_SHELL_NETWORK_NAME, value.networkName)
                .putString(KEY_SHELL_NETWORK_PUBLIC_ID, value.networkPublicId)
                .putBoolean(KEY_SHELL_KIOSK_ENABLED, value.kioskEnabled)
                .putBoolean(KEY_SHELL_PIN_CONFIGURED, value.advancedSettingsPinConfigured)
                .apply()
        }

    /**
     * Unlike clearEnrolment, this also removes the base URL, so getBackendBaseUrl afterwards
     * returns the default.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_DEVICE_UID)
            .remove(KEY_DEVICE_CREDENTIAL)
            .remove(KEY_BACKEND_BASE_URL)
            .remove(KEY_SHELL_ROLE)
            .remove(KEY_SHELL_PUBLIC_ID)
            .remove(KEY_SHELL_DISPLAY_NAME)
            .remove(KEY_SHELL_NETWORK_NAME)
            .remove(KEY_SHELL_NETWORK_PUBLIC_ID)
            .remove(KEY_SHELL_KIOSK_ENABLED)
            .remove(KEY_SHELL_PIN_CONFIGURED)
            .apply()
    }

    /** Removes only the stored device UID. */
    fun clearDeviceUid() {
        prefs.edit().remove(KEY_DEVICE_UID).apply()
    }

    companion object {
        private const val TAG = "SysaLixIdentity"
        private const val PREFS_NAME = "sysalix_device_identity"
        private const val PREFS_NAME_FALLBACK = "sysalix_device_identity_plain"
        /**
         * Returned when no URL is stored, and substituted for a blank value during normalisation.
         */
        private const val DEFAULT_BACKEND_BASE_URL = "https://backend.example/"
        private const val KEY_DEVICE_UID = "device_uid"
        private const val KEY_DEVICE_CREDENTIAL = "device_credential"
        private const val KEY_BACKEND_BASE_URL = "backend_base_url"
        private const val KEY_SHELL_ROLE = "shell_role"
        private const val KEY_SHELL_PUBLIC_ID = "shell_public_id"
        private const val KEY_SHELL_DISPLAY_NAME = "shell_display_name"
        private const val KEY_SHELL_NETWORK_NAME = "shell_network_name"
        private const val KEY_SHELL_NETWORK_PUBLIC_ID = "shell_network_public_id"
        private const val KEY_SHELL_KIOSK_ENABLED = "shell_kiosk_enabled"
        private const val KEY_SHELL_PIN_CONFIGURED = "shell_pin_configured"

        /**
         * Trims, replaces an empty result with the default, and appends a slash only if one is
         * missing; "a//" stays "a//" and "a" becomes "a/".
         */
        fun normalizeBaseUrl(raw: String): String {
            val trimmed = raw.trim().ifEmpty { DEFAULT_BACKEND_BASE_URL }
            return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
        }
    }
}
