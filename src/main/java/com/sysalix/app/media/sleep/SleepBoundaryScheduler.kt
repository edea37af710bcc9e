/*
 * Schedules one wake-up broadcast to SleepBoundaryAlarmReceiver at a wall-clock time in epoch
 * milliseconds. Both arm and cancel rebuild the same PendingIntent, with the same request code,
 * receiver and action, so AlarmManager sees them as the same alarm and a new arm replaces the old
 * one.
 */
package com.sysalix.app.media.sleep

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Single boundary alarm. Armed exact and idle-allowed where possible; on Android 12+ without the
 * exact-alarm grant, or when the exact call fails, it falls back to an inexact idle-allowed alarm.
 */
object SleepBoundaryScheduler {
    private const val TAG = "SysaLixSleep"
    private const val REQUEST_CODE = 71
    private const val ACTION = "com.sysalix.app.SLEEP_BOUNDARY"

    fun arm(context: Context, triggerAtEpochMs: Long) {
        // Without an AlarmManager nothing is armed and nothing is reported.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pendingIntent = pendingIntent(context)
        // Clears any pending boundary first, so at most one stays outstanding.
        cancel(context)
        try {
            // canScheduleExactAlarms exists only from API 31, hence the version check before it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, triggerAtEpochMs, pendingIntent
                )
                Log.i(TAG, "timer armed inexact at=$triggerAtEpochMs")
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, triggerAtEpochMs, pendingIntent
                )
                Log.i(TAG, "timer armed exact at=$triggerAtEpochMs")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "exact alarm unavailable: ${t.message}")
            // If this inexact call also fails, the error is swallowed and no alarm is left armed.
            runCatching {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtEpochMs, pendingIntent)
            }
        }
    }

    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        runCatching { alarmManager.cancel(pendingIntent(context)) }
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
     */
    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, SleepBoundaryAlarmReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
