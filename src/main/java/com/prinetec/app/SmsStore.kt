package com.prinetec.app

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The phone's own store of payment SMS (rows are LocalSms), kept until the server has them. */
class SmsStore private constructor(context: Context) :
    SQLiteOpenHelper(context, "sms.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The unique index makes a repeated SMS (same sender, body and time) a no-op.
        db.execSQL("CREATE TABLE sms (id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT NOT NULL, " +
            "body TEXT NOT NULL, received_at INTEGER NOT NULL, state TEXT NOT NULL, " +
            "attempts INTEGER NOT NULL DEFAULT 0, trx TEXT, amount REAL NOT NULL DEFAULT 0, note TEXT, " +
            "UNIQUE (sender, body, received_at))")
    }

    // Only version 1 exists so far.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Keeps a new SMS as "queued" with the Trx ID and amount read from its body;
     *  false when it is already held. */
    fun add(sender: String, body: String, receivedAt: Long): Boolean {
        val v = ContentValues().apply {
            put("sender", sender); put("body", body); put("received_at", receivedAt)
            put("state", "queued")
            put("trx", trxRe.find(body)?.groupValues?.get(1))
            put("amount", amountRe.find(body)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull() ?: 0.0)
        }
        return writableDatabase.insertWithOnConflict("sms", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    /** Newest first, at most 200. */
    fun recent(): List<LocalSms> = rows(null, null, "received_at DESC, id DESC", "200")

    /** The rows waiting to be sent, oldest first. */
    fun queued(): List<LocalSms> = rows("state = ?", arrayOf("queued"), "received_at ASC, id ASC")

    /** Keeps the server's answer for one row. */
    fun setState(id: Long, state: String, note: String?, attempts: Int) {
        val v = ContentValues().apply { put("state", state); put("note", note); put("attempts", attempts) }
        writableDatabase.update("sms", v, "id = ?", arrayOf(id.toString()))
    }

    fun countState(state: String): Int = count("state = ?", arrayOf(state))

    fun countSince(ms: Long): Int = count("received_at >= ?", arrayOf(ms.toString()))

    fun countMatchedSince(ms: Long): Int =
        count("state = ? AND received_at >= ?", arrayOf("matched", ms.toString()))

    /** The server has this payment as paid: marks its SMS "matched". */
    fun markPaidByTrx(trx: String) {
        val v = ContentValues().apply { put("state", "matched") }
        writableDatabase.update("sms", v, "trx = ? COLLATE NOCASE", arrayOf(trx))
    }

    fun clearAll() {
        writableDatabase.delete("sms", null, null)
    }

    private fun count(where: String, args: Array<String>): Int =
        DatabaseUtils.queryNumEntries(readableDatabase, "sms", where, args).toInt()

    private fun rows(where: String?, args: Array<String>?, order: String, limit: String? = null): List<LocalSms> =
        readableDatabase.query("sms", cols, where, args, null, null, order, limit).use { c ->
            val out = ArrayList<LocalSms>()
            while (c.moveToNext()) out.add(LocalSms(c.getLong(0), c.getString(1), c.getString(2),
                c.getLong(3), c.getString(4), c.getInt(5), c.getString(6), c.getDouble(7), c.getString(8)))
            out
        }

    companion object {
        private val cols = arrayOf("id", "sender", "body", "received_at", "state", "attempts", "trx", "amount", "note")

        // "TrxID 9ABC12DEF3", "TxnID: 7XY...", "Transaction ID ..."
        private val trxRe = Regex("(?:trx|txn|transaction)\\s*id\\s*[:#]?\\s*([A-Z0-9]{6,})", RegexOption.IGNORE_CASE)

        // "Tk 500.00", "Tk 1,500", "৳ 250", "BDT 20": the first amount in the body
        private val amountRe = Regex("(?:tk\\.?|৳|bdt)\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)", RegexOption.IGNORE_CASE)

        private var instance: SmsStore? = null

        @Synchronized
        fun get(context: Context): SmsStore =
            instance ?: SmsStore(context.applicationContext).also { instance = it }
    }
}
