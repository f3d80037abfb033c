/*
 * Keeps one ChannelHandler as its only state.
 */
package text

import app.channel.ChannelHandler

class MatchGroups(@JvmField val handler: ChannelHandler)
