package com.sysalix.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.annotation.RequiresApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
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

class MainActivity : ComponentActivity() {

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the window out of screenshots and screen capture.
        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // savedInstanceState is null only on a fresh launch, so a recreated activity does not send
        // the projection request a second time.
        val isFirstRun = savedInstanceState == null
        setContent {
            MaterialTheme {
                Surface(color = MaterialTheme.colorScheme.background, modifier = Modifier.fillMaxSize()) {
                    SysaLixRoot()
                }
            }
        }
        // Launched from the foreground service notification: hand the projection request
        // to the service and close.
        if (isFirstRun && intent?.action == "com.sysalix.app.START_PROJECTION" &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startForegroundService(
                Intent(this, SysaLixForegroundService::class.java)
                    .setAction(SysaLixForegroundService.ACTION_REQUEST_PROJECTION),
            )
            // Content is already set at this point; the activity closes as soon as the service has
            // been handed the request.
            finish()
        }
    }
}

// Shown instead of every route while access is withdrawn; both actions dismiss the gate.
@Composable
private fun AccessWithdrawnGate(verdict: AccessVerdict, serverMessage: String?, onDismiss: () -> Unit) {
    BlockedScreen(
        message = AccessState.message(verdict, serverMessage),
        onRetry = onDismiss,
        onClearIdentity = onDismiss,
    )
}

@Composable
private fun SysaLixRoot(model: StartupViewModel = viewModel()) {
    val destination by model.destination.collectAsStateWithLifecycle()
    val message by model.errorMessage.collectAsStateWithLifecycle()
    val app = SysaLixApp.get()
    val verdict by app.accessMonitor.verdict.collectAsStateWithLifecycle()
    val serverMessage by app.accessMonitor.serverMessage.collectAsStateWithLifecycle()
    // Any verdict other than Allowed replaces every route, Loading included, so no destination
    // screen renders while access is withdrawn.
    if (verdict != AccessVerdict.Allowed) {
        AccessWithdrawnGate(
            verdict = verdict,
            serverMessage = serverMessage,
            onDismiss = {
                if (AccessState.shouldClearCredential(verdict)) {
                    // Only verdicts that shouldClearCredential accepts drop the credential; the
                    // monitor reset and the startup refresh happen for every verdict.
                    app.clearCredentialAfterRevocation()
                }
                app.accessMonitor.reset()
                model.refresh()
            },
        )
        return
    }
    // Keyed on model, so the same callback instance is reused across recompositions instead of a
    // new lambda each time.
    val retry = remember(model) { { model.refresh() } }
    val clearAndRetry = remember(model) {
        {
            // The stored device UID is cleared before refresh, so the next startup pass runs
            // without it.
            SysaLixApp.get().identityStore.clearDeviceUid()
            model.refresh()
        }
    }
    when (val current = destination) {
        AppDestination.Loading -> ConnectingScreen("Starting SysaLix…")
        AppDestination.Setup -> SetupScreen(viewModel<SetupViewModel>(), retry)
        AppDestination.Host -> HostScreen(viewModel<HostViewModel>(), retry)
        AppDestination.Guest -> GuestScreen(viewModel<GuestViewModel>(), retry)
        AppDestination.Blocked -> BlockedScreen(
            message = message ?: "This device cannot operate.",
            onRetry = retry,
            onClearIdentity = clearAndRetry,
        )
        is AppDestination.Error -> ErrorScreen(
            message = current.message,
            onRetry = retry,
            onClearIdentity = clearAndRetry,
        )
    }
}
