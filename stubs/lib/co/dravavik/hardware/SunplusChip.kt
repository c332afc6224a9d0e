// Stand-in for the vendor activation of the Sunplus sensor chip, whose commands can't be had here; it sends nothing.
package co.dravavik.hardware

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

object SunplusChip {
    @Suppress("UNUSED_PARAMETER")
    fun activate(usb: UsbManager, device: UsbDevice): String = "omitida (equipo de pruebas)"
}
