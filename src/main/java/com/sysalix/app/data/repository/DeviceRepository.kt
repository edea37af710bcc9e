/*
 * Decides where the app should open for this device and keeps a shell snapshot of the last fetched
 * profile in the identity store. resolveDestination and fetchProfile call the device-me endpoint
 * on the IO dispatcher, and both store a snapshot through rememberShell once a profile maps
 * successfully. cachedProfile and cachedRole read that snapshot back, which the unreachable path
 * relies on when the server can't be reached. The device uid lives in the same store and is
 * trimmed before it is saved.
 */
package com.sysalix.app.data.repository

import com.sysalix.app.core.auth.AccessState
import com.sysalix.app.core.auth.DeviceIdentityStore
import com.sysalix.app.data.api.ApiException
import com.sysalix.app.data.api.SysaLixApi
import com.sysalix.app.domain.model.AppDestination
import com.sysalix.app.domain.model.DevDeviceOption
import com.sysalix.app.domain.model.DeviceProfile
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.domain.model.DeviceShellSnapshotMapper
import com.sysalix.app.domain.model.EnrolledDestinationPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceRepository(
    private val api: SysaLixApi,
    private val identityStore: DeviceIdentityStore,
) {
    fun savedUid(): String? = identityStore.getDeviceUid()

    fun saveUid(uid: String) {
        identityStore.setDeviceUid(uid.trim())
    }

    fun clearUid() = identityStore.clearDeviceUid()

    /**
     * An unenrolled device goes to Setup without any network call. A reply with ok false goes to
     * Blocked, and otherwise the profile's role picks the destination. An ApiException is
     * classified first. If the policy maps the verdict to a destination, that destination is
     * returned, and the enrolment is cleared when AccessState says so. If the verdict maps to
     * null, or any other exception occurs, the cached role and the error message decide the
     * offline destination.
     */
    suspend fun resolveDestination(): AppDestination = withContext(Dispatchers.IO) {
        if (!identityStore.isEnrolled()) {
            return@withContext AppDestination.Setup
        }
        try {
            val me = api.deviceMe()
            if (!me.ok) {
                return@withContext AppDestination.Blocked
            }
            val profile = me.toDomain()
            rememberShell(profile)
            EnrolledDestinationPolicy.destinationForRole(profile.role)
        } catch (e: ApiException) {
            val verdict = AccessState.classify(e)
            val destination = EnrolledDestinationPolicy.destinationFor(verdict)
            if (destination != null) {
                if (AccessState.shouldClearCredential(verdict)) {
                    identityStore.clearEnrolment()
                }
                destination
            } else {
                EnrolledDestinationPolicy.whenUnreachable(
                    cachedRole = cachedRole(),
                    message = e.message ?: "Unable to reach SysaLix.",
                )
            }
        } catch (e: Exception) {
            EnrolledDestinationPolicy.whenUnreachable(
                cachedRole = cachedRole(),
                message = e.message ?: "Unable to reach SysaLix.",
            )
        }
    }

    /**
     * Unlike resolveDestination, this lets API and mapping exceptions reach the caller, and the
     * snapshot is only updated after mapping succeeds.
     */
    suspend fun fetchProfile(): DeviceProfile = withContext(Dispatchers.IO) {
        val profile = api.deviceMe().toDomain()
        rememberShell(profile)
        profile
    }

    /**
     * Returns null when no snapshot has been stored yet. A missing uid is passed on as an empty
     * string.
     */
    fun cachedProfile(): DeviceProfile? =
        identityStore.shellSnapshot?.let { snapshot ->
            DeviceShellSnapshotMapper.toPlaceholderProfile(
                snapshot,
                identityStore.getDeviceUid().orEmpty(),
            )
        }

    fun cachedRole(): DeviceRole? =
        identityStore.shellSnapshot?.role

    private fun rememberShell(profile: DeviceProfile) {
        identityStore.shellSnapshot = DeviceShellSnapshotMapper.fromProfile(profile)
    }

    suspend fun listDevDevices(): List<DevDeviceOption> = withContext(Dispatchers.IO) {
        api.listDevDevices().devices.map { it.toDomain() }
    }
}
