/*
 * Groups lookups for device and app details, namely identifiers, build flavor, version name,
 * release and model, behind one interface that callers depend on.
 */
package com.zalnotec.instore.pay

interface DeviceInfoProvider {

    fun getDeviceUuid(): String
    fun getPointOfSaleId(): String
    fun getBuildFlavor(): String
    fun getVersionName(): String
    fun getRelease(): String
    fun getModel(): String

}
