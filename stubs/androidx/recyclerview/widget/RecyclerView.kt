// Stand-in for AndroidX's RecyclerView, which no registry here serves: a ViewGroup that lays nothing out.
package androidx.recyclerview.widget

import android.content.Context
import android.view.ViewGroup

class RecyclerView(context: Context) : ViewGroup(context) {
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    }
}
