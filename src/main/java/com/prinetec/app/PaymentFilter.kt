/*
 * Decides whether an SMS looks like an incoming payment, and names its provider. It lowercases the
 * sender and matches substrings, and checks the body against a keyword regex and an amount regex.
 */
package com.prinetec.app

object PaymentFilter {
    // Known MFS senders + payment-ish keywords.
    private val senders = listOf(
        "bkash","nagad","16216","rocket","upay","tap","mcash","surecash",
        "okwallet","cellfin","16247","dbbl"
    )
    private val keywords = Regex(
        "(trxid|trx\\s*id|txnid|txn\\s*id|transaction\\s*id|cash\\s*in|received\\s+tk" +
        "|you\\s+have\\s+received|money\\s+received|payment\\s+received)",
        RegexOption.IGNORE_CASE
    )
    private val amountHint = Regex("(tk\\.?\\s*[0-9]|৳\\s*[0-9]|bdt\\s*[0-9]|[0-9]+(\\.[0-9]+)?\\s*tk)", RegexOption.IGNORE_CASE)

    fun isPayment(sender: String, body: String): Boolean {
        // Bodies shorter than 15 characters are rejected before any matching.
        if (body.length < 15) return false
        val s = sender.lowercase().replace(" ", "")
        val fromMfs = senders.any { s.contains(it) }
        val keywordHit = keywords.containsMatchIn(body)
        // A known sender needs a keyword or an amount. Any other sender needs both. For example,
        // sender "bKash" with "Tk 500" passes, but an unknown sender with only "Tk 500" fails.
        return (fromMfs && (keywordHit || amountHint.containsMatchIn(body))) ||
            (keywordHit && amountHint.containsMatchIn(body))
    }

    /**
     * The checks run in order, so text mentioning both bkash and nagad yields "bkash".
     */
    fun provider(sender: String, body: String): String {
        val s = (sender + " " + body).lowercase()
        return when {
            s.contains("bkash") -> "bkash"
            s.contains("nagad") -> "nagad"
            s.contains("rocket") || s.contains("16216") || s.contains("dbbl") -> "rocket"
            s.contains("upay") -> "upay"
            else -> "other"
        }
    }
}
