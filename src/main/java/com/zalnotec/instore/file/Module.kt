/*
 * Registers a single shared FileOps in Koin, built from an injected dependency.
 */
package com.zalnotec.instore.file

import org.koin.dsl.module

val fileModule = module {
    single { FileOps(get()) }
}
