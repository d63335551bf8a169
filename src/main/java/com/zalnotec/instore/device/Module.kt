/*
 * Declares an empty Koin module, which Device.create() loads before it builds the plugin.
 */
package com.zalnotec.instore.device

import org.koin.dsl.module

val DeviceModule = module {}
