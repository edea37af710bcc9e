package com.sysalix.app.domain.model

object DeviceShellSnapshotMapper {
    /**
     * Returns null for UNKNOWN, so only host and guest profiles produce a snapshot.
     */
    fun fromProfile(profile: DeviceProfile): DeviceShellSnapshot? {
        if (profile.role != DeviceRole.HOST && profile.role != DeviceRole.GUEST) {
            return null
        }
        return DeviceShellSnapshot(
            role = profile.role,
            publicId = profile.publicId,
            displayName = profile.displayName,
            networkName = profile.network.name,
            networkPublicId = profile.network.publicId,
            kioskEnabled = profile.kioskEnabled,
            advancedSettingsPinConfigured = profile.network.advancedSettingsPinConfigured,
        )
    }

    /**
     * Builds a placeholder profile from a snapshot; fields the snapshot lacks keep
     * empty or default values.
     */
    fun toPlaceholderProfile(snapshot: DeviceShellSnapshot, deviceUid: String): DeviceProfile {
        // Arguments without names bind by DeviceProfile's constructor order, so reordering its
        // parameters silently shifts these values. The network's kioskDefaultEnabled is always true here, while
        // the device's flag comes from the snapshot.
        return DeviceProfile(
            "",
            deviceUid,
            snapshot.publicId,
            snapshot.displayName,
            snapshot.role,
            true,
            null,
            true,
            true,
            false,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            false,
            null,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            snapshot.kioskEnabled,
            network = NetworkInfo(
                id = "",
                name = snapshot.networkName,
                publicId = snapshot.networkPublicId,
                slug = "",
                isActive = true,
                kioskDefaultEnabled = true,
                advancedSettingsPinConfigured = snapshot.advancedSettingsPinConfigured,
            ),
            member = MemberInfo(
                "",
                snapshot.displayName,
                snapshot.role,
                true,
                false,
                false,
            ),
            hostConfigured = false,
            hostDisplayName = null,
        )
    }
}
