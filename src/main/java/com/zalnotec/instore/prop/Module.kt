/*
 * Empty Koin module, which Prop.create loads before building a Prop.
 */
package com.zalnotec.instore.prop

import org.koin.dsl.module

internal val PropModule = module {
}
