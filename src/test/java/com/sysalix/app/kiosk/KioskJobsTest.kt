/*
 * Exercises the app's kiosk policy under Robolectric with a device enrolled as a Guest on a
 * StandInServer. Kiosk mode is switched on the server's admin endpoint, and the profile is then
 * fetched and applied, as the app does at start. The app becomes device owner only when a test
 * calls becomeDeviceOwner on the shadow DevicePolicyManager, so tests first see what happens
 * without ownership and then with it. The checks cover boot relaunch, Lock Task packages, user
 * restrictions, the maintenance exit with its alarm, opening settings screens, and failure
 * messages.
 */
package com.sysalix.app.kiosk

import android.app.Activity
import android.app.AlarmManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.PowerManager
import android.os.UserManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.sysalix.app.MainActivity
import com.sysalix.app.SysaLixApp
import com.sysalix.app.postAdmin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sysalix.standin.SetupCodeSpec
import sysalix.standin.StandInBackend
import sysalix.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = SysaLixApp::class)
class KioskJobsTest {
    /**
     * These come from the application context, so kiosk state persists across every call within
     * one test.
     */
    private val app = ApplicationProvider.getApplicationContext<SysaLixApp>()
    private val kiosk = app.kioskPolicy
    private val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Set only by enrol, which every test calls first; stopServer relies on that.
     */
    private lateinit var server: StandInServer

    /** Enrols the tablet as a Guest against the backend stand-in, whose network has [advancedPin] (empty: none). */
    private fun enrol(advancedPin: String = "1234") {
        val codes = listOf(SetupCodeSpec("GAAAA22222", "GUEST", "Ann", "Home"))
        server = StandInServer(StandInBackend(codes, advancedPin, kioskExitPin = "4321")).start()
        app.identityStore.setBackendBaseUrl(server.baseUrl)
        runBlocking { app.repository.enrol("GAAAA22222") }
    }

    @After
    fun stopServer() = server.stop()

    /** Kiosk mode set in the control panel (the stand-in's admin surface), then the profile as the start fetches and applies it. */
    private fun applyKioskFromBackend(enabled: Boolean) {
        // Posting the flag only changes the server; applying a freshly fetched profile is what
        // updates the local kiosk state.
        server.postAdmin("kiosk", """{"device_uid":"${server.backend.devices.single().uid}","enabled":$enabled}""")
        kiosk.applyProfile(runBlocking { app.deviceRepository.fetchProfile() })
    }

    private fun becomeDeviceOwner() {
        // Marks the app's admin component as device owner in the shadow DevicePolicyManager.
        shadowOf(dpm).setDeviceOwner(kiosk.adminComponent())
    }

    private fun resumedActivity(): Activity =
        Robolectric.buildActivity(Activity::class.java).setup().get().also { kiosk.onActivityResumed(it) }

    private fun settingsApp(action: String) {
        // Registers a settings activity that resolves for this action, so the open calls have a
        // target; without it they return the unavailable message instead.
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings\$Screen" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action), info)
    }

    @Test
    fun bootAndPackageReplaceRelaunchOnlyWhileTheKioskIsInForce() {
        enrol()
        applyKioskFromBackend(true)
        // Kiosk is enabled but the app is not device owner, so boot starts nothing.
        KioskBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedActivity)

        becomeDeviceOwner()
        // As device owner with kiosk on, a package replace relaunches MainActivity as a home
        // activity.
        KioskBootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        assertTrue(launch.hasCategory(Intent.CATEGORY_HOME))

        applyKioskFromBackend(false)
        // Once kiosk is disabled, even a locked boot starts nothing.
        KioskBootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun profileAppliesTheDedicatedPolicyAndLockTaskOnceDeviceOwner() {
        enrol()
        val activity = resumedActivity()
        applyKioskFromBackend(true)
        // Without device ownership, an enabled profile neither starts Lock Task nor offers an
        // exit.
        assertFalse(kiosk.state.value.lockTaskActive)
        assertFalse(kiosk.state.value.exitAvailable)

        // Provisioning makes SysaLix Device Owner: the admin-enabled broadcast applies the stored profile.
        becomeDeviceOwner()
        // The admin-enabled broadcast applies the stored profile: only the app's package is
        // allowed in Lock Task, and factory reset and safe boot are disallowed.
        SysaLixDeviceAdminReceiver().onReceive(app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(kiosk.adminComponent()))
        val users = app.getSystemService(Context.USER_SERVICE) as UserManager
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
        val state = kiosk.state.value
        assertTrue(state.lockTaskActive)
        assertTrue(state.kioskActive)
        assertTrue(state.persistentHomeObserved)
        assertTrue(state.exitAvailable)
        // Entering is not offered while the kiosk is already active.
        assertFalse(state.enterKioskAvailable)
    }

