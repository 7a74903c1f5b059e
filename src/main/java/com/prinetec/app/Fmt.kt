/*
 * Formats values for display: amounts with the taka sign, provider keys as labels and accent
 * colors, names as avatar initials, transaction and SMS states as a Tone, and epoch millis as
 * relative time. The object keeps no state. The Tone helpers read resource colors through the
 * Context they are passed, so the caller must supply a live Context.
 */
package com.prinetec.app

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object Fmt {

    /**
     * The pattern groups thousands and keeps at most two decimals, dropping trailing zeros. For
     * example, 1234.5 gives ৳1,234.5, 1000.0 gives ৳1,000, and 2.456 rounds to ৳2.46.
     */
    fun money(v: Double): String {
        // Locale.US symbols fix the separators to comma and dot whatever the device locale is. A
        // new formatter is built on each call.
        val d = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US))
        return "৳" + d.format(v)
    }

    /** Provider key → Bengali display label */
    fun providerLabel(key: String?): String = when (key?.lowercase()) {
        "bkash" -> "বিকাশ"
        "nagad" -> "নগদ"
        "rocket" -> "রকেট"
        "upay" -> "\u0989\u09aa\u09be\u09af\u09bc"
        "bank" -> "ব্যাংক"
        "" -> "পেমেন্ট"
        else -> key?.replaceFirstChar { it.uppercase() } ?: "পেমেন্ট"
    }

    /** Accent color per method key */
    fun methodColor(key: String?): Int = when (key?.lowercase()) {
        "bkash" -> Color.parseColor("#E2136E")
        "nagad" -> Color.parseColor("#F6921E")
        "rocket" -> Color.parseColor("#8C3494")
        "upay" -> Color.parseColor("#0C4DA2")
        "bank" -> Color.parseColor("#1A4480")
        else -> Color.parseColor("#047857")
    }

    /** Two-letter initials for avatars; "S" when the text is blank */
    fun initials(text: String?): String {
        // Null input and whitespace-only input both end up empty here and fall back to "S".
        val t = text?.trim().orEmpty()
        if (t.isEmpty()) return "S"
        // Splitting on runs of whitespace gives initials from the first two words: "red fox cub"
        // yields RF, while a single word such as "tea" yields its first two letters, TE.
        val words = t.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return if (words.size >= 2) {
            (words[0].first().toString() + words[1].first().toString()).uppercase()
        } else t.take(2).uppercase()
    }

    /** Tone (bg + fg colors + label) for a transaction status */
    fun txnStatus(ctx: Context, status: String, needsReview: Boolean): Tone = when {
        // needsReview is checked first, so it overrides every status. Each Tone gets the strong
        // color as fg and the pale one as bg.
        needsReview -> Tone("রিভিউ দরকার", ctx.getColor(R.color.warn), ctx.getColor(R.color.warn_bg))
        status == "completed" -> Tone("Paid ✓", ctx.getColor(R.color.success), ctx.getColor(R.color.success_bg))
        status == "pending" -> Tone("Pending", ctx.getColor(R.color.ink_soft), ctx.getColor(R.color.line))
        status == "failed" -> Tone("Failed", ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_bg))
        status == "cancelled" -> Tone("Cancelled", ctx.getColor(R.color.muted), ctx.getColor(R.color.line))
        else -> Tone(status, ctx.getColor(R.color.muted), ctx.getColor(R.color.line))
    }

    // Tone for an on-device SMS pipeline state
    fun smsState(ctx: Context, state: String): Tone = when (state) {
        "queued" -> Tone("নেট এলে যাবে", ctx.getColor(R.color.warn), ctx.getColor(R.color.warn_bg))
        "synced", "available" -> Tone("সার্ভারে আছে", Color.parseColor("#1D4ED8"), Color.parseColor("#DBEAFE"))
        "unparsed", "ignored" -> Tone("\u09ac\u09cb\u099d\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf", ctx.getColor(R.color.muted), ctx.getColor(R.color.line))
        "matched" -> Tone("Paid ✓", ctx.getColor(R.color.success), ctx.getColor(R.color.success_bg))
        else -> Tone("ব্যর্থ", ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_bg))
    }

    /** “2 ঘণ্টা আগে”  — DateUtils + the device's current locale */
    fun ago(ms: Long): String =
        if (ms <= 0) "কখনো না" else DateUtils.getRelativeTimeSpanString(
            ms, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS
        ).toString()

    /**
     * Carries a label plus foreground and background color ints, as returned by getColor or
     * parseColor.
     */
    data class Tone(val label: String, val fg: Int, val bg: Int)
}
