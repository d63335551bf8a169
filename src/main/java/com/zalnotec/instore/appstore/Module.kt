/*
 * Defines the Koin module loaded by AppStore.create. It registers the StoreSdk instance as a
 * singleton and a PaxstoreThirdPartyAppIntegration built from the Android context and that SDK,
 * which get() resolves.
 */
package com.zalnotec.instore.appstore

import com.zalnotec.instore.appstore.paxstore.PaxstoreThirdPartyAppIntegration
import com.pax.market.android.app.sdk.StoreSdk
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val AppStoreModule = module {
    single { StoreSdk.getInstance() }

    single { PaxstoreThirdPartyAppIntegration(androidContext(), get()) }
}
