package com.zalnotec.instore.kardreader.magtek.common

/**
 * Callable like a function, so call sites compile while the message is dropped.
 */
internal object LogCommand {
    // Commands are not logged.
    operator fun invoke(message: String) {
    }
}
