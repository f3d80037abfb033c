package text

import app.channel.ChannelHandler

object Prefixes {
    fun startsWith(s: String, prefix: String, ignoreCase: Boolean): Boolean {
        return s.startsWith(prefix, ignoreCase)
    }
}

object Substrings {
    fun contains(s: String, other: String): Boolean {
        return s.contains(other)
    }
}

class MatchGroups(@JvmField val handler: ChannelHandler)
