/*
 * Draws the history screen: a title, a weekly summary line when WeeklySummary can compute one,
 * then either an empty-state text or a 200 dp canvas. The canvas maps time linearly across the
 * width and level 0-100 down the height. The threshold lines are drawn first, and the reading line
 * and one dot per reading go on top of them.
 */
package net.fenmeno.zappy.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import net.fenmeno.zappy.check.WeeklySummary
import net.fenmeno.zappy.data.BatteryRecord

/**
 * The readings' levels (0-100 %) over time as loaded (the last 7 days), oldest on the left;
 * each alert threshold is a dashed red line at its level.
 */
@Composable
fun BatteryGraphScreen(history: List<BatteryRecord>, thresholds: List<Int>) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("Battery, last 7 days")
        // The summary uses the same (timestamp, level) pairs the graph draws, measured against the
        // current time; a null result adds no line.
        WeeklySummary.text(WeeklySummary.compute(history.map { it.timestampMs to it.level }, System.currentTimeMillis()))
            ?.let { Text(it) }
        if (history.isEmpty()) {
            Text("No battery readings yet")
        } else {
            Text("Dashed lines: alerts at ${thresholds.joinToString("% and ")}%")
            Canvas(modifier = Modifier.fillMaxWidth().height(200.dp).padding(top = 8.dp)) {
                // The history comes oldest first.
                val first = history.first().timestampMs
                // A span of at least 1 ms keeps the division in x defined when every reading
                // shares one timestamp.
                val span = (history.last().timestampMs - first).coerceAtLeast(1L)
                // A single reading sits mid-width. Otherwise x runs from 0 at the oldest reading
                // to the full width at the newest, so a reading half way through the span lands at
                // width / 2.
                fun x(t: Long) = if (history.size == 1) size.width / 2 else (t - first) * size.width / span
                // Level 100 maps to the top and 0 to the bottom, and out-of-range levels are
                // clamped first; for example, 75 lands a quarter of the height down.
                fun y(level: Int) = size.height * (100 - level.coerceIn(0, 100)) / 100f
                drawRect(Color(0xFFEEEEEE))
                thresholds.forEach { level ->
                    drawLine(
                        Color(0xFFFF1744), Offset(0f, y(level)), Offset(size.width, y(level)),
                        strokeWidth = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f)),
                    )
                }
                val line = Color(0xFF1E88E5)
                val path = Path()
                // The path starts at the first reading and joins each later one in list order.
                history.forEachIndexed { i, r ->
                    if (i == 0) path.moveTo(x(r.timestampMs), y(r.level)) else path.lineTo(x(r.timestampMs), y(r.level))
                    drawCircle(line, radius = 5f, center = Offset(x(r.timestampMs), y(r.level)))
                }
                // The path is stroked after the dots, so the line passes over them.
                drawPath(path, line, style = Stroke(width = 4f))
            }
        }
    }
}
