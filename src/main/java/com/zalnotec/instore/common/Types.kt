/*
 * Converts Kotlin numbers and numeric strings to Double, and reads a Double from a JSON primitive.
 */
package com.zalnotec.instore.common

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive

fun Long.toJsNumber() = this.toDouble()
fun Int.toJsNumber() = this.toDouble()
fun Float.toJsNumber() = this.toDouble()
fun Double.toJsNumber() = this
/**
 * Throws NumberFormatException when the string is not a valid number.
 */
fun String.toJsNumber() = this.toDouble()

fun JsonElement.getJsNumber(): Double =
    this.jsonPrimitive.double
