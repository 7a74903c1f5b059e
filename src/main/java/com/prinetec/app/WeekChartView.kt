/*
 * Draws seven vertical bars over rounded tracks, with a label under each slot. setData pads or
 * cuts its input to exactly seven entries and starts an animator that drives progress from 0 to 1.
 * Each animation frame calls invalidate, so onDraw rescales the bar heights by the current
 * progress.
 */
package com.prinetec.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

// ═════════════════════════════════════════════════════════════════
//  WeekChartView — 7-bar chart with a rise-in animation.
//  setData(values, labels) — 7 values; a value of 0 draws only the
//  track, any positive value is at least one bar-width tall. The last
//  bar ("today") uses the gold accent.
// ═════════════════════════════════════════════════════════════════
class WeekChartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var values = FloatArray(7)
    private var labels = Array(7) { "" }
    /**
     * Starting at 1 means bars draw at full height before setData's first animation runs.
     */
    private var progress = 1f

    private val barP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#6EE7B7") }
    private val trackP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1AFFFFFF") }
    private val todayP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.gold) }
    private val labelP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#A7F3D0")
        textAlign = Paint.Align.CENTER
        textSize = 11f * resources.displayMetrics.scaledDensity
    }
    private val rect = RectF()

    fun setData(newValues: List<Float>, newLabels: List<String>) {
        // Short lists are padded with 0 and extra entries are ignored, so onDraw can always index
        // 0 to 6.
        values = FloatArray(7) { i -> if (i in newValues.indices) newValues[i] else 0f }
        labels = Array(7) { i -> if (i in newLabels.indices) newLabels[i] else "" }
        // Every call starts a fresh animation from 0.
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 650
            interpolator = DecelerateInterpolator()
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Reserves a label band at the bottom: the text size plus an 8dp gap.
        val labelH = labelP.textSize + 8f * resources.displayMetrics.density
        val chartH = height - labelH
        val slotW = width / 7f
        // Each bar takes 46% of its slot, capped at 26dp.
        val barW = (slotW * 0.46f).coerceAtMost(26f * resources.displayMetrics.density)
        val radius = barW / 2f
        // Clamping to at least 1 prevents division by zero, and values below 1 are not stretched
        // to full height.
        val max = (values.maxOrNull() ?: 0f).coerceAtLeast(1f)

        for (i in 0 until 7) {
            val cx = slotW * i + slotW / 2f
            rect.set(cx - barW / 2f, 0f, cx + barW / 2f, chartH)
            canvas.drawRoundRect(rect, radius, radius, trackP)
            // With max 10, chartH 200, value 5 and progress 0.5, h is 5/10·200·0.5 = 50. The barW
            // floor keeps a small positive bar a full rounded pill.
            val h = if (values[i] > 0f) (values[i] / max * chartH * progress).coerceAtLeast(barW) else 0f
            if (h > 0f) {
                rect.set(cx - barW / 2f, chartH - h, cx + barW / 2f, chartH)
                // Index 6 is the last slot and uses the gold paint.
                canvas.drawRoundRect(rect, radius, radius, if (i == 6) todayP else barP)
            }
            canvas.drawText(labels[i], cx, height - 2f * resources.displayMetrics.density, labelP)
        }
    }
}
