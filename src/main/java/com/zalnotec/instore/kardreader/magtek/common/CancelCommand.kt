/*
 * Invoking the command calls cancelExpect on the wrapped receiver.
 */
package com.zalnotec.instore.kardreader.magtek.common

internal class CancelCommand(
    private val receiver: MTSCRAWrapper.Receiver,
) {
    operator fun invoke() = receiver.cancelExpect()
}
