/*
 * Loads drawables through one shared instance whose ResourceManager turns a missing resource into
 * null unless the caller asks for the error.
 */
package drawables

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable

class DrawableManager {
    @JvmField
    val resourceManager = ResourceManager()

    class ResourceManager {
        // An unknown id throws when failIfNotKnown is set, else gives null.
        fun getDrawable(context: Context, id: Int, failIfNotKnown: Boolean): Drawable? {
            return try {
                context.getDrawable(id)
            } catch (error: Resources.NotFoundException) {
                if (failIfNotKnown) throw error else null
            }
        }
    }

    companion object {
        /**
         * Created with the class, so get always returns the same instance.
         */
        private val INSTANCE = DrawableManager()

        @JvmStatic
        fun get(): DrawableManager {
            return INSTANCE
        }
    }
}
