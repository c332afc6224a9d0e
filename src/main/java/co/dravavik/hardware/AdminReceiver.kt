package co.dravavik.hardware

import android.app.admin.DeviceAdminReceiver

/** Admin de dispositivo. Sin políticas extra. */
class AdminReceiver : DeviceAdminReceiver()
