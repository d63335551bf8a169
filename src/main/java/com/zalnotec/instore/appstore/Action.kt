package com.zalnotec.instore.appstore

import kotlinx.serialization.Serializable

/**
 * Lists the commands the AppStore plugin accepts, and AppStore uses Action.serializer() to decode
 * them.
 */
@Serializable
enum class Action { INITIALIZE, ALLOW_UPDATES, DISALLOW_UPDATES }
