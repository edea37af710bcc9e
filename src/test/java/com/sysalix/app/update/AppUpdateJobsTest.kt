package com.sysalix.app.update

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysalix.app.SysaLixApp
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.postAdmin
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import sysalix.standin.SetupCodeSpec
import sysalix.standin.StandInBackend
import sysalix.standin.StandInServer

/**
 * The offer and the APK come from the backend stand-in (stubs/) with the backend URL setting pointed at it. The test APK
 * (test resources, made by make-test-apk.sh) is parsed by the framework here; only its signature check
 * cannot run under Robolectric, so its signer is handed to the package manager's archive shadow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SysaLixApp::class)
class AppUpdateJobsTest {
    private val app = ApplicationProvider.getApplicationContext<SysaLixApp>()
    private val updater = app.appUpdater
    private val installer = app.packageManager.packageInstaller
    private val apk = javaClass.getResourceAsStream("/update/SysaLix-1.3.5.apk")!!.readBytes()
    private val sha = ApkDownloader.sha256Hex(File.createTempFile("offer", ".apk").apply { writeBytes(apk) })
    private val downloads = File.createTempFile("downloads", "").apply { delete(); mkdirs() }
    private val server = StandInServer(
        StandInBackend(listOf(SetupCodeSpec("GAAAA22222", "GUEST", "Anna", "Sunrise")), "1234", "4321"),
        downloads = downloads,
    )
    private lateinit var base: String

    @Before
    fun serveTheApkAndSignTheInstalledApp() {
        File(downloads, "SysaLix-1.3.5.apk").writeBytes(apk)
        server.start()
        base = server.baseUrl.removeSuffix("/")
        app.identityStore.setBackendBaseUrl(server.baseUrl)
        val signer = SigningInfo().also {
            shadowOf(it).setSignatures(arrayOf(Signature(javaClass.getResourceAsStream("/update/test-signer.der")!!.readBytes())))
        }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signer
        val target = File(File(app.noBackupFilesDir, "apk-updates"), "SysaLix-1.3.5.apk")
        val parsed = File.createTempFile("parse", ".apk").apply { writeBytes(apk) }
        val archive = app.packageManager.getPackageArchiveInfo(parsed.path, 0)!!.apply { signingInfo = signer }
        shadowOf(app.packageManager).setPackageArchiveInfo(target.path, archive)
        ShadowStatFs.registerStats(target.parentFile!!, 100_000, 100_000, 100_000)
    }

    @After
    fun stopServer() {
        app.liveKitController.dispose()
        server.stop()
    }

    private fun becomeDeviceOwner() {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(app.kioskPolicy.adminComponent())
    }

    private fun offer(
        url: String = "$base/downloads/android/SysaLix-1.3.5.apk",
        versionCode: Int = 1003005,
        sha256: String = sha,
    ) = AppUpdatePolicy.Offer(
        installWhenSafe = true,
        release = AppUpdatePolicy.Release("1.3.5", versionCode, app.packageName, url, sha256, apk.size.toLong()),
    )

    /** Runs the main looper (broadcasts) until [done] holds, for 10 s at the most. */
    private fun runMainLooperUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs the main looper until the report reaches [state]. */
    private fun awaitState(state: String): AppUpdateReport {
        runMainLooperUntil { updater.report.value.state == state }
        return updater.report.value.also { assertEquals(state, it.state) }
    }

    /** Applies [offer] as a poll would and waits for the report its evaluation ends in. */
    private fun evaluate(offer: AppUpdatePolicy.Offer, state: String, error: String) {
        updater.applyOffer(offer)
        runBlocking {
            updater.tick()
            withTimeout(10_000) { updater.report.first { it.state == state && it.lastError == error } }
        }
    }

    private fun awaitSession(): PackageInstaller.SessionInfo {
        val until = System.currentTimeMillis() + 10_000
        while (installer.allSessions.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        // first(): a tick launched by an earlier offer may commit a second session once the gate opens.
        return installer.allSessions.first()
    }

    @Test
    fun newerOfferIsDownloadedVerifiedInstalledAndReportedWithTheHeartbeat() {
        becomeDeviceOwner()
        runBlocking { app.repository.enrol("GAAAA22222") }
        val release = """{"version_name":"1.3.5","version_code":1003005,"package_name":"${app.packageName}",""" +
            """"download_url":"$base/downloads/android/SysaLix-1.3.5.apk","sha256":"$sha","file_size":${apk.size}}"""
        server.postAdmin("update-offer", """{"offer":{"install_when_safe":true,"release":$release}}""")
        // As the view models do after a profile fetch.
        updater.applyOffer(runBlocking { app.deviceRepository.fetchProfile() }.androidUpdate)
        val session = awaitSession()
        assertEquals(app.packageName, session.appPackageName)
        // Robolectric's session answers the commit with a status broadcast that has no extras: the receiver
        // counts a missing status as a failure.
        assertEquals("install failed (1)", awaitState(AppUpdatePolicy.STATE_FAILED).lastError)

        // The system's answers: the status extras filled into the PendingIntent the session was committed with.
        val committed = PendingIntent.getBroadcast(
            app,
            session.sessionId,
            Intent(app, AppUpdateInstallReceiver::class.java)
                .setAction(AppUpdateInstallReceiver.ACTION_INSTALL_STATUS).setPackage(app.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        fun answer(status: Int) = committed.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals("pending_user_action", awaitState(AppUpdatePolicy.STATE_DEFERRED).lastError)
        answer(PackageInstaller.STATUS_SUCCESS)
        assertEquals("", awaitState(AppUpdatePolicy.STATE_IDLE).lastError)

        // The session's first heartbeat carries the outcome; the backend no longer offers the installed release.
        val device = server.backend.devices.single()
        synchronized(server.backend) { device.updateOffer = null }
        val lease = app.liveKitController.claimSessionOwner()
        CoroutineScope(Dispatchers.Main).launch { app.liveKitController.startSession(DeviceRole.GUEST, lease) }
        runMainLooperUntil { synchronized(server.backend) { device.lastHealth } != null }
        val health = { key: String -> synchronized(server.backend) { device.lastHealth!![key]?.jsonPrimitive?.contentOrNull } }
        assertEquals("idle", health("apk_update_state"))
        assertEquals("1.3.5", health("apk_update_available_version"))
        assertTrue(health("apk_update_last_attempt_at") != null)
    }

    @Test
    fun offersRefusedByTheRulesInstallNothing() {
        becomeDeviceOwner()
        evaluate(offer(url = "http://elsewhere.invalid/downloads/android/SysaLix-1.3.5.apk"), AppUpdatePolicy.STATE_FAILED, "untrusted APK URL")
        evaluate(offer(versionCode = 1003004), AppUpdatePolicy.STATE_IDLE, "")
        evaluate(offer(url = "$base/files/SysaLix-1.3.5.apk"), AppUpdatePolicy.STATE_FAILED, "untrusted APK URL")
        evaluate(offer(sha256 = "0".repeat(64)), AppUpdatePolicy.STATE_FAILED, "checksum mismatch")
        // Last, so that no tick still queued from an earlier offer evaluates it as device owner.
        shadowOf(app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).setDeviceOwner(null)
        evaluate(offer(), AppUpdatePolicy.STATE_IDLE, "")
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test
    fun installWaitsForTheSafetyGateAndGoesOnAfter() {
        becomeDeviceOwner()
        updater.safety.setHost(busy = false, ringing = true, emergency = false)
        evaluate(offer(), AppUpdatePolicy.STATE_DEFERRED, "call_busy")
        updater.safety.setHost(busy = false, ringing = false, emergency = false)
        updater.safety.setGuest(emergencyIncoming = false, emergencyActive = true, callBusy = false)
        evaluate(offer(), AppUpdatePolicy.STATE_DEFERRED, "emergency_active")
        assertTrue(installer.allSessions.isEmpty())

        updater.safety.setGuest(emergencyIncoming = false, emergencyActive = false, callBusy = false)
        updater.applyOffer(offer())
        assertEquals(app.packageName, awaitSession().appPackageName)
    }
}
