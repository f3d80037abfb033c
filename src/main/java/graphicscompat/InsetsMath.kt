package graphicscompat

import android.graphics.Insets

object InsetsMath {
    fun max(a: Insets, b: Insets): Insets {
        return Insets.max(a, b)
    }
}
