/*
 * A producer creates a Task, a caller chains one success and one failure listener onto it, and the
 * producer later calls completeWithSuccess or completeWithFailure. Each Task creates its own
 * executor.
 */
package com.nk.nkImgCropper

import android.content.Context
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * 异步任务结果，在单线程执行器上回调成功或失败监听器
 */
class Task<T> private constructor(private val context: Context) {
    private val executor: Executor = Executors.newSingleThreadExecutor()
    private var successListener: ((T) -> Unit)? = null
    private var failureListener: ((Exception) -> Unit)? = null

    companion object {
        fun <T> create(context: Context): Task<T> {
            return Task(context)
        }
    }

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        // Only one listener is kept; a second call replaces the first.
        successListener = listener
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
        failureListener = listener
        return this
    }
    
    fun completeWithSuccess(result: T) {
        // The listener is read when the queued block runs, not when this is called. If none is set
        // by then, the result is dropped.
        executor.execute {
            successListener?.invoke(result)
        }
    }
    
    fun completeWithFailure(exception: Exception) {
        executor.execute {
            failureListener?.invoke(exception)
        }
    }
}
