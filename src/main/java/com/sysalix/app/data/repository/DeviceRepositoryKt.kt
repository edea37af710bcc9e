@file:JvmName("DeviceRepositoryKt")

package com.sysalix.app.data.repository

import com.sysalix.app.data.api.AndroidUpdateOfferDto
import com.sysalix.app.data.api.DevDeviceDto
import com.sysalix.app.data.api.DeviceMeDto
import com.sysalix.app.domain.model.DevDeviceOption
import com.sysalix.app.domain.model.DeviceProfile
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.domain.model.GuestHostReceiveFeature
import com.sysalix.app.domain.model.MemberInfo
import com.sysalix.app.domain.model.NetworkInfo
import com.sysalix.app.update.AppUpdatePolicy

/**
 * Throws IllegalArgumentException when network, member, deviceId or deviceUid is null, so a
 * partial reply fails the whole mapping rather than producing a profile.
 * DeviceRepository.fetchProfile passes this failure to its caller, while resolveDestination's
 * general catch turns it into the unreachable path. A null displayName becomes an empty string.
 * For example, a nested network name of "  " with a top-level networkName of "Home" yields "Home",
 * and if both are absent it yields "".
 */
fun DeviceMeDto.toDomain(): DeviceProfile {
    val net = requireNotNull(network) { "network missing" }
    val mem = requireNotNull(member) { "member missing" }
    // Null host receive flags default to true. hostReceivePrefsAvailable gets the raw nullable flag,
    // so it can tell an absent flag apart from an explicit true. A blank nested network name or
    // public id falls back to the top-level field, and then to an empty string.
    return DeviceProfile(
        deviceId = requireNotNull(this.deviceId),
        deviceUid = requireNotNull(this.deviceUid),
        publicId = this.publicId,
        displayName = displayName.orEmpty(),
        role = DeviceRole.fromApi(role),
        isEnabled = isEnabled,
        provisioningStatus = provisioningStatus,
        cameraEnabled = cameraEnabled,
        microphoneEnabled = microphoneEnabled,
        cameraIntent = cameraIntent,
        audioIntent = audioIntent,
        cameraOffRemainingSeconds = cameraOffRemainingSeconds,
        audioOffRemainingSeconds = audioOffRemainingSeconds,
        cameraDisabledUntil = cameraDisabledUntil,
        audioDisabledUntil = audioDisabledUntil,
        cameraOffPresetMinutes = cameraOffPresetMinutes,
        audioOffPresetMinutes = audioOffPresetMinutes,
        paused = paused,
        pauseRemainingSeconds = pauseRemainingSeconds,
        remoteVideoAllowed = remoteVideoAllowed,
        hostVideoIncomingEnabled = hostVideoIncomingEnabled ?: true,
        hostVideoIncomingEffective = hostVideoIncomingEffective,
        hostAudioIncomingEnabled = hostAudioIncomingEnabled ?: true,
        hostReceivePrefsAvailable = GuestHostReceiveFeature.menusVisible(
            apiFeatures = api?.features,
            hostVideoIncomingEnabled = hostVideoIncomingEnabled,
        ),
        hostEmergencyIncomingAudioOverride = hostEmergencyIncomingAudioOverride,
        kioskEnabled = kioskEnabled,
        kioskDeviceOwnerReported = kioskDeviceOwnerReported,
        kioskLockTaskActive = kioskLockTaskActive,
        kioskLastReportedAt = kioskLastReportedAt,
        network = NetworkInfo(
            id = net.id,
            name = net.name.ifBlank { this.networkName.orEmpty() },
            publicId = net.publicId.ifBlank { this.networkPublicId.orEmpty() },
            slug = net.slug,
            isActive = net.isActive,
            advancedSettingsPinConfigured = net.advancedSettingsPinConfigured,
            kioskDefaultEnabled = net.kioskDefaultEnabled,
            apkUpdatePolicy = net.apkUpdatePolicy,
        ),
        member = MemberInfo(
            id = mem.id,
            displayName = mem.displayName,
            role = DeviceRole.fromApi(mem.role),
            isActive = mem.isActive,
            canCallHost = mem.canCallHost,
            canEmergencyOverride = mem.canEmergencyOverride,
        ),
        hostConfigured = hostConfigured,
        hostDisplayName = hostDisplayName,
        androidUpdate = androidUpdate?.toUpdateOffer(),
    )
}

/**
 * Copies each field one to one. A null release stays null rather than failing, unlike the required
 * fields in the profile mapping.
 */
fun AndroidUpdateOfferDto.toUpdateOffer(): AppUpdatePolicy.Offer =
    AppUpdatePolicy.Offer(
        policy = policy,
        installWhenSafe = installWhenSafe,
        approvedVersionCode = approvedVersionCode,
        release = release?.let {
            // The version, package, download URL, sha256 and fileSize are passed through
            // unchanged, and this mapping performs no checks on any of them.
            AppUpdatePolicy.Release(
                versionName = it.versionName,
                versionCode = it.versionCode,
                packageName = it.packageName,
                downloadUrl = it.downloadUrl,
                sha256 = it.sha256,
                fileSize = it.fileSize,
            )
        },
    )

/**
 * The DTO's memberName is copied as memberName. The role string goes through the same
 * DeviceRole.fromApi mapping as the profile.
 */
fun DevDeviceDto.toDomain(): DevDeviceOption =
    DevDeviceOption(
        deviceId = deviceId,
        deviceUid = deviceUid,
        displayName = displayName,
        role = DeviceRole.fromApi(role),
        networkName = networkName,
        networkSlug = networkSlug,
        memberName = memberName,
        provisioningStatus = provisioningStatus,
    )
