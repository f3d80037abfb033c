/*
 * Plain holders: one wraps a RecyclerView, and TwilightState carries no state.
 */
package widget

import androidx.recyclerview.widget.RecyclerView

class RecyclerCallback(@JvmField val recyclerView: RecyclerView)

class TwilightState
