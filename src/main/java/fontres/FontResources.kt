package fontres

object FontResources {
    @JvmField
    val lock = Any()
}
