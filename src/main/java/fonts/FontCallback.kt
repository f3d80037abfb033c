/*
 * Reports the result of a font load: a typeface, or failure.
 */
package fonts

import android.graphics.Typeface

interface FontCallback {
    fun onRetrieved(typeface: Typeface)

    fun onFailed()
}
