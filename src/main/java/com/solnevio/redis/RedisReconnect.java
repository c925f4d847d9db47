package com.solnevio.redis;

public class RedisReconnect {

	/**
	 * 启动Redis重新连接的后台线程
	 */
	
	public static void start() {
		RedisClient redisClient=new RedisClient();
		Thread t=new Thread(redisClient);
		// Daemon, so this background thread never keeps the JVM from exiting.
		t.setDaemon(true);//设置该监听线程为守护线程
		t.start();
	}
	
	
}
