/*
 * Provides code-side styling for plain Views: dp turns density-independent units into whole
 * pixels, and pill, tone and badge all finish by giving the view a rounded solid background.
 */
package com.prinetec.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView

/** Small Android-View helpers. */
object Ui {
    fun dp(ctx: Context, v: Float): Int =
        (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /** Rounded pill/background with the given colour. */
    fun pill(view: View, bg: Int, radiusDp: Float = 999f) {
        val g = GradientDrawable().apply {
            setColor(bg)
            cornerRadius = dp(view.context, radiusDp).toFloat()
        }
        view.background = g
    }

    /** Tone badge (fg label on soft bg). Fmt.Tone → TextView. */
    fun tone(tv: TextView, t: Fmt.Tone) {
        tv.text = t.label
        tv.setTextColor(t.fg)
        pill(tv, t.bg)
    }

    /** Generic small badge: text in the given colour on a faint tint of it. */
    fun badge(tv: TextView, text: String, color: Int) {
        tv.text = text
        tv.setTextColor(color)
        // Keeps the colour's RGB bits and forces alpha to 0x1F, so the background is a faint tint
        // of the text colour.
        pill(tv, (color and 0x00FFFFFF) or 0x1F000000, 14f)
    }
}
