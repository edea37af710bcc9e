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
import com.sysalix.app.service.SysaLixSessionService
import com.sysalix.app.ui.theme.SysaLixTheme
import com.sysalix.app.ui.theme.HvVoid

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ensureMediaPermissions()
        setContent {
            SysaLixTheme {
                Surface(
                    Modifier.fillMaxSize(),
                    color = HvVoid,
                ) {
                    SysaLixRoot()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Both calls share one runCatching, so if get() throws or the first call fails, the second
        // is skipped and resume still continues.
        runCatching {
            SysaLixApp.get().sleepMode.attachActivity(this)
            SysaLixApp.get().kioskPolicy.onActivityResumed(this)
        }
        // Either camera or microphone alone is enough to start the session service. If both are
        // denied, it is not started here.
        if (hasAnyMediaPermission()) {
            SysaLixSessionService.start(this)
            runCatching { SysaLixApp.get().liveKitController.onPermissionsPossiblyChanged() }
        }
    }

    override fun onPause() {
        // Kiosk and sleep hooks run before super.onPause(). Attaching null stops sleep mode from
        // holding on to a paused activity.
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

    private fun ensureMediaPermissions() {
        val permissions =
            listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
            ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // When both permissions are already granted, no request is launched, so resuming never
        // reopens the dialog.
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
        return cam || mic
    }

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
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
