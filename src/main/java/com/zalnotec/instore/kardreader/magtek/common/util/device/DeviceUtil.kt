package com.zalnotec.instore.kardreader.magtek.common.util.device

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.zalnotec.instore.kardreader.model.common.ProductId

object DeviceUtil {
    const val MANUFACTURER_MAGTEK = "Magtek"
    const val MAGTEK_VID = 2049 // 0x0801
    const val TAG = "DeviceUtil"


    /**
     * Grabs a Magtek device using its product id. A device matches when its
     * manufacturer name is Magtek or its vendor id is the Magtek vendor id, 0x0801.
     * @param productId - [ProductId] product id of the device we are trying to get
     */
    fun getMagtekDeviceByProductId(usbManager: UsbManager, productId: ProductId): UsbDevice? {
        // The name check ignores case, and a device with no manufacturer name can still match by
        // vendor id. The first match wins, and null is returned when none match.
        return usbManager.deviceList.values.filterNotNull().find { device ->
            device.productId == productId.value && (device.manufacturerName?.lowercase() == MANUFACTURER_MAGTEK.lowercase() || device.vendorId == MAGTEK_VID)
        }
    }
}
