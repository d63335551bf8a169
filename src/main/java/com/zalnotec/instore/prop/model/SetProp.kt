/*
 * Serializable request that pairs one known property key with its value.
 */
package com.zalnotec.instore.prop.model

import kotlinx.serialization.Serializable

@Serializable
data class SetProp(val propName: PropName, val propValue: String)
