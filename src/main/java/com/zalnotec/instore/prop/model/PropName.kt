/*
 * Maps typed property keys to their raw system property strings, and looks keys up in reverse from
 * those strings.
 */
package com.zalnotec.instore.prop.model

enum class PropName(val value: String) {
    SERIAL_ALERTED("persist.fs.serial_alerted"),
    SERIAL_CURRENT("persist.fs.serial_current"),
    SERIAL_PERSIST("persist.fs.serial_persist"),
    LAUNCHER_BUSINESS_UID("persist.fs.buid");
    companion object {
        @Throws(Exception::class)
        operator fun get(propName: String): PropName {
            for (name in values()) {
                if (name.value == propName) {
                    return name
                }
            }
            throw Exception("The prop name $propName is not valid")
        }
    }
}
