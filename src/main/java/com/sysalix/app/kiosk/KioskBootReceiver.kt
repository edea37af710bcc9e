/*
 * Handles boot, locked-boot and own-package-replaced broadcasts. If the application is a
 * SysaLixApp, it asks the kiosk policy whether to auto-launch for that reason. If so, it logs the
 * reason and starts the policy's launch intent.
 */
package com.sysalix.app.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.sysalix.app.SysaLixApp

/**
 * Re-launches SysaLix after reboot or package update, if the kiosk policy allows it.
 */
class KioskBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        val isBoot = action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_LOCKED_BOOT_COMPLETED
        val isUpdate = action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!isBoot && !isUpdate) return

        val app = context.applicationContext as? SysaLixApp ?: return
        val policy = app.kioskPolicy
        val shouldLaunch = if (isUpdate) {
            policy.shouldAutoLaunchAfterPackageReplace()
        } else {
            policy.shouldAutoLaunchAfterBoot()
        }
        if (!shouldLaunch) return

        Log.i(
            "SysaLixConnection",
            "process=${app.processId} reason=${if (isUpdate) "package_replaced" else "boot"}",
        )

        // Starting an activity from a receiver's context needs NEW_TASK. CLEAR_TOP closes any
        // activities above an already running instance of the target.
        val launch = policy.buildKioskLaunchIntent().apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        }
        context.startActivity(launch)
    }
}