    @Test
    fun exitOpensMaintenanceWithAnAlarmThatEndsItAndRelaunchesThenEnterLocksAgain() {
        enrol()
        becomeDeviceOwner()
        val activity = resumedActivity()
        applyKioskFromBackend(true)
        assertTrue(kiosk.state.value.kioskActive)

        // Exit opens maintenance: Lock Task ends, its package list is emptied, and entering is
        // offered again.
        val exit = kiosk.exitKiosk(activity)
        assertTrue(exit.success)
        assertEquals(KioskTransitionResult.Kind.Exit, exit.kind)
        assertTrue(kiosk.state.value.maintenanceActive)
        assertTrue(kiosk.state.value.enterKioskAvailable)
        assertFalse(kiosk.state.value.lockTaskActive)
        assertArrayEquals(emptyArray<String>(), dpm.getLockTaskPackages(kiosk.adminComponent()))
        val alarm = shadowOf(alarms).peekNextScheduledAlarm()!!
        // The alarm must fire after at least 14 minutes and no later than MAINTENANCE_WINDOW_MS;
        // the lower bound allows for time that passes during the test.
        val fifteenMinutes = alarm.triggerAtMs - System.currentTimeMillis()
        assertTrue(fifteenMinutes in 14 * 60_000L..KioskPolicyManager.MAINTENANCE_WINDOW_MS)

        // Enter again from the drawer while maintenance runs.
        val enter = kiosk.enterKiosk(activity)
        assertTrue(enter.success)
        assertTrue(kiosk.state.value.kioskActive)
        // Entering again cancels the maintenance alarm.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm())

        // Exit again, leave SysaLix, let the window run out: the alarm broadcast relaunches it.
        kiosk.exitKiosk(activity)
        // Pausing the activity means the app is no longer in the foreground when the window ends.
        kiosk.onActivityPaused(activity)
        // The wall clock cannot be advanced here: the stored deadline is moved to just past.
        app.getSharedPreferences("sysalix_kiosk", Context.MODE_PRIVATE).edit()
            .putLong("maintenance_until_ms", System.currentTimeMillis() - 1).commit()
        // Fires the alarm's PendingIntent and runs the main looper so that its receiver handles
        // it; the expired deadline then ends maintenance and relaunches MainActivity.
        shadowOf(alarms).peekNextScheduledAlarm()!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(kiosk.isMaintenanceWindowActive())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun networkAndBatterySettingsOpenTheirScreenOrSayWhyNot() {
        enrol()
        becomeDeviceOwner()
        resumedActivity()
        applyKioskFromBackend(true)

        // No settings activity is registered yet, so the call returns the reason and starts
        // nothing.
        assertEquals(
            "Wi-Fi settings aren't available on this tablet right now. SysaLix stayed in kiosk.",
            kiosk.openWifiSettings(app),
        )
        settingsApp(Settings.Panel.ACTION_WIFI)
        // Null means the screen was opened: the Wi-Fi panel action was started.
        assertNull(kiosk.openWifiSettings(app))
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).nextStartedActivity.action)
        // In Lock Task the settings app is allowlisted while it is open.
        assertArrayEquals(arrayOf(app.packageName, "com.android.settings"), dpm.getLockTaskPackages(kiosk.adminComponent()))

        assertEquals(
            "Mobile network settings aren't available on this tablet right now. SysaLix stayed in kiosk.",
            kiosk.openCellularSettings(app),
        )
        // The cellular screen needs both the telephony feature and a resolvable activity.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        settingsApp(Settings.ACTION_NETWORK_OPERATOR_SETTINGS)
        assertNull(kiosk.openCellularSettings(app))
        assertEquals(Settings.ACTION_NETWORK_OPERATOR_SETTINGS, shadowOf(app).nextStartedActivity.action)

        assertEquals(
            "Battery optimisation settings aren't available on this tablet right now. SysaLix stayed in kiosk.",
            kiosk.openBatteryOptimizationExemption(app),
        )
        val request = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "RequestIgnore" }
        }
        // The exemption request resolves only for this exact intent, which carries the app's
        // package URI.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(android.net.Uri.parse("package:${app.packageName}")),
            request,
        )
        assertNull(kiosk.openBatteryOptimizationExemption(app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        assertEquals("package:${app.packageName}", started.dataString)
        // Once the power manager reports the app as already exempt, the call returns null without
        // starting anything, and the snapshot records the exemption.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(app.packageName, true)
        assertNull(kiosk.openBatteryOptimizationExemption(app))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(kiosk.snapshot().batteryOptimisationExempt)
    }

    @Test
    fun transitionsNeedDeviceOwnerAndConfigurationExitNeedsThePinAndDisablingReleasesTheLock() {
        // This network has no advanced PIN.
        enrol(advancedPin = "")
        val activity = resumedActivity()
        // Without device ownership, both transitions fail with DEVICE_OWNER_MISSING.
        assertEquals(KioskStatusUi.DEVICE_OWNER_MISSING, kiosk.exitKiosk(activity).message)
        assertEquals(KioskStatusUi.DEVICE_OWNER_MISSING, kiosk.enterKiosk(activity).message)

        becomeDeviceOwner()
        applyKioskFromBackend(false)
        // As owner but with kiosk disabled, both transitions fail and no maintenance window opens.
        assertEquals(KioskStatusUi.EXIT_FAILED, kiosk.exitKiosk(activity).message)
        assertEquals(KioskStatusUi.ENTER_FAILED, kiosk.enterKiosk(activity).message)
        assertFalse(kiosk.isMaintenanceWindowActive())

        applyKioskFromBackend(true)
        assertTrue(kiosk.state.value.kioskActive)
        // With no advanced PIN configured, no exit is offered, unlike the earlier test whose
        // network has a PIN.
        assertFalse(kiosk.state.value.exitAvailable)

        // Turning the configuration off releases Lock Task and empties the allowed packages.
        kiosk.applyConfigured(false)
        assertFalse(kiosk.state.value.lockTaskActive)
        assertArrayEquals(emptyArray<String>(), dpm.getLockTaskPackages(kiosk.adminComponent()))
    }
}
