/*
 * Holds the default server address and a sync interval of 180000 ms.
 */
package com.prinetec.app

/** App-wide defaults. */
object AppConfig {
    const val DEFAULT_SERVER = "https://payments.example"

    /** Sync cadence. */
    const val SYNC_INTERVAL_MS = 3 * 60 * 1000L          // 3 minutes
}
