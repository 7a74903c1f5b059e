package com.prinetec.app

/** One row of the on-device SMS pipeline. */
data class LocalSms(
    val id: Long,
    val sender: String,
    val body: String,
    val receivedAt: Long,
    val state: String,
    val attempts: Int,
    val trx: String?,
    val amount: Double,
    val note: String?
)
