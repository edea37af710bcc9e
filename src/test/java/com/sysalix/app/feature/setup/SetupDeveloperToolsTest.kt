/*
 * Drives SetupViewModel against a StandInServer under Robolectric through the developer tools:
 * pointing the app at the server's URL, enrolling, listing debug devices, and binding a device UID
 * first while access is refused and then while it is allowed. Each call starts asynchronous work,
 * so every step is followed by awaitMain before the state or the identity store is read. The steps
 * build on one another: the UID bound at the end is the one created by the enrolment.
 */
package com.sysalix.app.feature.setup

import android.os.Looper
import com.sysalix.app.SysaLixApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sysalix.standin.SetupCodeSpec
import sysalix.standin.StandInBackend
import sysalix.standin.StandInServer

/** The developer tools of the Setup screen through [SetupViewModel] against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SetupDeveloperToolsTest {
    /**
     * Each test instance starts its own server when it is constructed, and stop() shuts it down
     * after the test.
     */
    private val server = StandInServer(
        StandInBackend(listOf(SetupCodeSpec("GAAAA22222", "GUEST", "Anna", "Sunrise")), "1234", "4321"),
    ).start()

    @After
    fun stop() = server.stop()

    /**
     * Pumps the main looper so that the model's main-thread work keeps running, polling every 10
     * ms for up to 10 s; after that, the final assert fails the test if the condition never held.
     */
    private fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun applyTheBackendUrlListTheDevicesAndBindAUid() {
        val model = SetupViewModel()
        val store = SysaLixApp.get().identityStore
        model.onBackendUrlChange(server.baseUrl)
        model.applyBackendUrlAndReload()
        awaitMain { !model.state.value.loadingDevices }
        // Applying the URL must also persist it to the identity store.
        assertEquals(model.state.value.backendUrl, store.getBackendBaseUrl())

        // A lower-case code with a dash is accepted, since the enrolment below ends with a stored
        // UID.
        model.onSetupCodeChange("gaaaa-22222")
        model.enrol { }
        awaitMain { !model.state.value.enrolling }
        val uid = store.getDeviceUid()!!
        model.reloadDebugDevices()
        awaitMain { model.state.value.devices.isNotEmpty() }
        // Only the device just enrolled is listed, under its stored UID.
        assertEquals(listOf(uid), model.state.value.devices.map { it.deviceUid })

        // The bind keeps a UID only when the profile fetch succeeds: refused, it shows the error and keeps none.
        val device = server.backend.devices.single()
        // Revoking the device makes the backend refuse its profile fetch.
        device.revoked = "access_denied"
        model.bindUid(uid) { }
        awaitMain { !model.state.value.binding }
        assertNotNull(model.state.value.error)
        assertNull(store.getDeviceUid())
        device.revoked = null
        var bound = false
        // Spaces around the UID are allowed: the bind still ends with the bare UID stored.
        model.onManualUidChange(" $uid ")
        model.bindUid(model.state.value.manualUid) { bound = true }
        awaitMain { bound }
        assertEquals(uid, store.getDeviceUid())
    }
}
