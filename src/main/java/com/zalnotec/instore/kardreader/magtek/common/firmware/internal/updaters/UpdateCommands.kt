package com.zalnotec.instore.kardreader.magtek.common.firmware.internal.updaters

/**
 * Bundle of update commands, iterated in order.
 * @property preload Commands that come first.
 * @property commands The main commands.
 * @property postload Commands that come last.
 */
internal data class UpdateCommands<CommandT>(
    val preload: List<CommandT>,
    val commands: List<CommandT>,
    val postload: List<CommandT>,
) : Iterable<CommandT> {
    /**
     * Lazily chains preload, then commands, then postload without building a new list. Empty parts
     * add nothing.
     */
    fun asSequence(): Sequence<CommandT> {
        return preload.asSequence()
            .plus(commands.asSequence())
            .plus(postload.asSequence())
    }

    /**
     * Each call starts a fresh pass, so the bundle can be iterated repeatedly.
     */
    override fun iterator(): Iterator<CommandT> {
        return asSequence().iterator()
    }
}
