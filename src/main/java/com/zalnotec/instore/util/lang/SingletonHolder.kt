/*
 * Lazily builds one shared T from the first getInstance argument, until resetSingleton clears it.
 */
package com.zalnotec.instore.util.lang

open class SingletonHolder<in A, out T : Any>(
    private val creator: (A) -> T
) {
    @Volatile
    private var instance: T? = null
    private var safeCreator: ((A) -> T)? = creator

    fun getInstance(arg: A): T {
        // Second check under the lock keeps racing threads from both calling the creator.
        return instance ?: synchronized(this) {
            instance ?: safeCreator!!(arg).also {
                instance = it
                safeCreator = null
            }
        }
    }

    fun resetSingleton() {
        if (instance == null) return
        synchronized(this) {
            instance = null
            safeCreator = creator
        }
    }
}
