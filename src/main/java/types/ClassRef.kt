package types

class ClassRef(@JvmField val jClass: Class<*>) {
    fun isInstance(value: Any?): Boolean {
        return jClass.isInstance(value)
    }
}
