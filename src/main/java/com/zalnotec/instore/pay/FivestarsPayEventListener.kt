/*
 * Single-method callback contract through which each FivestarsPayEvent is handed to an
 * implementing component.
 */
package com.zalnotec.instore.pay

import com.zalnotec.instore.pay.model.message.FivestarsPayEvent

interface FivestarsPayEventListener {
    fun onFivestarsPayEvent(incomingWebAppEvent: FivestarsPayEvent): Unit
}
