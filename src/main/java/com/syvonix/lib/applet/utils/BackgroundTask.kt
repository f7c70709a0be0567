/*
 * A unit of work run on a background thread, with its result or error delivered on the main
 * thread: BackgroundTask.create { ... }.onSuccess { }.onError { }.execute().
 */
package com.syvonix.lib.applet.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackgroundTask<T> private constructor(private val work: () -> T) {

    private var success: ((T) -> Unit)? = null
    private var error: ((Throwable) -> Unit)? = null

    fun onSuccess(callback: (T) -> Unit): BackgroundTask<T> = apply { success = callback }

    fun onError(callback: (Throwable) -> Unit): BackgroundTask<T> = apply { error = callback }

    fun execute() {
        executor.execute {
            val result = try {
                Result.success(work())
            } catch (e: Throwable) {
                Result.failure(e)
            }
            HandlerUtils.getMainHandler().post {
                result.fold({ success?.invoke(it) }, { error?.invoke(it) })
            }
        }
    }

    companion object {

        private val executor: ExecutorService by lazy { Executors.newCachedThreadPool() }

        fun <T> create(work: () -> T): BackgroundTask<T> = BackgroundTask(work)
    }
}
