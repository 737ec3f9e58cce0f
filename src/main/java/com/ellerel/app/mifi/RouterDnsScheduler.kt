/*
 * Runs DNS work on three daemon thread pools: a bounded query pool, a TCP reader pool that takes
 * work only when a thread is free, and a one-thread timeout scheduler. Submit methods report
 * refusal as false rather than throwing.
 */
package com.ellerel.app.mifi

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class RouterDnsScheduler(
    queryThreads: Int = 4,
    tcpThreads: Int = 16
) : AutoCloseable {
    /**
     * With defaults, four running plus 32 queued queries fill the pool, so the 37th is rejected.
     */
    private val queries = ThreadPoolExecutor(
        queryThreads, queryThreads, 30, TimeUnit.SECONDS,
        ArrayBlockingQueue(32), threads("router-dns-query")
    )
    /**
     * SynchronousQueue holds nothing, so a reader task is rejected unless a thread can take it at
     * once.
     */
    private val readers = ThreadPoolExecutor(
        tcpThreads, tcpThreads, 30, TimeUnit.SECONDS,
        SynchronousQueue(), threads("router-dns-reader")
    )
    /**
     * Cancelled timeouts leave the queue at once instead of waiting for their delay.
     */
    private val deadlines = ScheduledThreadPoolExecutor(
        1, threads("router-dns-timeout")
    ).apply { removeOnCancelPolicy = true }

    private fun threads(name: String) = ThreadFactory {
        Thread(it, name).apply { isDaemon = true }
    }

    /**
     * A full pool, or one already closed, makes execute throw, which becomes false.
     */
    private fun submit(pool: Executor, task: () -> Unit): Boolean = try {
        pool.execute { task() }
        true
    } catch (_: RejectedExecutionException) {
        false
    }

    fun dispatchQuery(task: () -> Unit) = submit(queries, task)
    fun acceptTcp(task: () -> Unit) = submit(readers, task)

    fun expireAfter(ms: Long, task: () -> Unit): ScheduledFuture<*> =
        deadlines.schedule(Runnable { task() }, ms, TimeUnit.MILLISECONDS)

    /**
     * Pending tasks are discarded and running ones interrupted.
     */
    override fun close() {
        queries.shutdownNow()
        readers.shutdownNow()
        deadlines.shutdownNow()
    }
}
