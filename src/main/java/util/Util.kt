package util

import types.ClassRef

object ClassMapping {
    fun javaClassOf(ref: ClassRef): Class<*> {
        return ref.jClass
    }
}
