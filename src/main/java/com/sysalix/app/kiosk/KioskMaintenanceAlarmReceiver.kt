/*
 * Ignores any intent whose action is not KioskMaintenanceScheduler.ACTION. For a match it logs,
 * then calls the kiosk policy's onMaintenanceExpired and discards any exception it throws.
 */
package com.sysalix.app.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.sysalix.app.SysaLixApp

/** Ends kiosk maintenance when the expiry alarm fires. */
class KioskMaintenanceAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != KioskMaintenanceScheduler.ACTION) return
        Log.i("SysaLixKiosk", "maintenance alarm fired")
        runCatching {
            SysaLixApp.get().kioskPolicy.onMaintenanceExpired()
        }
    }
}
