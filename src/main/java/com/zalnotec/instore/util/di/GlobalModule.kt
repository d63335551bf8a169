/*
 * Registers singletons: the DeviceDetails chosen by model at first resolution, and a PropUtils
 * built via get().
 */
package com.zalnotec.instore.util.di

import com.zalnotec.instore.util.PropUtils
import com.zalnotec.instore.util.device.DeviceDetails
import com.zalnotec.instore.util.device.device
import org.koin.dsl.module

val globalModule = module {
    single<DeviceDetails> { device }
    single { PropUtils(get()) }
}
