/*
 * Schedules and cancels one wake-up broadcast at a wall-clock time, delivered to
 * KioskMaintenanceAlarmReceiver with ACTION. Both arm and cancel build their PendingIntent through
 * pendingIntent, so cancel finds whatever arm set, and a second arm replaces the first alarm
 * instead of adding another.
 */
package com.sysalix.app.kiosk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * The alarm that ends the kiosk maintenance window; [KioskMaintenanceAlarmReceiver] receives it.
 * Exact where allowed, otherwise inexact, like the sleep boundary alarm.
 */
object KioskMaintenanceScheduler {
    private const val TAG = "SysaLixKiosk"
    private const val REQUEST_CODE = 72
    const val ACTION = "com.sysalix.app.KIOSK_MAINTENANCE_EXPIRE"

    /**
     * untilMs is a wall-clock time in milliseconds, because of RTC_WAKEUP. Without an AlarmManager
     * this returns without scheduling, and a scheduling exception is only logged, never thrown to
     * the caller.
     */
    fun arm(context: Context, untilMs: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pendingIntent = pendingIntent(context)
        runCatching {
            // From API 31 exact alarms need a granted permission; without it the inexact call
            // still fires while idle, possibly later than untilMs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, untilMs, pendingIntent)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, untilMs, pendingIntent)
            }
            Log.i(TAG, "maintenance alarm armed at=$untilMs")
        }.onFailure { Log.w(TAG, "maintenance alarm failed: ${it.message}") }
    }

    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        runCatching { alarmManager.cancel(pendingIntent(context)) }
    }

    /**
     * The same request code, component and action on every call make these PendingIntents match
     * one another, and FLAG_UPDATE_CURRENT keeps a single entry.
     */
    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, KioskMaintenanceAlarmReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
