/*
 * Hosts the app's single Compose UI and links activity lifecycle events to app-wide objects
 * reached through SysaLixApp.get(). onCreate keeps the screen on, asks for any missing camera or
 * microphone permission and installs SysaLixRoot. onResume and onPause attach and detach the
 * activity from sleep mode and kiosk policy, and onResume starts the session service while at
 * least one media permission is held. SysaLixRoot first checks the access verdict: anything but
 * Allowed replaces every route with a blocking gate. Otherwise the startup destination picks the
 * screen, and the retry actions rerun startup through the view model's refresh.
 */
package com.sysalix.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sysalix.app.core.auth.AccessState
import com.sysalix.app.core.auth.AccessVerdict
import com.sysalix.app.domain.model.AppDestination
import com.sysalix.app.feature.blocked.BlockedScreen
import com.sysalix.app.feature.common.ConnectingScreen
import com.sysalix.app.feature.common.ErrorScreen
import com.sysalix.app.feature.guest.GuestScreen
import com.sysalix.app.feature.guest.GuestViewModel
import com.sysalix.app.feature.host.HostScreen
import com.sysalix.app.feature.host.HostViewModel
import com.sysalix.app.feature.setup.SetupScreen
import com.sysalix.app.feature.setup.SetupViewModel
import com.sysalix.app.feature.startup.StartupViewModel
import com.sysalix.app.service.SysaLixSessionService
import com.sysalix.app.ui.theme.SysaLixTheme
import com.sysalix.app.ui.theme.hvVoid

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Runs before setContent, so the permission dialog can appear while the first frame is
        // still being built.
        ensureMediaPermissions()
        setContent {
            SysaLixTheme {
                Surface(
                    Modifier.fillMaxSize(),
                    color = hvVoid,
                ) {
                    SysaLixRoot()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-applied on every resume. Adding a flag that is already set changes nothing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // runCatching lets the lifecycle continue if get() throws before the Application is
        // initialised. Both calls share one block, so a throw from attachActivity also skips
        // onActivityResumed.
        runCatching {
            SysaLixApp.get().sleepMode.attachActivity(this)
            SysaLixApp.get().kioskPolicy.onActivityResumed(this)
        }
        // One granted permission out of the two is enough. The service start is requested on every
        // resume while this holds, not only the first.
        if (hasAnyMediaPermission()) {
            SysaLixSessionService.start(this)
            runCatching { SysaLixApp.get().liveKitController.onPermissionsPossiblyChanged() }
        }
    }

    override fun onPause() {
        // Runs before super.onPause. Passing null detaches this activity from sleep mode.
        runCatching {
            SysaLixApp.get().kioskPolicy.onActivityPaused(this)
            SysaLixApp.get().sleepMode.attachActivity(null)
        }
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        runCatching { SysaLixApp.get().kioskPolicy.onWindowFocusChanged(this, hasFocus) }
    }

    /**
     * Requests only the permissions that are not yet granted. For example, with camera granted and
     * microphone denied, only RECORD_AUDIO is requested.
     */
    private fun ensureMediaPermissions() {
        val permissions =
            listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
            ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // With both permissions already granted, no dialog is launched.
        if (permissions.isEmpty()) return
        permissionLauncher.launch(permissions.toTypedArray())
    }

    private fun hasAnyMediaPermission(): Boolean {
        val cam =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
        val mic =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        // Returns false only when both camera and microphone are denied.
        return cam || mic
    }

    /**
     * Registered in a property initialiser, which runs during construction, before onCreate. The
     * Activity Result API requires registration before the activity is started.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { result ->
            if (result.values.any { it }) {
                SysaLixSessionService.start(this)
            }
        }
}

// Shown instead of every route while access is withdrawn; both actions dismiss the gate.
@Composable
private fun AccessWithdrawnGate(verdict: AccessVerdict, serverMessage: String?, onDismiss: () -> Unit) {
    // Retry and Reset both call the same dismiss action. The shown reason combines the verdict
    // with the server's message.
    BlockedScreen(
        reason = AccessState.message(verdict, serverMessage),
        onRetry = onDismiss,
        onReset = onDismiss,
    )
}

@Composable
private fun SysaLixRoot(model: StartupViewModel = viewModel()) {
    // All four flows are collected with lifecycle awareness. The access verdict is checked before
    // the destination is used.
    val destination by model.destination.collectAsStateWithLifecycle()
    val message by model.errorMessage.collectAsStateWithLifecycle()
    val app = SysaLixApp.get()
    val verdict by app.accessMonitor.verdict.collectAsStateWithLifecycle()
    val serverMessage by app.accessMonitor.serverMessage.collectAsStateWithLifecycle()
    if (verdict != AccessVerdict.Allowed) {
        AccessWithdrawnGate(
            verdict = verdict,
            serverMessage = serverMessage,
            onDismiss = {
                if (AccessState.shouldClearCredential(verdict)) {
                    app.clearCredentialAfterRevocation()
                }
                app.accessMonitor.reset()
                model.refresh()
            },
        )
        // The early return means the remembered lambdas below are not created while the gate is
        // showing.
        return
    }
    // Keyed on model, so the lambda stays stable across recompositions and is rebuilt only for a
    // different view model instance.
    val retry = remember(model) { { model.refresh() } }
    val clearAndRetry = remember(model) {
        {
            // Clears the stored device UID before rerunning startup. This backs Reset on Blocked
            // and Open setup on Error.
            SysaLixApp.get().identityStore.clearDeviceUid()
            model.refresh()
        }
    }
    // Binding destination to a local value allows the smart cast to Error, which a delegated
    // property would not allow.
    when (val current = destination) {
        AppDestination.Loading -> ConnectingScreen("Starting SysaLix…")
        // viewModel<T>() is resolved from the composition's view model store owner, which is this
        // activity under setContent.
        AppDestination.Setup -> SetupScreen(viewModel<SetupViewModel>(), retry)
        AppDestination.Host -> HostScreen(viewModel<HostViewModel>(), retry)
        AppDestination.Guest -> GuestScreen(viewModel<GuestViewModel>(), retry)
        AppDestination.Blocked -> BlockedScreen(
            reason = message ?: "This device cannot operate.",
            onRetry = retry,
            onReset = clearAndRetry,
        )
        is AppDestination.Error -> ErrorScreen(
            message = current.message,
            onRetry = retry,
            onOpenSetup = clearAndRetry,
        )
    }
}
