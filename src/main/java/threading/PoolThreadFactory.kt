/*
 * Names each new pool thread by a fixed prefix and a count that rises per thread.
 */
package threading

import java.util.concurrent.ThreadFactory

class PoolThreadFactory : ThreadFactory {
    @JvmField
    var threadCount = 0

    override fun newThread(runnable: Runnable): Thread {
        return Thread(runnable, "engine-pool-" + threadCount++)
    }
}
