/*
 * Registers Koin singletons for the platform: a PluginScopeConfig, and the
 * CoroutineDispatcher-based IDispatchers taken from an AndroidPluginScopeConfigImpl.
 */
package com.zalnotec.instore.util.di

import com.zalnotec.instore.util.coroutines.AndroidPluginScopeConfigImpl
import com.zalnotec.instore.util.coroutines.IDispatchers
import com.zalnotec.instore.util.coroutines.PluginScopeConfig
import kotlinx.coroutines.CoroutineDispatcher
import org.koin.dsl.module

val platformModule = module {
    single<PluginScopeConfig> { AndroidPluginScopeConfigImpl() }
    // The dispatchers come from a new AndroidPluginScopeConfigImpl instance, not from the
    // PluginScopeConfig singleton registered above.
    single<IDispatchers<CoroutineDispatcher>> { AndroidPluginScopeConfigImpl().dispatchers }
}
