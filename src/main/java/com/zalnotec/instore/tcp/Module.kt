/*
 * Declares a Koin module for this package that registers no definitions.
 */
package com.zalnotec.instore.tcp

import org.koin.dsl.module

val tcpModule = module {

}
