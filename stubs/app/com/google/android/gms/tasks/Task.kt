// Plain stand-in for Google Sign-In (play-services-auth), a sign-in service not rebuilt here:
// an already finished task, either with a result or with the exception that ended it.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val result: T?, val exception: Exception? = null) {
    val isSuccessful: Boolean
        get() = exception == null
    val isComplete: Boolean
        get() = true

    /**
     * Calls the listener at once, not later on the main thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
