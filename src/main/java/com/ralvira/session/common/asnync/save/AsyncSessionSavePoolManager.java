/*
 * Saves sessions asynchronously through a bounded thread pool, with an overflow queue for work the
 * pool rejects. addSession submits work directly. When the pool is full, the rejection handler
 * moves the session into sessionQueue, and a scheduled task moves one queued session back into the
 * pool on each 100 ms tick. The single instance is built when the class loads, which also starts
 * the scheduler.
 */
package com.ralvira.session.common.asnync.save;

import com.ralvira.session.common.Session;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncSessionSavePoolManager {
    private static AsyncSessionSavePoolManager asyncSessionSavePoolManager=new AsyncSessionSavePoolManager();
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 50;
    private static final int KEEP_ALIVE_TIME = 0;
    /**
     * With 4 core threads, 10 queue slots and 50 maximum threads, up to 60 saves can be running or
     * waiting at once; the 61st is rejected and goes to sessionQueue.
     */
    private static final int WORK_QUEUE_SIZE = 10;
    Queue<Session> sessionQueue = new ConcurrentLinkedQueue<Session>();
    //读取消息队列中消息的线程
    final Runnable accessBufferThread = new Runnable() {
        public void run() {
            if (hasMoreAcquire()) {
                Session session = sessionQueue.poll();
                SessionSaveThread runnable = new SessionSaveThread(session);
                threadPool.execute(runnable);
            }
        }
    };

    //用户控制有无可用线程处理消息
    final RejectedExecutionHandler handler = new RejectedExecutionHandler() {
        // Only SessionSaveThread tasks are submitted to this pool, so the cast holds, and the
        // session is kept for a later retry.
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            sessionQueue.offer(((SessionSaveThread) r).getSession());
        }
    };

    final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(WORK_QUEUE_SIZE),
            handler);
    final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(10);
    final ScheduledFuture taskHandler = scheduler.scheduleAtFixedRate(
            accessBufferThread, 0, 100, TimeUnit.MILLISECONDS);

    // 获取单例
    public static AsyncSessionSavePoolManager newInstance() {
        return asyncSessionSavePoolManager;
    }

    private AsyncSessionSavePoolManager() {
    }

    // 判断消息队列是否为空，并作处理
    private boolean hasMoreAcquire() {
        return !sessionQueue.isEmpty();
    }

    public void addSession(Session session) {
        SessionSaveThread runnable = new SessionSaveThread(session);
        this.threadPool.execute(runnable);
    }

}
