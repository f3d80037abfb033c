/*
 * Each value is a single bit, so several actions combine into one int mask.
 */
package semantics

// Node actions, each carrying the engine's int value.
enum class SemanticsAction(@JvmField val value: Int) {
    TAP(1),
    LONG_PRESS(2),
    SCROLL_LEFT(4),
    SCROLL_RIGHT(8),
    SCROLL_UP(16),
    SCROLL_DOWN(32),
    SET_SELECTION(1 shl 11),
    SET_TEXT(1 shl 21),
}
