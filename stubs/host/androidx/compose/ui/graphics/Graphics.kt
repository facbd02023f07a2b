/*
 * Stand-in for the few Compose graphics types that the host's progress bar draws with: packed
 * colours, offsets and sizes as value classes, the blend mode and the colour filter.
 */
package androidx.compose.ui.graphics

@JvmInline
value class Color(val value: ULong)

@JvmInline
value class BlendMode(val value: Int) {
    companion object {
        val SrcOver = BlendMode(3)
    }
}

class ColorFilter
