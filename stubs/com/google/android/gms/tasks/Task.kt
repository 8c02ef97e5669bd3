// Stand-in for Google's Tasks API, served only as an AAR whose Activity listeners need androidx.fragment's
// chain: an already-finished task whose listeners run at once. Only the members that UvodActivity calls.
package com.google.android.gms.tasks

import android.app.Activity

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> private constructor(private val value: T?, private val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null

    val result: T
        get() = getResult(RuntimeException::class.java)

    /** Throws the failure itself when it is of the given type, else wrapped in a RuntimeException. */
    @Suppress("UNCHECKED_CAST")
    fun <X : Throwable> getResult(type: Class<X>): T {
        if (exception != null) throw if (type.isInstance(exception)) exception else RuntimeException(exception)
        return value as T
    }

    /**
     * Listeners run at once on the caller's thread; with Google's Tasks API they are called later
     * on the main thread, even for a task that has already finished.
     */
    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> = apply { listener.onComplete(this) }

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply { if (isSuccessful) listener.onSuccess(result) }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply { exception?.let(listener::onFailure) }

    companion object {
        fun <T> forResult(value: T): Task<T> = Task(value, null)

        fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
    }
}
