/*
 * Builds the process-wide object graph and exposes it through the static get(). onCreate sets
 * instance first. It then creates, in order, the identity store, an HTTP client that reads
 * credential and device UID from the store, the API and both repositories, kiosk policy, the
 * updater, sleep mode and the LiveKit controller, so each object is built after the ones it takes.
 * Reading a lateinit member before onCreate throws, and so does get() until instance is set.
 */
package com.sysalix.app

import android.app.Application
import android.util.Log
import com.sysalix.app.core.auth.DeviceAccessMonitor
import com.sysalix.app.core.auth.DeviceIdentityStore
import com.sysalix.app.core.network.HttpClientFactory
import com.sysalix.app.data.api.SysaLixApi
import com.sysalix.app.data.repository.DeviceRepository
import com.sysalix.app.data.repository.SysaLixRepository
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.kiosk.KioskPolicyManager
import com.sysalix.app.media.livekit.LiveKitSessionController
import com.sysalix.app.media.sleep.SleepModeCoordinator
import com.sysalix.app.update.AppUpdateCoordinator
import java.util.UUID

class SysaLixApp : Application() {
    lateinit var identityStore: DeviceIdentityStore
        private set
    lateinit var api: SysaLixApi
        private set
    lateinit var deviceRepository: DeviceRepository
        private set
    lateinit var repository: SysaLixRepository
        private set
    lateinit var kioskPolicy: KioskPolicyManager
        private set
    lateinit var appUpdater: AppUpdateCoordinator
        private set
    lateinit var liveKitController: LiveKitSessionController
        private set
    lateinit var sleepMode: SleepModeCoordinator
        private set

    /** Unique per Application instance (changes when Android restarts the app process). */
    val processId: String = UUID.randomUUID().toString().replace("-", "").take(8)
    /**
     * Created during construction rather than in onCreate.
     */
    val accessMonitor = DeviceAccessMonitor()
    @Volatile var sessionRole: DeviceRole? = null

    override fun onCreate() {
        super.onCreate()
        // Set first, so code reached during the construction below can already call get().
        instance = this
        identityStore = DeviceIdentityStore(this)
        // Passed as lambdas, so the values are read from identityStore each time they are invoked
        // rather than fixed here.
        val client = HttpClientFactory.create(
            credentialProvider = { identityStore.getDeviceCredential() },
            deviceUidProvider = { identityStore.getDeviceUid() },
        )
        api = SysaLixApi(client) { identityStore.getBackendBaseUrl() }
        deviceRepository = DeviceRepository(api, identityStore)
        repository = SysaLixRepository(api, identityStore)
        kioskPolicy = KioskPolicyManager(this)
        // The download client is derived from the same HTTP client used by the API.
        appUpdater = AppUpdateCoordinator(
            appContext = this,
            downloadClient = AppUpdateCoordinator.downloadClient(client),
            kioskPolicy = kioskPolicy,
            backendBaseUrl = { identityStore.getBackendBaseUrl() },
        )
        // Assigned only after appUpdater exists, because the callback refers to it.
        kioskPolicy.onLockTaskReleased = {
            appUpdater.abandonOpenInstallSessions()
        }
        // Passes sessionRole as a lambda, so sleep mode sees the current role and not its value at
        // startup.
        sleepMode = SleepModeCoordinator(this) { sessionRole }
        liveKitController =
            LiveKitSessionController(
                context = this,
                repository = repository,
                accessMonitor = accessMonitor,
                sleepMode = sleepMode,
                kiosk = kioskPolicy,
                updater = appUpdater,
            )
        // session=0 together with reason=process_start marks the start of a new process under this
        // processId.
        Log.i(
            "SysaLixConnection",
            "process=$processId session=0 reason=process_start version=1.3.4 code=1003004",
        )
        Log.i(
            "SysaLixUpdate",
            "process start version=1.3.4 code=1003004",
        )
    }

    /**
     * Called from the access gate's dismiss action only when AccessState.shouldClearCredential
     * approves.
     */
    fun clearCredentialAfterRevocation() {
        repository.clearEnrolment()
    }

    companion object {
        @Volatile
        private var instance: SysaLixApp? = null

        /**
         * Throws until onCreate has run. MainActivity wraps its lifecycle-hook calls in
         * runCatching for that reason.
         */
        fun get(): SysaLixApp {
            return instance ?: throw IllegalStateException("SysaLixApp not initialized")
        }
    }
}
