package com.sysalix.app.media.sleep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.sysalix.app.SysaLixApp

/** Receives the sleep boundary alarm and hands it to the app's sleep mode; failures are swallowed. */
class SleepBoundaryAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log.i("SysaLixSleep", "boundary alarm fired")
        // Failures from the app or its sleep mode are caught here, so they never propagate out of
        // onReceive.
        runCatching {
            SysaLixApp.get().sleepMode.onBoundaryFired()
        }
    }
}
