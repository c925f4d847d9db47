/*
 * Runs session updates in the background on one shared instance, using a bounded thread pool of 4
 * to 50 threads with a work queue of 10. addSession wraps a session in a SessionUpdateThread and
 * submits it. When the pool and its queue are full, the rejection handler puts the session on an
 * unbounded overflow queue instead of dropping it. A scheduled task then resubmits at most one
 * queued session every 100 ms, so a backlog of 30 takes about 3 seconds to drain.
 */
package com.ralvira.session.common.asnync.update;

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

/**
 * session update线程池
 */
public class AsyncSessionUpdatePoolManager{
	/**
	 * Created eagerly and returned by newInstance; the private constructor leaves this as the only
	 * instance.
	 */
	private static AsyncSessionUpdatePoolManager asyncSessionUpdatePoolManager = new AsyncSessionUpdatePoolManager();
	private static final  int CORE_POOL_SIZE =  4;
	private static final int MAX_POOL_SIZE =  50;
	/**
	 * Zero seconds means threads above the four core ones end as soon as they go idle.
	 */
	private static final  int KEEP_ALIVE_TIME = 0;
	private static final int WORK_QUEUE_SIZE = 10;


	Queue<Session> sessionQueue = new ConcurrentLinkedQueue<Session>();

	final Runnable accessBufferThread = new Runnable() {
		public void run() {
			// Moves at most one session per run, and a resubmission that is rejected again goes
			// straight back onto the queue.
			if (hasMoreAcquire()) {
				Session session = sessionQueue.poll();
				SessionUpdateThread thread = new SessionUpdateThread(session);
				threadPool.execute(thread);
			}
		}
	};
	
	final RejectedExecutionHandler handler=new RejectedExecutionHandler(){

		public void rejectedExecution(Runnable runnable,ThreadPoolExecutor executor) {
			// The cast holds because this class submits only SessionUpdateThread tasks to the
			// pool.
			sessionQueue.offer(((SessionUpdateThread)runnable).getSession());
		}
		
	};


	final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,TimeUnit.SECONDS,      
            new ArrayBlockingQueue<Runnable>(WORK_QUEUE_SIZE),handler);  

	final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(10);

	/**
	 * Starts at once with no delay, so it is declared after threadPool and sessionQueue, which its
	 * task reads.
	 */
	final ScheduledFuture taskHandler = scheduler.scheduleAtFixedRate(
			accessBufferThread, 0, 100, TimeUnit.MILLISECONDS);

	public static AsyncSessionUpdatePoolManager newInstance() {
		return asyncSessionUpdatePoolManager;
	}

	private AsyncSessionUpdatePoolManager() {

	}

	private boolean hasMoreAcquire() {
		return !this.sessionQueue.isEmpty();
	}

	/**
	 * 添加session
	 * @param session
	 */
	public void addSession(Session session) {
		final SessionUpdateThread thread = new SessionUpdateThread(session);
		threadPool.execute(thread);
	}

}
