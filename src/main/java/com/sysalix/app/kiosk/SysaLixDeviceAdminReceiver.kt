package com.sysalix.app.kiosk

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.sysalix.app.SysaLixApp

/** The device admin of SysaLix; once enabled as Device Owner the kiosk policy is applied. */
class SysaLixDeviceAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        Log.i("SysaLixKiosk", "device admin enabled")
        (context.applicationContext as? SysaLixApp)?.kioskPolicy?.onDeviceOwnerEnabled()
    }
}
