package com.prinetec.app

/** One line of the SMS tab, from the phone's store or the server's log. */
data class SmsRow(
    val sender: String,
    val message: String,
    val received: String,
    val status: String,
    val amount: Double,
    val trxId: String?,
    val provider: String
)
