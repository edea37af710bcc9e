/*
 * Runs as a started foreground service with no binding and no state: onCreate registers a
 * low-importance channel and at once promotes the service with an ongoing notification. The
 * companion's start and stop are the entry points; stop ends the service however many times start
 * was called.
 */
package com.sysalix.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.sysalix.app.R

/**
 * Foreground service that keeps the process, and with it the media session, alive while a session
 * runs. It does no work itself; its ongoing notification is what keeps Android from reclaiming the app.
 */
class SysaLixSessionService : Service() {

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists does not add a second one, so every onCreate
        // can repeat this.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.session_notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // A service launched by startForegroundService must call startForeground soon after; doing
        // it in onCreate meets that before any onStartCommand.
        startForeground(NOTIFICATION_ID, buildNotification())
        Log.i(TAG, "session service foreground")
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it; the redelivered
     * intent may be null, and it is not read here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * Returning null refuses binding, so the service is only ever started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Log.i(TAG, "session service stopped")
        super.onDestroy()
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.session_notification_title))
            .setContentText(getString(R.string.session_notification_text))
            .setOngoing(true)
            .build()

    companion object {
        private const val TAG = "SysaLixSession"
        private const val CHANNEL_ID = "sysalix_session"
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // before that.
            ContextCompat.startForegroundService(context, Intent(context, SysaLixSessionService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SysaLixSessionService::class.java))
        }
    }
}
