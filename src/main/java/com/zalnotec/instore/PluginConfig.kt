package com.zalnotec.instore

/**
 * NAME is the key the page uses to reach a plugin; TAG labels its log output.
 */
interface PluginConfig {
    val NAME: String
    val TAG: String
}
