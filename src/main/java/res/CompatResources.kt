/*
 * Loads a drawable straight from the context; an unknown id throws.
 */
package res

import android.content.Context
import android.graphics.drawable.Drawable

object CompatResources {
    fun getDrawable(context: Context, id: Int): Drawable? {
        return context.getDrawable(id)
    }
}
