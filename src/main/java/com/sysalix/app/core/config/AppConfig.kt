package com.sysalix.app.core.config

import com.sysalix.app.SysaLixApp
import com.sysalix.app.core.auth.DeviceIdentityStore

/**
 * Static app configuration.
 */
object AppConfig {
    /** Fallback backend used when the identity store cannot be read. */
    val defaultBackendBaseUrl: String =
        DeviceIdentityStore.normalizeBaseUrl("https://app-backend.example/")

    /**
     * Current backend for API calls — source of truth is [DeviceIdentityStore.getBackendBaseUrl].
     */
    val backendBaseUrl: String
        get() = try {
            // Read on every access, so a backend change in the identity store applies to the next
            // call. Any failure, including the app not being ready yet, yields the default.
            SysaLixApp.get().identityStore.getBackendBaseUrl()
        } catch (_: Throwable) {
            defaultBackendBaseUrl
        }

    const val HEARTBEAT_INTERVAL_MS = 25_000L
    // Polling interval for media state (pause/play/volume/shuffle/repeat).
    const val MEDIA_STATE_POLL_MS = 2_000L
    val appVersion: String = "android-1.3.4"
}
