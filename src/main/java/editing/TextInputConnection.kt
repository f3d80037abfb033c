/*
 * Keeps the text being edited in a private Editable and moves its cursor for arrow keys. Both
 * movement methods compute a target offset and go through moveTo, which clamps it to the text and
 * either moves the cursor or, with shift, keeps the selection start as anchor.
 */
package editing

import android.text.Editable
import android.text.Selection
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import app.channel.ChannelHandler

// The input connection of the Flutter view: edits its own Editable, and sends editor actions to Dart on
// channel (a role-4 ChannelHandler on "flutter/textinput").
class TextInputConnection(
    view: View,
    @JvmField val editorInfo: EditorInfo,
    @JvmField val channel: ChannelHandler,
) : BaseInputConnection(view, true) {
    private val editingState = Editable.Factory.getInstance().newEditable("")

    /**
     * Gives a cursor at 0 from the start, so the selection end read by the movement methods is not
     * -1.
     */
    init {
        Selection.setSelection(editingState, 0)
    }

    override fun getEditable(): Editable {
        return editingState
    }

    // Moves the cursor one character; with shift the selection is extended instead.
    fun handleHorizontalMovement(isLeft: Boolean, isShiftPressed: Boolean): Boolean {
        val end = Selection.getSelectionEnd(editable)
        // Left from 0 asks for -1, which moveTo clamps back to 0.
        return moveTo(if (isLeft) end - 1 else end + 1, isShiftPressed)
    }

    // Moves the cursor to the same column of the line above or below: to the text's start from the first line,
    // to its end from the last.
    fun handleVerticalMovement(isUp: Boolean, isShiftPressed: Boolean): Boolean {
        val text = editable.toString()
        val end = Selection.getSelectionEnd(editable)
        // Example: in "ab\ncdef" with the cursor at 5, lineStart is 3 and column 2; going up, the
        // line above starts at 0, and min(0 + 2, 2) lands at 2, the end of "ab".
        val lineStart = text.lastIndexOf('\n', end - 1) + 1
        val column = end - lineStart
        val target = if (isUp) {
            if (lineStart == 0) 0 else Math.min(text.lastIndexOf('\n', lineStart - 2) + 1 + column, lineStart - 1)
        } else {
            val nextStart = text.indexOf('\n', end) + 1
            // A next line with no newline after it runs to the end of the text; nextStart 0 means
            // no newline follows the cursor.
            val nextEnd = text.indexOf('\n', nextStart).let { if (it < 0) text.length else it }
            if (nextStart == 0) text.length else Math.min(nextStart + column, nextEnd)
        }
        return moveTo(target, isShiftPressed)
    }

    private fun moveTo(position: Int, isShiftPressed: Boolean): Boolean {
        val start = Selection.getSelectionStart(editable)
        // With no selection the start is -1 and the key is not consumed.
        if (start < 0) {
            return false
        }
        val target = position.coerceIn(0, editable.length)
        setSelection(if (isShiftPressed) start else target, target)
        return true
    }

    override fun performEditorAction(action: Int): Boolean {
        // Sends a list shaped as [method, arguments] with no reply awaited; returning true marks
        // the action done.
        channel.send(arrayListOf("TextInputClient.performAction", action), null)
        return true
    }
}
