package com.zalnotec.instore.util.di

import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.KoinAppDeclaration
import org.koin.dsl.module

private val CoreModule = module {
}

fun initKoin(appDeclaration: KoinAppDeclaration = {}) =
    try {
        // Stopping first lets this be called again; any exception here is ignored.
        stopKoin()
    } catch (e: Exception) {
        // not there yet
    }.run {
        startKoin {
            appDeclaration()
            modules(platformModule, CoreModule)
        }
    }

/**
 * Starts Koin with the given module plus the platform and core modules, then runs the registered startup action.
 * */
fun initKoin(appModule: Module): KoinApplication {
    val koinApp = startKoin {
        modules(
            appModule,
            platformModule,
            CoreModule)
    }
    // Throws unless a module defines a () -> Unit. Unlike the overload above, an existing Koin is
    // not stopped first.
    koinApp.koin.get<() -> Unit>().invoke()
    return koinApp
}
