/*
 * Declares an internal Koin module for this plugin that registers no definitions.
 */
package com.zalnotec.instore.offlinetransactions

import org.koin.dsl.module

internal val offlineTransactionsModule = module { }
