/*
 * Decoders a video player can use: the platform MediaPlayer, or ExoPlayer / Ijk when their plugin
 * classes are present at runtime.
 */
package com.syvonix.lib.applet.media.video.player.enum_

enum class DecoderType {
    MEDIA_PLAYER,
    EXO_PLAYER,
    IJK_PLAYER
}
