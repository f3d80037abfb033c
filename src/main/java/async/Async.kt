package async

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

typealias DispatcherBase = CoroutineDispatcher

object Builders {
    suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T {
        return kotlinx.coroutines.withContext(context, block)
    }
}

object DispatcherHolder {
    @JvmField
    val defaultScheduler: CoroutineDispatcher = Dispatchers.Default
}
