package com.prinetec.app

/** Tells the open screen that the data behind it changed. */
object SyncEvents {

    /** Set by MainActivity while it is started; always called on the main thread. */
    var listener: (() -> Unit)? = null

    /** Callable from any thread. */
    fun changed() {
        Bg.main.post { listener?.invoke() }
    }
}
