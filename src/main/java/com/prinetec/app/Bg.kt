/*
 * Runs work on a shared pool of four threads. run posts the Result through a main-looper Handler
 * so callbacks can update views.
 */
package com.prinetec.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** Small shared helpers: a background pool for network/IO and a main-thread handler for UI updates. */
object Bg {

    private val pool = Executors.newFixedThreadPool(4)
    val main = Handler(Looper.getMainLooper())

    fun exec(work: () -> Unit) {
        // runCatching discards any exception from work, so failures here are silent.
        pool.execute { runCatching(work) }
    }

    /** Runs [work] off the main thread and delivers the result (success or failure) back on the UI thread. */
    fun <T> run(work: () -> T, done: (Result<T>) -> Unit) {
        pool.execute {
            val result = runCatching(work)
            main.post { done(result) }
        }
    }
}
