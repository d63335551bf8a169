/*
 * Two payload kinds, each paired with a capitalized string label.
 */
package com.zalnotec.instore.kardreader.model.common

enum class PayloadType(val type: String) {
    MAGTEK("Magtek"),
    PAX("Pax")
}
