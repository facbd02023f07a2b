/*
 * Stand-in for Compose's DrawScope: drawCircle with its default arguments, whose static
 * `drawCircle-...$default` stub is what the host's draw code calls, and a scope that records the
 * circles drawn instead of rasterising them.
 */
package androidx.compose.ui.graphics.drawscope

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter

@JvmInline
value class Offset(val packedValue: Long) {
    val x: Float get() = Float.fromBits((packedValue shr 32).toInt())

    companion object {
        val Zero = Offset(0L)
        fun of(x: Float, y: Float) = Offset((x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL))
    }
}

sealed class DrawStyle

object Fill : DrawStyle()

interface DrawScope {
    val width: Float

    fun drawCircle(
        color: Color,
        radius: Float = 4f,
        center: Offset = Offset.Zero,
        alpha: Float = 1f,
        style: DrawStyle = Fill,
        colorFilter: ColorFilter? = null,
        blendMode: BlendMode = BlendMode.SrcOver
    )
}

/** One circle as drawn: its packed colour and its centre's x. */
data class DrawnCircle(val color: Long, val x: Float)

class CanvasDrawScope(override val width: Float) : DrawScope {
    val circles = mutableListOf<DrawnCircle>()

    override fun drawCircle(
        color: Color, radius: Float, center: Offset, alpha: Float, style: DrawStyle,
        colorFilter: ColorFilter?, blendMode: BlendMode
    ) {
        circles += DrawnCircle(color.value.toLong(), center.x)
    }
}
