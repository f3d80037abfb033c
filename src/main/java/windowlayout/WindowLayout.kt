/*
 * Keeps layout listeners in a copy-on-write list, each pairing an activity with its consumer and
 * the last LayoutInfo it received.
 */
package windowlayout

import android.app.Activity
import layout.LayoutInfo
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer

class ListenerRegistry {
    @JvmField
    val listeners = CopyOnWriteArrayList<ListenerEntry>()
}

class ListenerEntry(
    @JvmField val activity: Activity,
    @JvmField val callback: Consumer<LayoutInfo>,
) {
    @JvmField
    var lastInfo: LayoutInfo? = null
}
