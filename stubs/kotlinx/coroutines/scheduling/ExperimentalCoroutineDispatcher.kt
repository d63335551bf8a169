// Stand-in for the dispatcher class that kotlinx-coroutines 1.5 had and later versions dropped: ktor
// 1.6's HTTP client engines (which the code's io.ktor.client.features API needs) build their
// dispatcher from it, while the rest of the project needs a current kotlinx-coroutines. A fixed
// pool of threads of its own does the work.
package kotlinx.coroutines.scheduling

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

open class ExperimentalCoroutineDispatcher(
    corePoolSize: Int,
    maxPoolSize: Int,
    schedulerName: String,
) : ExecutorCoroutineDispatcher() {
    private val threads = AtomicInteger()

    override val executor: ExecutorService = Executors.newFixedThreadPool(maxOf(corePoolSize, maxPoolSize)) { task ->
        Thread(task, "$schedulerName-${threads.incrementAndGet()}").apply { isDaemon = true }
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) = executor.execute(block)

    fun blocking(parallelism: Int): CoroutineDispatcher = this

    override fun close() = executor.shutdown()
}
