/*
 * Keeps a device-owner tablet locked to SysaLix by storing a kiosk-enabled flag and a maintenance
 * deadline in private preferences, applying Lock Task allowlist, features, persistent HOME, user
 * restrictions and status bar policy through DevicePolicyManager, and starting or stopping Lock
 * Task on the currently resumed activity. Activity lifecycle callbacks keep a weak reference to
 * that activity, and many entry points converge on ensureDedicatedKiosk, which decides from the
 * configured, device-owner and maintenance inputs whether to reapply policy and re-enter Lock
 * Task. exitKiosk opens a fixed-length maintenance window that suspends enforcement,
 * syncMaintenanceAlarm keeps an alarm matched to its deadline, and onMaintenanceExpired reapplies
 * policy. Settings screens from other packages are launched by adding their package to the
 * allowlist for a while, and the next resume or focus of SysaLix removes it again. After each
 * change a freshly computed KioskRuntimeState is published through state.
 */
package com.sysalix.app.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.UserManager
import android.util.Log
import com.sysalix.app.MainActivity
import com.sysalix.app.domain.model.DeviceProfile
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Takes a context and fetches every system service and the preferences file from it once, at
 * construction.
 */
class KioskPolicyManager(private val appContext: Context) {

    private val devicePolicyManager =
        appContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val activityManager =
        appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private val packageManager: PackageManager = appContext.packageManager
    private val userManager =
        appContext.getSystemService(Context.USER_SERVICE) as UserManager
    /**
     * Holds two keys: the kiosk-enabled flag and the maintenance deadline in epoch milliseconds. A
     * missing deadline reads as 0, which every check here treats as no window.
     */
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Passes configured = false explicitly, because the configured property below is initialized
     * after this one in declaration order, so the persisted flag is not yet loaded when the first
     * snapshot is taken.
     */
    private val _state = MutableStateFlow(snapshot(configured = false))
    val state: StateFlow<KioskRuntimeState> = _state.asStateFlow()

    /**
     * Persisted kiosk flag. applyConfigured and applyProfile write it back, so a restarted process
     * starts with the last stored value.
     */
    private var configured: Boolean = prefs.getBoolean(KEY_KIOSK_CONFIGURED, false)
    /**
     * Only applyProfile sets this, so it is false after each process start until a profile is
     * applied.
     */
    private var exitPinConfigured: Boolean = false
    /**
     * Weak so that this object does not keep a finished activity alive. It is read only through
     * resumedActivity(), which also drops finishing or destroyed activities.
     */
    private var resumedActivityRef: WeakReference<Activity>? = null

    /** Package temporarily allowlisted for Lock Task while a settings screen is launched. */
    private var lockTaskCompanionPackage: String? = null

    /** True while a companion settings app may be in front of SysaLix. */
    private var companionLaunchLeftSysaLix = false

    init {
        // Re-arms the alarm for a deadline that was persisted before the process restarted, or
        // cancels one whose deadline has already passed.
        syncMaintenanceAlarm()
    }

    fun adminComponent(): ComponentName =
        ComponentName(appContext, SysaLixDeviceAdminReceiver::class.java)

    /**
     * Uses the same MAIN, HOME and DEFAULT combination that addHomePreference registers for
     * MainActivity, so this explicit launch and the persistent home preference target the same
     * activity.
     */
    fun buildKioskLaunchIntent(): Intent =
        Intent(appContext, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }

    fun isDeviceOwner(): Boolean =
        devicePolicyManager.isDeviceOwnerApp(appContext.packageName)

    fun isLockTaskPermitted(): Boolean =
        devicePolicyManager.isLockTaskPermitted(appContext.packageName)

    fun isLockTaskActive(): Boolean =
        activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE

