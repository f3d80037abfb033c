package flow

interface DataFlow {
    suspend fun collectFlow(collector: DataCollector)
}

interface DataCollector {
    suspend fun emit(value: Any?)
}
