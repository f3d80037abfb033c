/*
 * Runs by handing its typeface to the callback's onRetrieved, without reading kind;
 * InvalidateAction holds nothing.
 */
package ui

import android.graphics.Typeface
import fonts.FontCallback

// Kind 1 delivers the typeface to the callback.
class CallbackRunnable(
    @JvmField val callback: FontCallback,
    @JvmField val kind: Int,
    @JvmField val typeface: Typeface,
) : Runnable {
    override fun run() {
        callback.onRetrieved(typeface)
    }
}

class InvalidateAction
