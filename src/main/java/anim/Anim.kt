/*
 * Holds window insets animation entries, each with listeners and a running count.
 */
package anim

class InsetsAnimationRegistry {
    @JvmField
    val entries = ArrayList<AnimationEntry>()
}

class AnimationEntry {
    @JvmField
    val listeners = ArrayList<Any?>()

    @JvmField
    var runningCount = 0
}
