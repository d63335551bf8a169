/*
 * Lists card reader models with their normal and bootloader USB product IDs, either of which may
 * be null.
 */
package com.zalnotec.instore.kardreader.model.message

import com.zalnotec.instore.kardreader.model.common.ProductId
import kotlinx.serialization.Serializable

@Serializable
enum class CardReaderDevice(
    val usbProductId: ProductId?,
    val bootloaderProductId: ProductId?,
) {
    EDYNAMO(usbProductId = ProductId.EDYNAMO, bootloaderProductId = ProductId.EDYNAMO_BOOTLOADER),
    DYNAWAVE(usbProductId = ProductId.DYNAWAVE, bootloaderProductId = ProductId.DYNAWAVE_BOOTLOADER),
    MDYNAMO(usbProductId = ProductId.MDYNAMO, bootloaderProductId = null),
    INTELLIHEAD(usbProductId = null, bootloaderProductId = null),
    A920(usbProductId = null, bootloaderProductId = null),
    ;

    /**
     * Drops null IDs, so EDYNAMO yields two entries, MDYNAMO one, and INTELLIHEAD and A920 an
     * empty list.
     */
    val usbProductIds = listOfNotNull(usbProductId, bootloaderProductId)
}
