/*
 * Builds one DeviceHealthSnapshot by merging values the caller passes in (media statistics, kiosk
 * state, update report, session details) with readings taken here from system services: battery,
 * connectivity, voice-call volume, camera and microphone permissions, installed version and
 * battery-optimisation exemption. Every reading is taken fresh inside collect and nothing is
 * cached between calls, so each snapshot reflects the moment it was requested. The only stored
 * state is the context and an elapsed-realtime mark used to derive app uptime. Caller values left
 * null pass through as null rather than being filled in.
 */
package com.sysalix.app.devicehealth

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.sysalix.app.kiosk.KioskRuntimeState
import com.sysalix.app.update.AppUpdateReport
import java.time.Instant

/**
 * processStartElapsedMs defaults to the elapsed-realtime clock at construction. App uptime is
 * therefore measured from when this collector was created unless the caller supplies an earlier
 * mark.
 */
class DeviceHealthCollector(
    private val appContext: Context,
    private val processStartElapsedMs: Long = SystemClock.elapsedRealtime()
) {
    /**
     * Every parameter defaults to null and is copied into the snapshot unchanged. kioskState and
     * updateReport are flattened field by field with safe calls, so passing null for either yields
     * null in each field derived from it.
     */
    fun collect(
        cameraEnabled: Boolean? = null,
        audioEnabled: Boolean? = null,
        paused: Boolean? = null,
        serverReachable: Boolean? = null,
        mediaConnected: Boolean? = null,
        cameraHardwareError: Boolean? = null,
        microphoneHardwareError: Boolean? = null,
        lastMediaConnectedAt: String? = null,
        lastMediaDisconnectedAt: String? = null,
        lastSuccessfulReconnectAt: String? = null,
        recentReconnectCount: Int? = null,
        mediaConnectionQuality: String? = null,
        mediaRttMs: Int? = null,
        mediaPacketLossPercent: Double? = null,
        mediaJitterMs: Int? = null,
        mediaInboundWidth: Int? = null,
        mediaInboundHeight: Int? = null,
        mediaInboundFps: Int? = null,
        mediaInboundBitrateKbps: Int? = null,
        mediaOutboundBitrateKbps: Int? = null,
        mediaSubscriptionQuality: String? = null,
        mediaHealthLabel: String? = null,
        hostGuestMediaSummary: String? = null,
        localCameraPublished: Boolean? = null,
        kioskState: KioskRuntimeState? = null,
        updateReport: AppUpdateReport? = null,
        processId: String? = null,
        sessionGeneration: Long? = null,
        connectionPhase: String? = null,
        connectionReason: String? = null,
        sleeping: Boolean? = null,
    ): DeviceHealthSnapshot {
        // battery.first is the percentage and battery.second the charging flag; either may be
        // null, as readBattery explains.
        val battery = readBattery()
        val audio = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val network = readConnectivityLayers()
        val cameraPermissionMissing = !hasPermission(Manifest.permission.CAMERA)
        val microphonePermissionMissing = !hasPermission(Manifest.permission.RECORD_AUDIO)
        // Reads this app's own package once to supply both the version name and the long version
        // code.
        val installed = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        // appUptimeMs is clamped at zero so a processStartElapsedMs later than now cannot go
        // negative. wifiSignalDbm is always null. Blank update version and error strings become
        // null. The long version code is narrowed to Int with toInt.
        return DeviceHealthSnapshot(
            batteryPercent = battery.first,
            charging = battery.second,
            connectivity = network.connectivity,
            wifiConnected = network.wifiConnected,
            internetAvailable = network.internetAvailable,
            serverReachable = serverReachable,
            mediaConnected = mediaConnected,
            wifiSignalDbm = null,
            deviceTimeIso = Instant.now().toString(),
            appUptimeMs = (SystemClock.elapsedRealtime() - processStartElapsedMs).coerceAtLeast(0L),
            deviceUptimeMs = SystemClock.elapsedRealtime(),
            appVersion = installed.versionName,
            androidVersion = Build.VERSION.RELEASE,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            cameraEnabled = cameraEnabled,
            audioEnabled = audioEnabled,
            paused = paused,
            communicationVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
            communicationVolumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
            cameraPermissionDenied = cameraPermissionMissing,
            microphonePermissionDenied = microphonePermissionMissing,
            cameraHardwareError = cameraHardwareError,
            microphoneHardwareError = microphoneHardwareError,
            batteryOptimisationExempt = isBatteryOptimisationExempt(),
            lastMediaConnectedAt = lastMediaConnectedAt,
            lastMediaDisconnectedAt = lastMediaDisconnectedAt,
            lastSuccessfulReconnectAt = lastSuccessfulReconnectAt,
            recentReconnectCount = recentReconnectCount,
            mediaConnectionQuality = mediaConnectionQuality,
            mediaRttMs = mediaRttMs,
            mediaPacketLossPercent = mediaPacketLossPercent,
            mediaJitterMs = mediaJitterMs,
            mediaInboundWidth = mediaInboundWidth,
            mediaInboundHeight = mediaInboundHeight,
            mediaInboundFps = mediaInboundFps,
            mediaInboundBitrateKbps = mediaInboundBitrateKbps,
            mediaOutboundBitrateKbps = mediaOutboundBitrateKbps,
            mediaSubscriptionQuality = mediaSubscriptionQuality,
            mediaHealthLabel = mediaHealthLabel,
            hostGuestMediaSummary = hostGuestMediaSummary,
            localCameraPublished = localCameraPublished,
            kioskDeviceOwner = kioskState?.deviceOwner,
            kioskLockTaskActive = kioskState?.lockTaskActive,
            kioskMaintenanceActive = kioskState?.maintenanceActive,
            kioskModeActive = kioskState?.kioskActive,
            kioskHomeRoleApplied = kioskState?.persistentHomeObserved,
            kioskExitAvailable = kioskState?.exitAvailable,
            kioskWifiPanelSupported = kioskState?.capabilities?.wifiPanelSupported,
            kioskWifiDirectManagementSupported = kioskState?.capabilities?.wifiDirectManagementSupported,
            kioskCellularCapable = kioskState?.capabilities?.cellularCapable,
            kioskCellularSettingsSupported = kioskState?.capabilities?.cellularSettingsSupported,
            appVersionCode = PackageInfoCompat.getLongVersionCode(installed).toInt(),
            apkUpdateAvailableVersion = updateReport?.availableVersion?.takeIf { it.isNotBlank() },
            apkUpdateState = updateReport?.state,
            apkUpdateLastAttemptAt = updateReport?.lastAttemptIso,
            apkUpdateLastError = updateReport?.lastError?.takeIf { it.isNotBlank() },
            processId = processId,
            sessionGeneration = sessionGeneration,
            connectionPhase = connectionPhase,
            connectionReason = connectionReason,
            sleeping = sleeping
        )
    }

    /**
     * If the PowerManager cannot be obtained, the answer is false, so an unknown state reads as
     * not exempt.
     */
    fun isBatteryOptimisationExempt(): Boolean {
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return powerManager.isIgnoringBatteryOptimizations(appContext.packageName)
    }

    /**
     * These public wrappers use the same check as collect, for callers that need a permission
     * answer without building a whole snapshot.
     */
    fun hasCameraPermission(): Boolean = hasPermission(Manifest.permission.CAMERA)

    fun hasMicrophonePermission(): Boolean = hasPermission(Manifest.permission.RECORD_AUDIO)

    /**
     * True only for PERMISSION_GRANTED; any other result counts as missing.
     */
    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * intent without installing a listener. When no such intent exists, both values are null.
     */
    private fun readBattery(): Pair<Int?, Boolean?> {
        val intent = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null to null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Missing extras default to -1, which gives a null percentage. For example, level 45 with
        // scale 50 gives 4500/50 = 90; the result is truncated, not rounded.
        val percentage = if (level >= 0 && scale > 0) ((level * 100f) / scale).toInt() else null
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery counts as charging. A missing status (-1) gives false rather than null,
        // so charging is non-null whenever an intent was found.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        return percentage to charging
    }

    /**
     * A null field here means that layer could not be determined, which differs from a definite
     * false.
     */
    private data class ConnectivityLayers(
        val connectivity: String?,
        val wifiConnected: Boolean?,
        val internetAvailable: Boolean?
    )

    /**
     * Falls back in steps. With no ConnectivityManager every field is null; with no active network
     * the result is "none" with false for both flags; with no capabilities it is "unknown" with
     * null flags.
     */
    private fun readConnectivityLayers(): ConnectivityLayers {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return ConnectivityLayers(null, null, null)
        val network = manager.activeNetwork ?: return ConnectivityLayers("none", false, false)
        val capabilities = manager.getNetworkCapabilities(network) ?: return ConnectivityLayers("unknown", null, null)
        /**
         * Wi-Fi is tested first, so a network reporting several transports is labelled wifi.
         */
        val connectivity = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        /**
         * Internet counts as available only when the network is both internet-capable and
         * validated. A network that declares internet but has not passed validation, such as one
         * behind a captive portal, reports false.
         */
        return ConnectivityLayers(
            connectivity = connectivity,
            wifiConnected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            internetAvailable = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        )
    }

}
