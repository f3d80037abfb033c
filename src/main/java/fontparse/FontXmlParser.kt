/*
 * Reads a font family XML resource with the pull parser, looking only at start tags. A font-family
 * tag starts a new list, and each font tag after it adds an entry whose file path is resolved
 * through Resources.
 */
package fontparse

import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.util.TypedValue
import org.xmlpull.v1.XmlPullParser

// One <font> of a family: its resource, the file that holds it, its weight and whether it is italic.
class FontEntry(
    @JvmField val resourceId: Int,
    @JvmField val path: String,
    @JvmField val weight: Int,
    @JvmField val italic: Boolean,
)

object FontXmlParser {
    private const val ANDROID = "http://schemas.android.com/apk/res/android"

    // The fonts of the first <font-family>, or null when the file has no such tag.
    fun parse(parser: XmlResourceParser, resources: Resources): List<FontEntry>? {
        var fonts: ArrayList<FontEntry>? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "font-family") {
                fonts = ArrayList()
            } else if (parser.name == "font" && fonts != null) {
                // A font tag before any font-family is skipped; one without the font attribute
                // gives id 0, for which getValue throws Resources.NotFoundException.
                val id = parser.getAttributeResourceValue(ANDROID, "font", 0)
                val value = TypedValue()
                // With resolveRefs true, references are followed, so value.string holds the font
                // file's path.
                resources.getValue(id, value, true)
                // Weight defaults to 400 and only fontStyle 1 counts as italic, so a bare font tag
                // is regular and upright.
                val weight = parser.getAttributeIntValue(ANDROID, "fontWeight", 400)
                val italic = parser.getAttributeIntValue(ANDROID, "fontStyle", 0) == 1
                fonts.add(FontEntry(id, value.string.toString(), weight, italic))
            }
        }
        return fonts
    }
}
