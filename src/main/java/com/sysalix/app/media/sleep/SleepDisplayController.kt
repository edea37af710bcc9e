package com.sysalix.app.media.sleep

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import com.sysalix.app.kiosk.SysaLixDeviceAdminReceiver
import java.lang.ref.WeakReference

/**
 * Apply-only brightness owner: consumes the sleeping flag and mutates only display state.
 *
 * Two layers: (1) the per-window `screenBrightness`; (2) as Device Owner, the system
 * `screen_brightness` pinned in manual mode. A `ContentObserver` on the brightness settings
 * re-asserts the target after an external change.
 */
object SleepDisplayController {
    const val SLEEP_BRIGHTNESS: Float = KioskBrightnessPolicy.SLEEP_WINDOW_BRIGHTNESS
    const val FULL_BRIGHTNESS: Float = KioskBrightnessPolicy.MAXIMUM_WINDOW_BRIGHTNESS

    private const val TAG = "SysaLixSleep"
    /**
     * Restarted on every drift callback, so a burst of mode and level changes produces one
     * reapply.
     */
    private const val RESTORE_DEBOUNCE_MS = 250L

    /**
     * Weak, so this singleton does not keep a finished activity alive.
     */
    private var boundActivity: WeakReference<Activity>? = null
    private var lastSleeping = false
    private var observerRegistered = false
    /**
     * True only while applyNow runs; onExternalBrightnessChanged ignores callbacks during that
     * time.
     */
    private var applying = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val restoreRunnable = Runnable { applyBound() }

    /** Keep the screen on (or stop doing so) for [activity]. */
    fun keepScreenOn(activity: Activity, enabled: Boolean) {
        if (enabled) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /** Apply brightness for [sleeping] to the kiosk activity [activity] and bind the restore target. */
    fun applyForSleepState(activity: Activity, sleeping: Boolean) {
        lastSleeping = sleeping
        boundActivity = WeakReference(activity)
        val appCtx = activity.applicationContext
        ensureObserver(appCtx)
        applyNow(activity, sleeping)
    }

    /** Drop the observer and clear the bound activity, unless another activity is bound. */
    fun release(activity: Activity?) {
        val bound = boundActivity?.get()
        // A release from an activity that is no longer bound is ignored, so it cannot tear down a
        // newer binding. A null activity always releases.
        if (activity != null && bound != null && bound !== activity) return
        mainHandler.removeCallbacks(restoreRunnable)
        val appCtx = (activity?.applicationContext ?: bound?.applicationContext)
        if (appCtx != null) unregisterObserver(appCtx)
        boundActivity = null
    }

    /** Write the window brightness override, clamped to the sleep..full range. */
    fun applyWindowBrightness(activity: Activity, brightness: Float) {
        val attrs = activity.window.attributes
        // Never a raw 0: the clamp keeps the panel lit.
        attrs.screenBrightness = brightness.coerceIn(SLEEP_BRIGHTNESS, FULL_BRIGHTNESS)
        activity.window.attributes = attrs
    }

    fun clearWindowBrightnessOverride(activity: Activity) {
        val attrs = activity.window.attributes
        // -1 removes the override and lets the window follow the system brightness.
        attrs.screenBrightness = -1f
        activity.window.attributes = attrs
    }

    /** Observer callback: schedules a debounced re-apply when the bound activity has drifted. */
    internal fun onExternalBrightnessChanged() {
        if (applying) return
        val activity = boundActivity?.get() ?: return
        // Only real drift schedules a reapply, so changes that already match the target do not
        // loop.
        if (!needsRestore(activity, lastSleeping)) return
        mainHandler.removeCallbacks(restoreRunnable)
        mainHandler.postDelayed(restoreRunnable, RESTORE_DEBOUNCE_MS)
    }

    private fun applyBound() {
        val activity = boundActivity?.get() ?: return
        applyNow(activity, lastSleeping)
    }

    private fun applyNow(activity: Activity, sleeping: Boolean) {
        applying = true
        try {
            applyWindowBrightness(activity, KioskBrightnessPolicy.windowBrightness(sleeping))
            applyDeviceOwnerSystemBrightness(activity.applicationContext, sleeping)
        } finally {
            applying = false
        }
    }

    /**
     * True when the window brightness no longer matches the target, or, as Device Owner, when the
     * system level or brightness mode has drifted.
     */
    private fun needsRestore(activity: Activity, sleeping: Boolean): Boolean {
        val windowBrightness = activity.window.attributes.screenBrightness
        if (!KioskBrightnessPolicy.windowMatchesTarget(windowBrightness, sleeping)) return true
        val current = readRawSystemBrightness(activity)
        // System settings can only be repaired as Device Owner.
        if (KioskBrightnessPolicy.needsSystemRestore(current, sleeping)) {
            // When the level has drifted, the mode is not checked here; the reapply pins both
            // anyway.
            return isDeviceOwner(activity)
        }
        val mode = readBrightnessMode(activity)
        val deviceOwner = isDeviceOwner(activity)
        return deviceOwner && KioskBrightnessPolicy.needsManualModeRestore(mode)
    }

    // Pins manual mode and the absolute system level; only runs as Device Owner on API 28+.
    private fun applyDeviceOwnerSystemBrightness(context: Context, sleeping: Boolean) {
        // setSystemSetting needs API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        if (!isDeviceOwner(context)) return
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, SysaLixDeviceAdminReceiver::class.java)
        // For example, "76" while sleeping and "255" while awake.
        val level = KioskBrightnessPolicy.systemBrightness(sleeping).toString()
        try {
            // Mode first (manual), then the level.
            dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS_MODE, "0")
            dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS, level)
        } catch (t: Throwable) {
            Log.w(TAG, "Device Owner brightness pin failed: ${t.message}")
        }
    }

    /**
     * A single observer watches both the level and the mode URIs, and it is registered once until
     * unregistered.
     */
    private fun ensureObserver(context: Context) {
        if (observerRegistered) return
        val resolver = context.applicationContext.contentResolver
        resolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, brightnessObserver
        )
        resolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, brightnessObserver
        )
        observerRegistered = true
    }

    private fun unregisterObserver(context: Context) {
        if (!observerRegistered) return
        // This one call removes both URI registrations.
        context.applicationContext.contentResolver.unregisterContentObserver(brightnessObserver)
        observerRegistered = false
    }

    /**
     * It runs on the main looper, the same thread as restoreRunnable and the state fields.
     */
    private val brightnessObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            onExternalBrightnessChanged()
        }
    }

    /** System brightness as a fraction, clamped to 0.05..1. */
    fun readSystemBrightnessFraction(context: Context): Float =
        (readRawSystemBrightness(context).toFloat() / KioskBrightnessPolicy.MAXIMUM_SYSTEM_BRIGHTNESS).coerceIn(0.05f, 1f)

    // Reads need no WRITE_SETTINGS; falls back to 255 when unreadable.
    private fun readRawSystemBrightness(context: Context): Int =
        try {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (_: Exception) {
            // If the level cannot be read it counts as 255, which means drifted while sleeping and
            // matching while awake.
            KioskBrightnessPolicy.MAXIMUM_SYSTEM_BRIGHTNESS
        }

    private fun readBrightnessMode(context: Context): Int =
        try {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
        } catch (_: Exception) {
            // If the mode cannot be read it counts as automatic, so a Device Owner repins manual
            // mode.
            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        }

    private fun isDeviceOwner(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return dpm.isDeviceOwnerApp(context.packageName)
    }
}