    fun capabilities(): KioskCapabilities {
        val telephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        // Direct Wi-Fi management is reported only for a device owner on hardware with Wi-Fi. Both
        // cellular flags come from the telephony feature alone.
        val wifi = isDeviceOwner() && packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)
        return KioskCapabilities(
            wifiPanelSupported = KioskNetworkSettingsPolicy.wifiPanelSupported(Build.VERSION.SDK_INT),
            wifiDirectManagementSupported = wifi,
            cellularCapable = telephony,
            cellularSettingsSupported = telephony
        )
    }

    /**
     * Recomputes every field from live system queries and preferences on each call, with nothing
     * cached. Callers publish the result by assigning it to _state.
     */
    fun snapshot(configured: Boolean = this.configured): KioskRuntimeState {
        val deviceOwner = isDeviceOwner()
        val lockTaskActive = isLockTaskActive()
        // Lock Task permission is reported only for a device owner. Otherwise it is false even if
        // the system would permit it.
        val lockTaskPermitted = deviceOwner && isLockTaskPermitted()
        val maintenanceActive = isMaintenanceWindowActive()
        val persistentHomeObserved = observePersistentHome(deviceOwner)
        val exitAvailable = KioskPolicySemantics.isKioskExitAvailable(
            configured = configured,
            isDeviceOwner = deviceOwner,
            exitPinConfigured = exitPinConfigured,
            maintenanceActive = maintenanceActive
        )
        val enterAvailable = KioskPolicySemantics.isKioskEnterAvailable(
            configured = configured,
            isDeviceOwner = deviceOwner,
            maintenanceActive = maintenanceActive
        )
        // All four inputs must hold. For example, configured, permitted and locked with a
        // maintenance deadline still ahead gives false, even though Lock Task is actually running.
        val kioskActive = configured && lockTaskPermitted && lockTaskActive && !maintenanceActive
        return KioskRuntimeState(
            configured = configured,
            deviceOwner = deviceOwner,
            lockTaskPermitted = lockTaskPermitted,
            lockTaskActive = lockTaskActive,
            persistentHomeObserved = persistentHomeObserved,
            exitPinConfigured = exitPinConfigured,
            exitAvailable = exitAvailable,
            maintenanceActive = maintenanceActive,
            enterKioskAvailable = enterAvailable,
            kioskActive = kioskActive,
            batteryOptimisationExempt = isBatteryOptimisationExempt(),
            capabilities = capabilities()
        )
    }

    /**
     * Returns at once when the value is unchanged, unlike applyProfile. Disabling on a device
     * owner releases Lock Task. Enabling, or disabling without device-owner rights, goes through
     * ensureDedicatedKiosk with the resumed activity, if there is one.
     */
    fun applyConfigured(enabled: Boolean) {
        if (configured == enabled) return
        configured = enabled
        prefs.edit().putBoolean(KEY_KIOSK_CONFIGURED, configured).apply()
        Log.i(TAG, "applyConfigured kiosk_enabled=$configured")
        if (!configured && isDeviceOwner()) {
            releaseLockTaskForDisabledKiosk("applyConfigured")
            return
        }
        ensureDedicatedKiosk(resumedActivity())
    }

    /**
     * Always persists and reapplies, even when nothing changed. A null profile counts as kiosk
     * disabled with no exit PIN.
     */
    fun applyProfile(profile: DeviceProfile?) {
        configured = profile?.kioskEnabled == true
        exitPinConfigured = profile?.network?.advancedSettingsPinConfigured == true
        prefs.edit().putBoolean(KEY_KIOSK_CONFIGURED, configured).apply()
        Log.i(
            TAG,
            "applyProfile kiosk_enabled=$configured deviceOwner=${isDeviceOwner()} " +
                "maintenance=${isMaintenanceWindowActive()}"
        )
        if (!configured && isDeviceOwner()) {
            releaseLockTaskForDisabledKiosk("applyProfile")
            return
        }
        ensureDedicatedKiosk(resumedActivity())
    }

    /**
     * Stops Lock Task only when an activity is resumed and the mode is active. The release
     * callback, the relaxation clearing, the bar update and the state publication run in either
     * case.
     */
    private fun releaseLockTaskForDisabledKiosk(reason: String) {
        val activity = resumedActivity()
        logRuntimeState(reason)
        if (activity != null && isLockTaskActive()) {
            runCatching { activity.stopLockTask() }.onFailure {
                Log.e(TAG, "stopLockTask $reason failed", it)
            }
        }
        onLockTaskReleased?.invoke()
        // Empties the allowlist and removes the HOME preference, so a disabled kiosk leaves no
        // SysaLix-only Lock Task or home binding behind.
        clearMaintenanceRelaxations()
        applySystemBars(activity)
        _state.value = snapshot()
    }

    /**
     * ensureDedicatedKiosk first removes the deadline if it has passed, so policy can be reapplied
     * on an activity that is already in front.
     */
    fun onMaintenanceExpired() {
        Log.i(
            TAG,
            "onMaintenanceExpired until=${prefs.getLong(KEY_MAINTENANCE_UNTIL_MS, 0)} active=${isMaintenanceWindowActive()}"
        )
        val activity = resumedActivity()
        ensureDedicatedKiosk(activity)
        // With no resumed activity, SysaLix is brought up itself. FLAG_ACTIVITY_NEW_TASK is
        // needed because appContext is not an Activity.
        if (activity == null && shouldAutoLaunchAfterBoot()) {
            val intent = buildKioskLaunchIntent().apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }
            // A failed launch is only logged. The policy was still reapplied above.
            runCatching { appContext.startActivity(intent) }
                .onFailure { Log.w(TAG, "maintenance expiry launch failed: ${it.message}") }
        }
    }

    /**
     * For example, a stored deadline of 1,900,000 with the clock at 1,000,000 arms the scheduler
     * for 1,900,000. A missing key (0) or a past deadline cancels any pending alarm instead.
     */
    internal fun syncMaintenanceAlarm() {
        val until = prefs.getLong(KEY_MAINTENANCE_UNTIL_MS, 0)
        if (until > System.currentTimeMillis()) {
            KioskMaintenanceScheduler.arm(appContext, until)
        } else {
            KioskMaintenanceScheduler.cancel(appContext)
        }
    }

    private fun clearExpiredMaintenanceWindow() {
        val until = prefs.getLong(KEY_MAINTENANCE_UNTIL_MS, 0)
        // Removes only a deadline that is set and already passed. A future deadline is kept, so an
        // open window survives any call to ensureDedicatedKiosk.
        if (until != 0L && until <= System.currentTimeMillis()) {
            prefs.edit().remove(KEY_MAINTENANCE_UNTIL_MS).apply()
            KioskMaintenanceScheduler.cancel(appContext)
        }
    }

    /**
     * Both auto-launch checks read the live configured, device-owner and maintenance values at
     * call time and differ only in which KioskPolicySemantics rule they apply.
     */
    fun shouldAutoLaunchAfterBoot(): Boolean =
        KioskPolicySemantics.shouldAutoLaunchAfterBoot(
            configured = configured,
            isDeviceOwner = isDeviceOwner(),
            maintenanceActive = isMaintenanceWindowActive()
        )

    fun shouldAutoLaunchAfterPackageReplace(): Boolean =
        KioskPolicySemantics.shouldAutoLaunchAfterPackageReplace(
            configured = configured,
            isDeviceOwner = isDeviceOwner(),
            maintenanceActive = isMaintenanceWindowActive()
        )

    fun onActivityResumed(activity: Activity) {
        // Stored first so that every later step in this callback, and any later
        // ensureDedicatedKiosk triggered elsewhere, sees this activity.
        resumedActivityRef = WeakReference(activity)
        logRuntimeState("resume")
        // Restoring before ensureDedicatedKiosk clears lockTaskCompanionPackage, so the reapplied
        // allowlist from lockTaskPackageArray no longer contains the settings app.
        if (companionLaunchLeftSysaLix) {
            restoreLockTaskCompanion("resume")
        }
        ensureDedicatedKiosk(activity)
        applySystemBars(activity)
    }

    fun onActivityPaused(activity: Activity) {
        // Any pause while a companion is recorded counts as leaving SysaLix. The next resume or
        // focus gain then restores the allowlist.
        if (lockTaskCompanionPackage != null) {
            companionLaunchLeftSysaLix = true
            Log.i(TAG, "network settings left SysaLix companion=$lockTaskCompanionPackage")
        }
        // Clears the reference only when it still points at this activity, so a late pause of an
        // older activity does not drop a newer one that already resumed.
        if (resumedActivityRef?.get() === activity) {
            resumedActivityRef = null
        }
    }

    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        // Losing focus needs no action. Regaining it restores the allowlist if a companion screen
        // was visited and reapplies the bar visibility, which may have been reset meanwhile.
        if (!hasFocus) return
        if (companionLaunchLeftSysaLix) {
            restoreLockTaskCompanion("focus")
        }
        applySystemBars(activity)
    }

    fun onDeviceOwnerEnabled() {
        Log.i(TAG, "onDeviceOwnerEnabled configured=$configured")
        // Runs the full policy path against whatever activity is currently resumed, which may be
        // none.
        ensureDedicatedKiosk(resumedActivity())
    }

    /**
     * Opens a maintenance window of MAINTENANCE_WINDOW_MS, stops Lock Task with one retry, and
     * clears the relaxable policies. If Lock Task is still active, the deadline is rolled back so
     * that enforcement continues.
     */
    fun exitKiosk(activity: Activity): KioskTransitionResult {
        logRuntimeState("exitKiosk")
        // Without device-owner rights nothing is changed. Bars and state are refreshed so that the
        // UI shows the real situation.
        if (!isDeviceOwner()) {
            applySystemBars(activity)
            _state.value = snapshot()
            return KioskTransitionResult(
                kind = KioskTransitionResult.Kind.Exit,
                success = false,
                lockTaskActive = isLockTaskActive(),
                maintenanceActive = isMaintenanceWindowActive(),
                message = "Device Owner is not active on this tablet. Re-enrolment does not restore Device Owner."
            )
        }
        // An unconfigured kiosk has nothing to exit. This path returns a fresh snapshot without
        // publishing it.
        if (!configured) {
            val state = snapshot()
            return KioskTransitionResult(
                kind = KioskTransitionResult.Kind.Exit,
                success = false,
                lockTaskActive = state.lockTaskActive,
                maintenanceActive = state.maintenanceActive,
                message = "Could not exit kiosk mode"
            )
        }

        Log.i(
            TAG,
            "exitKiosk requested lockTaskActive=${isLockTaskActive()} deviceOwner=true configured=$configured"
        )
        onLockTaskReleased?.invoke()
        // The deadline is stored before stopLockTask, so any snapshot or policy check made while
        // Lock Task is stopping already sees maintenance as active. For example, with the clock at
        // 1,000,000 the stored deadline is 1,900,000.
        prefs.edit()
            .putLong(KEY_MAINTENANCE_UNTIL_MS, System.currentTimeMillis() + MAINTENANCE_WINDOW_MS)
            .apply()

        runCatching { activity.stopLockTask() }.onFailure {
            Log.e(TAG, "stopLockTask failed", it)
        }
        // The mode is re-read after the call instead of trusting that no exception was thrown. A
        // second stopLockTask is attempted once if the mode is still active.
        var lockTaskStillActive = isLockTaskActive()
        if (lockTaskStillActive) {
            Log.w(TAG, "exitKiosk Lock Task still active after stopLockTask; retrying once")
            runCatching { activity.stopLockTask() }.onFailure {
                Log.e(TAG, "stopLockTask retry failed", it)
            }
            lockTaskStillActive = isLockTaskActive()
        }
        Log.i(TAG, "exitKiosk observed lockTaskActive=$lockTaskStillActive")

        // Rolls back the deadline and cancels the alarm, so the reported maintenanceActive = false
        // matches the stored state.
        if (lockTaskStillActive) {
            prefs.edit().remove(KEY_MAINTENANCE_UNTIL_MS).apply()
            syncMaintenanceAlarm()
            applySystemBars(activity)
            _state.value = snapshot()
            return KioskTransitionResult(
                kind = KioskTransitionResult.Kind.Exit,
                success = false,
                lockTaskActive = true,
                maintenanceActive = false,
                message = "Could not exit kiosk mode"
            )
        }

        // Clearing the relaxations before syncMaintenanceAlarm means the alarm is armed for the
        // deadline just written, and the published snapshot already reflects the relaxed policy.
        clearMaintenanceRelaxations()
        syncMaintenanceAlarm()
        applySystemBars(activity)
        _state.value = snapshot()
        val state = _state.value
        Log.i(
            TAG,
            "exitKiosk success lockTaskActive=${state.lockTaskActive} maintenance=${state.maintenanceActive} homeObserved=${state.persistentHomeObserved}"
        )
        return KioskTransitionResult(
            kind = KioskTransitionResult.Kind.Exit,
            success = true,
            lockTaskActive = state.lockTaskActive,
            maintenanceActive = state.maintenanceActive,
            message = "Exited kiosk mode"
        )
    }

    /**
     * Ends any maintenance window early and reapplies the dedicated policy on the given activity.
     * Success is judged from the Lock Task and maintenance state observed afterwards, not from the
     * calls made.
     */
    fun enterKiosk(activity: Activity): KioskTransitionResult {
        if (!isDeviceOwner()) {
            logRuntimeState("enterKiosk")
            val state = snapshot()
            return KioskTransitionResult(
                kind = KioskTransitionResult.Kind.Enter,
                success = false,
                lockTaskActive = state.lockTaskActive,
                maintenanceActive = state.maintenanceActive,
                message = "Device Owner is not active on this tablet. Re-enrolment does not restore Device Owner."
            )
        }
        // A disabled kiosk is never entered, even by a device owner.
        if (!configured) {
            Log.i(TAG, "enterKiosk skipped configured=false")
            val state = snapshot()
            return KioskTransitionResult(
                kind = KioskTransitionResult.Kind.Enter,
                success = false,
                lockTaskActive = state.lockTaskActive,
                maintenanceActive = state.maintenanceActive,
                message = "Could not enter kiosk mode"
            )
        }

        Log.i(
            TAG,
            "enterKiosk clearing maintenance and reapplying dedicated policy " +
                "deviceOwner=${isDeviceOwner()} lockTaskActive=${isLockTaskActive()}"
        )
        // The deadline is removed first so that ensureDedicatedKiosk sees no maintenance window
        // and applies the policy. syncMaintenanceAlarm then cancels the pending alarm.
        prefs.edit().remove(KEY_MAINTENANCE_UNTIL_MS).apply()
        syncMaintenanceAlarm()
        ensureDedicatedKiosk(activity)

        val state = snapshot()
        // Success comes from the observed state, so a startLockTask that threw, or that was
        // deferred to the posted retry, reports failure here.
        val success = KioskStatusUi.enterSucceeded(
            lockTaskActive = state.lockTaskActive,
            maintenanceActive = state.maintenanceActive
        )
        logRuntimeState("enterKiosk")
        Log.i(
            TAG,
            "enterKiosk observed lockTaskActive=${state.lockTaskActive} " +
                "permitted=${state.lockTaskPermitted} maintenance=${state.maintenanceActive} " +
                "success=$success"
        )
        return KioskTransitionResult(
            kind = KioskTransitionResult.Kind.Enter,
            success = success,
            lockTaskActive = state.lockTaskActive,
            maintenanceActive = state.maintenanceActive,
            message = if (success) "Entered kiosk mode" else "Could not enter kiosk mode"
        )
    }

    /** Returns null on success, otherwise a short user-facing message. */
    fun openWifiSettings(context: Context): String? {
        // Candidate actions come from KioskNetworkSettingsPolicy for the running SDK level and are
        // tried in order until one launches.
        return launchConstrainedNetworkSettings(
            context = context,
            kindLabel = "wifi",
            actions = KioskNetworkSettingsPolicy.wifiIntentActions(Build.VERSION.SDK_INT),
            unavailableMessage = "Wi-Fi settings aren't available on this tablet right now. SysaLix stayed in kiosk."
        )
    }

    /**
     * Returns null on success, otherwise a short user-facing message. Without telephony it returns
     * that message before any intent is resolved.
     */
    fun openCellularSettings(context: Context): String? {
        if (!capabilities().cellularSettingsSupported) {
            Log.i(TAG, "cellular launch skipped (tablet is Wi-Fi-only)")
            return "Mobile network settings aren't available on this tablet right now. SysaLix stayed in kiosk."
        }
        // telephonySupported is passed as true because the capability check above has already
        // passed.
        val actions = KioskNetworkSettingsPolicy.cellularIntentActions(
            sdkInt = Build.VERSION.SDK_INT,
            telephonySupported = true
        )
        return launchConstrainedNetworkSettings(
            context = context,
            kindLabel = "cellular",
            actions = actions,
            unavailableMessage = "Mobile network settings aren't available on this tablet right now. SysaLix stayed in kiosk."
        )
    }

    /** Returns null on success, otherwise a short user-facing message. */
    fun openBatteryOptimizationExemption(context: Context): String? {
        // An app that is already exempt gets null, the same as a successful launch, and no
        // settings screen is opened.
        if (isBatteryOptimisationExempt()) {
            Log.i(TAG, "battery exemption already active")
            return null
        }

        val startIntent = KioskBatteryOptimizationPolicy.requestExemptionIntent(
            packageName = appContext.packageName
        )
        // The action is checked against the rejected list before resolution, so a disallowed
        // action is never started.
        if (KioskBatteryOptimizationPolicy.isRejectedBatterySettingsAction(startIntent.action)) {
            Log.w(TAG, "battery skip rejected action=${startIntent.action}")
            return "Battery optimisation settings aren't available on this tablet right now. SysaLix stayed in kiosk."
        }
        return launchConstrainedIntent(
            context,
            "battery",
            startIntent,
            "Battery optimisation settings aren't available on this tablet right now. SysaLix stayed in kiosk."
        )
    }

    /**
     * Filters each action through the rejected list and the kind-specific check, then launches the
     * first one that resolves and passes the Lock Task checks. An empty or fully filtered list
     * returns unavailableMessage.
     */
    private fun launchConstrainedNetworkSettings(
        context: Context,
        kindLabel: String,
        actions: List<String>,
        unavailableMessage: String
    ): String? {
        Log.i(
            TAG,
            "$kindLabel launch lockTaskActive=${isLockTaskActive()} " +
                "deviceOwner=${isDeviceOwner()} allowlist=${lockTaskAllowlist()}"
        )
        var lastFailure: String? = null
        for (action in actions) {
            if (KioskNetworkSettingsPolicy.isRejectedNetworkSettingsAction(action)) {
                Log.w(TAG, "$kindLabel skip rejected action=$action")
                continue
            }
            // Only the labels "wifi" and "cellular" get a kind check. Any other label passes every
            // non-rejected action through.
            if (kindLabel == "wifi" && !KioskNetworkSettingsPolicy.isWifiSettingsAction(action)) {
                Log.w(TAG, "$kindLabel skip non-wifi action=$action")
                continue
            }
            if (kindLabel == "cellular" &&
                !KioskNetworkSettingsPolicy.isCellularSettingsAction(action)
            ) {
                Log.w(TAG, "$kindLabel skip non-cellular action=$action")
                continue
            }
            val failure = launchConstrainedIntent(
                context = context,
                kindLabel = kindLabel,
                intent = Intent(action),
                unavailableMessage = unavailableMessage
            )
            // The first successful launch ends the search, so later actions are never tried.
            if (failure == null) {
                return null
            }
            lastFailure = failure
        }
        Log.w(TAG, "$kindLabel none launched lastError=$lastFailure allowlist=${lockTaskAllowlist()}")
        // The specific last failure is only logged. Callers always receive the generic
        // unavailableMessage once every action has failed.
        return unavailableMessage
    }

    /**
     * Resolves the intent to one component, refuses packages that may not run under Lock Task, and
     * temporarily allowlists the target when the policy asks for it. It returns null on launch, or
     * a message on failure. The passed intent is modified in place.
     */
    private fun launchConstrainedIntent(
        context: Context,
        kindLabel: String,
        intent: Intent,
        unavailableMessage: String
    ): String? {
        val action = intent.action
        val sysaLixPackage = appContext.packageName
        val lockTaskActive = isLockTaskActive()
        val deviceOwner = isDeviceOwner()
        // Resolution uses the caller's context, and the resulting component both drives the
        // package checks and is pinned on the intent below.
        val component = resolveNetworkSettingsComponent(context, intent)
        Log.i(
            TAG,
            "$kindLabel resolve action=$action resolved=${component ?: "none"}"
        )
        if (component == null) {
            return unavailableMessage
        }

        val targetPackage = component.packageName
        // Only the resolved package is judged, together with whether Lock Task is active now.
        if (!KioskLockTaskLaunchPolicy.canLaunchWhileLockTask(
                sysaLixPackage, targetPackage, lockTaskActive
            )
        ) {
            Log.w(TAG, "$kindLabel skip untrusted package=$targetPackage action=$action")
            return unavailableMessage
        }

        if (KioskLockTaskLaunchPolicy.shouldTemporarilyAllowlist(
                sysaLixPackage, targetPackage, lockTaskActive, deviceOwner
            )
        ) {
            if (!allowlistLockTaskCompanion(kindLabel, targetPackage)) {
                // This message names the package, unlike the other failures, which return
                // unavailableMessage or the exception text.
                return "allowlist failed for $targetPackage"
            }
        }

        // The launch goes to the component that was resolved and checked above.
        intent.component = component
        // Starting an activity from a non-activity context needs a new task.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        return try {
            context.startActivity(intent)
            val allowlistAfter = lockTaskAllowlist()
            Log.i(
                TAG,
                "$kindLabel startActivity ok action=$action " +
                    "component=$component allowlist=$allowlistAfter"
            )
            null
        } catch (security: SecurityException) {
            // On a refused launch the temporary allowlist entry is removed at once instead of
            // waiting for a resume. The caller gets the exception message when there is one.
            Log.e(
                TAG,
                "$kindLabel startActivity SecurityException action=$action: ${security.message}"
            )
            restoreLockTaskCompanion("$kindLabel-security")
            security.message ?: unavailableMessage
        } catch (notFound: ActivityNotFoundException) {
            Log.e(
                TAG,
                "$kindLabel startActivity ActivityNotFoundException action=$action"
            )
            // Same cleanup as the SecurityException path, so no companion stays allowlisted after
            // a launch that never happened.
            restoreLockTaskCompanion("$kindLabel-not-found")
            notFound.message ?: unavailableMessage
        }
    }

    /**
     * Returns false without changes for a non-device-owner. On success, lockTaskCompanionPackage
     * stays set until restoreLockTaskCompanion runs.
     */
    private fun allowlistLockTaskCompanion(kindLabel: String, companionPackage: String): Boolean {
        if (!isDeviceOwner()) {
            return false
        }
        // The companion is recorded before the allowlist call. The flag is reset so that only a
        // pause after this launch counts as leaving SysaLix.
        lockTaskCompanionPackage = companionPackage
        companionLaunchLeftSysaLix = false
        val sysaLixPackage = appContext.packageName
        // The Lock Task and device-owner flags are passed as true because the caller only gets
        // here after shouldTemporarilyAllowlist accepted those conditions.
        val packages = KioskLockTaskLaunchPolicy.packagesForLaunch(
            ownPackage = sysaLixPackage,
            resolvedPackage = companionPackage,
            lockTaskActive = true,
            deviceOwner = true
        )
        val before = lockTaskAllowlist()
        Log.i(TAG, "$kindLabel temporary allowlist $packages (was $before)")
        val result = runCatching {
            devicePolicyManager.setLockTaskPackages(adminComponent(), packages.toTypedArray())
        }
        result.onFailure { Log.e(TAG, "$kindLabel setLockTaskPackages companion failed", it) }
        val after = lockTaskAllowlist()
        val allowed = result.isSuccess
        Log.i(TAG, "$kindLabel allowlist now=$after ok=$allowed")
        // On failure the companion is forgotten, so a later pause is not treated as leaving
        // SysaLix.
        if (!allowed) {
            lockTaskCompanionPackage = null
        }
        return allowed
    }

    /**
     * Replaces the allowlist with the restored SysaLix-only set after a companion launch. It is
     * called on resume, on focus and on a failed launch.
     */
    private fun restoreLockTaskCompanion(reason: String) {
        val companion = lockTaskCompanionPackage
        // Nothing was recorded and nothing was visited, so the allowlist is left untouched.
        if (companion == null && !companionLaunchLeftSysaLix) {
            return
        }
        // Both markers are cleared even without device-owner rights, so a lost device owner does
        // not leave restore pending forever.
        lockTaskCompanionPackage = null
        companionLaunchLeftSysaLix = false
        if (!isDeviceOwner()) {
            return
        }
        val packages = KioskLockTaskLaunchPolicy.packagesRestored(appContext.packageName)
        val before = lockTaskAllowlist()
        Log.i(TAG, "restore allowlist reason=$reason removed=$companion now=$packages (was $before)")
        runCatching {
            devicePolicyManager.setLockTaskPackages(adminComponent(), packages.toTypedArray())
        }.onFailure {
            Log.e(TAG, "restore setLockTaskPackages failed", it)
        }
        Log.i(TAG, "restore allowlist now=${lockTaskAllowlist()}")
    }

    /**
     * Errors yield an empty list, so an empty result in the logs may mean either no packages or a
     * failed query.
     */
    private fun lockTaskAllowlist(): List<String> =
        runCatching {
            devicePolicyManager.getLockTaskPackages(adminComponent()).toList()
        }.getOrElse { emptyList() }

    /**
     * Prefers a default-category match and falls back to any match. A missing activity, package or
     * class name yields null, which callers treat as unavailable.
     */
    private fun resolveNetworkSettingsComponent(context: Context, intent: Intent): ComponentName? {
        val pm = context.packageManager
        val match = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?: pm.resolveActivity(intent, PackageManager.MATCH_ALL)
            ?: return null
        val info = match.activityInfo ?: return null
        return ComponentName(info.packageName ?: return null, info.name ?: return null)
    }

    /**
     * Drops an expired window, then, when KioskPolicySemantics allows, reapplies the dedicated
     * policy and enters Lock Task on the activity either now or on the next frame. The state is
     * always republished.
     */
    private fun ensureDedicatedKiosk(activity: Activity?) {
        clearExpiredMaintenanceWindow()
        val deviceOwner = isDeviceOwner()
        val maintenanceActive = isMaintenanceWindowActive()
        Log.i(
            TAG,
            "ensureDedicatedKiosk configured=$configured deviceOwner=$deviceOwner " +
                "maintenance=$maintenanceActive package=${appContext.packageName} " +
                "lockTaskMode=${lockTaskModeLabel()} allowlist=${lockTaskAllowlist()}"
        )
        if (!KioskPolicySemantics.shouldApplyDedicatedKioskPolicy(
                configured, deviceOwner, maintenanceActive
            )
        ) {
            // Policy is skipped when configured, device-owner or maintenance state rules it out.
            // Bars and state are still refreshed for the current situation.
            Log.i(TAG, "skip dedicated policy (configured/deviceOwner/maintenance)")
            applySystemBars(activity)
            _state.value = snapshot()
            return
        }

        // Returns true only when setLockTaskPackages succeeded. The other policy steps report
        // failures only in the log.
        val allowlisted = configureDedicatedDevicePolicy()
        val permittedBeforeStart = isLockTaskPermitted()
        val modeActiveBeforeStart = isLockTaskActive()
        Log.i(
            TAG,
            "policy applied allowlisted=$allowlisted " +
                "isLockTaskPermitted=$permittedBeforeStart lockTaskActive=$modeActiveBeforeStart"
        )
        // Starts Lock Task now when it is already permitted. Otherwise, if the allowlist was just
        // written, one retry is posted, since the permission may not show up in the same frame.
        if (activity != null && KioskPolicySemantics.shouldReenterLockTask(
                configured, deviceOwner, maintenanceActive,
                permittedBeforeStart, modeActiveBeforeStart
            )
        ) {
            startLockTaskNow(activity)
        } else if (activity != null &&
            allowlisted &&
            KioskPolicySemantics.shouldRetryLockTaskAfterAllowlist(
                configured, deviceOwner, maintenanceActive, modeActiveBeforeStart
            )
        ) {
            // Retry once on the next decor frame, after the allowlist has propagated.
            Log.i(TAG, "isLockTaskPermitted still false; retry startLockTask after allowlist propagates")
            activity.window.decorView.post {
                // Skips a gone activity, and re-reads every input because the state may have
                // changed between posting and running.
                if (activity.isFinishing || activity.isDestroyed) return@post
                val permittedOnRetry = isLockTaskPermitted()
                Log.i(
                    TAG,
                    "retry isLockTaskPermitted=$permittedOnRetry lockTaskActive=${isLockTaskActive()}"
                )
                if (KioskPolicySemantics.shouldReenterLockTask(
                        configured, isDeviceOwner(), isMaintenanceWindowActive(),
                        permittedOnRetry, isLockTaskActive()
                    )
                ) {
                    startLockTaskNow(activity)
                }
                applySystemBars(activity)
                _state.value = snapshot()
            }
        }
        // Published immediately as well. When a retry is posted, it publishes again after its
        // attempt.
        applySystemBars(activity)
        _state.value = snapshot()
        Log.i(
            TAG,
            "resulting lock-task state permitted=${isLockTaskPermitted()} active=${isLockTaskActive()} kioskActive=${_state.value.kioskActive}"
        )
    }

    /**
     * Returns true only when startLockTask did not throw and the mode is observed active
     * afterwards. Bars are reapplied now and again on the next frame, after the mode change has
     * taken effect.
     */
    private fun startLockTaskNow(activity: Activity): Boolean {
        Log.i(TAG, "startLockTask() requested lockTaskActive=${isLockTaskActive()}")
        val result = runCatching { activity.startLockTask() }.onFailure { error ->
            Log.e(TAG, "startLockTask failed", error)
        }
        val after = isLockTaskActive()
        Log.i(TAG, "startLockTask returned lockTaskActive=$after")
        applySystemBars(activity)
        activity.window.decorView.post { applySystemBars(activity) }
        return result.isSuccess && after
    }

    /**
     * Returns null when no activity is tracked, or when it has been collected, is finishing or is
     * destroyed.
     */
    private fun resumedActivity(): Activity? =
        resumedActivityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

    /**
     * The allowlist is written first. The features, HOME preference, restrictions and status bar
     * each run independently, so one failure does not stop the others.
     */
    private fun configureDedicatedDevicePolicy(): Boolean {
        val admin = adminComponent()
        val packages = lockTaskPackageArray()
        Log.i(TAG, "setLockTaskPackages admin=$admin packages=${packages.toList()}")

        val allowlistResult = runCatching {
            devicePolicyManager.setLockTaskPackages(admin, packages)
        }.onFailure { Log.e(TAG, "setLockTaskPackages failed", it) }

        val allowlisted = allowlistResult.isSuccess

        val features = buildLockTaskFeatures()
        // setLockTaskFeatures requires API 28, and buildLockTaskFeatures also returns 0 below that
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                devicePolicyManager.setLockTaskFeatures(admin, features)
            }.onFailure { Log.e(TAG, "setLockTaskFeatures failed", it) }
        }

        runCatching { addHomePreference(admin) }.onFailure {
            Log.e(TAG, "persistent HOME failed", it)
        }.onSuccess {
            Log.i(
                TAG,
                "persistent HOME applied observed=${observePersistentHome(isDeviceOwner())}"
            )
        }
        // These four restrictions are added on every reapply. clearMaintenanceRelaxations later
        // removes only DISALLOW_CREATE_WINDOWS.
        addRestriction(admin, UserManager.DISALLOW_ADD_USER)
        addRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
        addRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
        addRestriction(admin, UserManager.DISALLOW_CREATE_WINDOWS)
        setStatusBarDisabled(admin, KioskSystemBarPolicy.statusBarDisabled())
        Log.i(
            TAG,
            "battery optimisation exempt=${isBatteryOptimisationExempt()} " +
                "autoExempt=${KioskBatteryOptimizationPolicy.deviceOwnerCanExemptAutomatically()}"
        )
        return allowlisted
    }

    /**
     * While a companion is recorded, reapplying policy keeps it allowlisted. For example, with
     * companion "x" the array is [own package, "x"], and with none it is [own package].
     */
    private fun lockTaskPackageArray(): Array<String> {
        val sysaLixPackage = appContext.packageName
        val companion = lockTaskCompanionPackage
        // A blank companion or SysaLix itself is ignored, so the array holds no empty or
        // duplicate entry.
        return if (companion != null &&
            companion.isNotBlank() &&
            companion != sysaLixPackage
        ) {
            arrayOf(sysaLixPackage, companion)
        } else {
            arrayOf(sysaLixPackage)
        }
    }

    /**
     * Empties the allowlist completely, not down to SysaLix alone, removes the persistent HOME
     * preference, lifts the window restriction and re-enables the status bar. The add-user,
     * safe-boot and factory-reset restrictions stay in place.
     */
    private fun clearMaintenanceRelaxations() {
        if (!isDeviceOwner()) return
        val admin = adminComponent()
        devicePolicyManager.setLockTaskPackages(admin, emptyArray())
        devicePolicyManager.clearPackagePersistentPreferredActivities(
            admin,
            appContext.packageName
        )
        clearRestriction(admin, UserManager.DISALLOW_CREATE_WINDOWS)
        setStatusBarDisabled(admin, false)
    }

    /**
     * Returns 0 below API 28, where Lock Task features cannot be set.
     */
    private fun buildLockTaskFeatures(): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0
        }
        return KioskSystemBarPolicy.lockTaskFeatures()
    }

    /**
     * Does nothing without an activity. Otherwise it hides or shows the navigation bars using the
     * same four inputs that logRuntimeState reports.
     */
    private fun applySystemBars(activity: Activity?) {
        val window = activity?.window ?: return
        val hideBars = KioskSystemBarPolicy.navigationBarsRequestedHidden(
            configured = configured,
            isDeviceOwner = isDeviceOwner(),
            maintenanceActive = isMaintenanceWindowActive(),
            lockTaskActive = isLockTaskActive()
        )
        KioskSystemBars.apply(window, hideBars)
    }

    /**
     * Registers MainActivity as the persistent handler for the HOME filter, which
     * observePersistentHome later checks through a default-category resolution.
     */
    private fun addHomePreference(admin: ComponentName) {
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        devicePolicyManager.addPersistentPreferredActivity(
            admin,
            filter,
            ComponentName(appContext, MainActivity::class.java)
        )
    }

    /**
     * Adds the restriction only when it is not already set. Failures are logged and do not stop
     * the caller.
     */
    private fun addRestriction(admin: ComponentName, restriction: String) {
        runCatching {
            if (!userManager.hasUserRestriction(restriction)) {
                devicePolicyManager.addUserRestriction(admin, restriction)
            }
        }.onFailure { Log.e(TAG, "addUserRestriction $restriction failed", it) }
    }

    /**
     * Clears the restriction only when it is currently set.
     */
    private fun clearRestriction(admin: ComponentName, restriction: String) {
        if (userManager.hasUserRestriction(restriction)) {
            devicePolicyManager.clearUserRestriction(admin, restriction)
        }
    }

    /**
     * Failures are dropped without a log entry.
     */
    private fun setStatusBarDisabled(admin: ComponentName, disabled: Boolean) {
        runCatching {
            devicePolicyManager.setStatusBarDisabled(admin, disabled)
        }
    }

    /**
     * Resolves the default HOME activity as the system would, and lets KioskPolicySemantics
     * compare its package with SysaLix's.
     */
    private fun observePersistentHome(deviceOwner: Boolean): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        val resolvedPackage = packageManager.resolveActivity(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )?.activityInfo?.packageName
        return KioskPolicySemantics.isPersistentHomeObserved(
            deviceOwner = deviceOwner,
            resolvedHomePackage = resolvedPackage,
            sysaLixPackage = appContext.packageName
        )
    }

    /**
     * Logs the inputs behind ensureDedicatedKiosk and applySystemBars without changing any state.
     * The hide-navigation value is computed the same way as in applySystemBars.
     */
    private fun logRuntimeState(phase: String) {
        val lockTaskActive = isLockTaskActive()
        val hideBars = KioskSystemBarPolicy.navigationBarsRequestedHidden(
            configured = configured,
            isDeviceOwner = isDeviceOwner(),
            maintenanceActive = isMaintenanceWindowActive(),
            lockTaskActive = lockTaskActive
        )
        Log.i(
            TAG,
            "runtime reason=$phase package=${appContext.packageName} " +
                "deviceOwner=${isDeviceOwner()} lockTaskPermitted=${isLockTaskPermitted()} " +
                "lockTaskMode=${lockTaskModeLabel()} allowlist=${lockTaskAllowlist()} " +
                "configured=$configured maintenance=${isMaintenanceWindowActive()} " +
                "observedLockTask=$lockTaskActive hideNavRequested=$hideBars"
        )
    }

    /**
     * Unknown mode values are logged as their raw integer.
     */
    private fun lockTaskModeLabel(): String =
        when (activityManager.lockTaskModeState) {
            ActivityManager.LOCK_TASK_MODE_NONE -> "none"
            ActivityManager.LOCK_TASK_MODE_LOCKED -> "locked"
            ActivityManager.LOCK_TASK_MODE_PINNED -> "pinned"
            else -> activityManager.lockTaskModeState.toString()
        }

    /**
     * Reports false when the power service cannot be obtained.
     */
    fun isBatteryOptimisationExempt(): Boolean {
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return false
        return powerManager.isIgnoringBatteryOptimizations(appContext.packageName)
    }

    /**
     * A strict comparison: with a deadline of 1,900,000 the window is active up to 1,899,999 and
     * inactive from 1,900,000. A missing key (0) is never active.
     */
    fun isMaintenanceWindowActive(): Boolean =
        prefs.getLong(KEY_MAINTENANCE_UNTIL_MS, 0) > System.currentTimeMillis()

    /**
     * Invoked before Lock Task is stopped in exitKiosk, and before any stop when a disabled kiosk
     * releases Lock Task.
     */
    var onLockTaskReleased: (() -> Unit)? = null

    companion object {
        private const val TAG = "SysaLixKiosk"
        private const val PREFS_NAME = "sysalix_kiosk"
        private const val KEY_KIOSK_CONFIGURED = "configured"
        private const val KEY_MAINTENANCE_UNTIL_MS = "maintenance_until_ms"
        /**
         * 15 × 60 × 1000 = 900,000 ms, the length of the window that exitKiosk opens.
         */
        const val MAINTENANCE_WINDOW_MS = 15L * 60L * 1000L
    }
}
