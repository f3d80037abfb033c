/*
 * Reads the styled attributes of the TextViews in R.layout.styled through
 * ChannelHandler.obtainStyled and checks drawable, color and font lookups. Attribute indexes
 * follow attrs: 0 is textColor, 1 is background and 2 is fontFamily. Font callbacks arrive as
 * posts to the main looper, so tests idle it before reading them.
 */
package app.channel

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.util.Xml
import com.example.paperdeep_app.R
import fonts.FontCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class StyledTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val attrs = intArrayOf(android.R.attr.textColor, android.R.attr.background, android.R.attr.fontFamily)

    // The attributes of the view at position (0 is the first child) of R.layout.styled.
    private fun styled(position: Int): ChannelHandler {
        val parser = context.resources.getLayout(R.layout.styled)
        var seen = -1
        // seen starts at -1, so position 0 stops on the first TextView start tag and position 2 on
        // the third, leaving the parser on that tag for asAttributeSet.
        while (seen < position) {
            if (parser.next() == XmlPullParser.START_TAG && parser.name == "TextView") {
                seen++
            }
        }
        return ChannelHandler.obtainStyled(context, Xml.asAttributeSet(parser), attrs, 0)
    }

    private class Fonts : FontCallback {
        val retrieved = ArrayList<Typeface>()
        var failures = 0

        override fun onRetrieved(typeface: Typeface) {
            retrieved.add(typeface)
        }

        override fun onFailed() {
            failures++
        }
    }

    @Test
    fun resourceIdsResolveAndInlineValuesFallBack() {
        val byId = styled(0)
        assertTrue(byId.getDrawable(1) is GradientDrawable)
        // A background given by resource id resolves through both getDrawable and getBgDrawable.
        assertTrue(byId.getBgDrawable(1) is GradientDrawable)
        assertEquals(0xff3366cc.toInt(), byId.getColorStateList(0)!!.defaultColor)
        val inline = styled(1)
        assertEquals(0xff00ff00.toInt(), (inline.getDrawable(1) as ColorDrawable).color)
        // For an inline color, getDrawable builds a ColorDrawable, but getBgDrawable answers null.
        assertNull(inline.getBgDrawable(1))
        assertEquals(0xff112233.toInt(), inline.getColorStateList(0)!!.defaultColor)
        inline.recycle()
        // After recycle the handler no longer serves lookups and throws instead.
        assertThrows(RuntimeException::class.java) { inline.getDrawable(1) }
    }

    @Test
    fun fontFileLoadsOnceAndThenComesFromTheCache() {
        val fonts = Fonts()
        val typeface = styled(0).loadFont(2, Typeface.NORMAL, fonts)
        assertNotNull(typeface)
        // The typeface is returned at once, but the callback hears of it only after the main
        // looper runs.
        assertTrue(fonts.retrieved.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(typeface), fonts.retrieved)
        // A second load of the same font returns the cached typeface and posts the callback again.
        assertSame(typeface, styled(0).loadFont(2, Typeface.NORMAL, fonts))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(typeface, typeface), fonts.retrieved)
    }

    @Test
    fun fontFamilyLoadsItsNearestFont() {
        val fonts = Fonts()
        val typeface = styled(1).loadFont(2, Typeface.ITALIC, fonts)
        assertNotNull(typeface)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(typeface), fonts.retrieved)
        assertSame(typeface, styled(1).loadFont(2, Typeface.ITALIC, fonts))
    }

    @Test
    fun fontsOutsideResAndXmlWithoutFamilyFail() {
        val fonts = Fonts()
        // Failures call onFailed straight away, without idling the looper, and return null.
        assertNull(styled(2).loadFont(2, Typeface.NORMAL, fonts))
        assertNull(styled(3).loadFont(2, Typeface.NORMAL, fonts))
        assertEquals(2, fonts.failures)
        assertTrue(fonts.retrieved.isEmpty())
    }
}
