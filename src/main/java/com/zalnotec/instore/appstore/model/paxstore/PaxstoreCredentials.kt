/*
 * Serializable pair of app key and secret handed to the store SDK's init.
 */
package com.zalnotec.instore.appstore.model.paxstore

import kotlinx.serialization.Serializable

@Serializable
data class PaxstoreCredentials(val appKey: String, val appSecret: String)
