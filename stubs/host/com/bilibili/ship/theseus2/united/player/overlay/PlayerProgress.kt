/*
 * Stand-in for the host's Compose progress bar: its UI state (the video's duration), its markers
 * and the draw lambda that draws one circle per marker along the bar.
 */
package com.bilibili.ship.theseus2.united.player.overlay

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Offset
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

enum class PlayerProgressMarkerKind { Default, Highlight }

class PlayerProgressMarkerUi(
    val position: Duration,
    val startFraction: Float,
    val endFraction: Float,
    val kind: PlayerProgressMarkerKind,
    val title: String,
    val subtitle: String
)

class PlayerProgressUiState(val duration: Duration?)

class PlayerProgressMarkersDraw(
    private val uiState: PlayerProgressUiState,
    var markers: List<PlayerProgressMarkerUi>
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        if (uiState.duration == null) return
        for (marker in markers) {
            val color = if (marker.kind == PlayerProgressMarkerKind.Highlight) 0xFFFFD700_00000000uL else 0xFFFFFFFF_00000000uL
            scope.drawCircle(Color(color), center = Offset.of(marker.startFraction * scope.width, 0f))
        }
    }

    companion object {
        /** The bar as the player builds it for a video, with the host's own markers at the given times. */
        @JvmStatic
        fun forVideo(durationMs: Long, ownMarkersMs: LongArray): (DrawScope) -> Unit = PlayerProgressMarkersDraw(
            PlayerProgressUiState(durationMs.milliseconds),
            ownMarkersMs.map {
                val fraction = it.toFloat() / durationMs
                PlayerProgressMarkerUi(it.milliseconds, fraction, fraction, PlayerProgressMarkerKind.Highlight, "看点", "")
            }
        )
    }
}
