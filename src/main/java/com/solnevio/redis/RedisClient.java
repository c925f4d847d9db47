package com.solnevio.redis;

import com.ralvira.commons.utils.PropertiesUtils;
import com.ralvira.modules.spring.ServiceLocator;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.jredis.JRedis;
import org.jredis.ri.alphazero.JRedisClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pool of connections to the Redis of the settings (redis.host, redis.port), and the
 * reconnect loop that RedisReconnect starts: where a checked connection fails, the pool is cleared
 * so that the next borrow connects afresh.
 */
public class RedisClient implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(RedisClient.class);

	private static final long CHECK_INTERVAL = 5000;

	public static GenericObjectPool pool = new GenericObjectPool(new BasePoolableObjectFactory() {
		@Override
		public Object makeObject() throws Exception {
			PropertiesUtils propertiesUtils = (PropertiesUtils) ServiceLocator.getService("propertiesUtils");
			JRedis jredis = new JRedisClient(propertiesUtils.properties.getProperty("redis.host"),
					Integer.parseInt(propertiesUtils.properties.getProperty("redis.port")));
			jredis.ping();
			return jredis;
		}

		@Override
		public void destroyObject(Object obj) {
			((JRedis) obj).quit();
		}
	});

	/**
	 * A connection from the pool, to be given back with pool.returnObject; null where Redis can't be
	 * reached.
	 */
	public static JRedis getRedis() {
		try {
			return (JRedis) pool.borrowObject();
		} catch (Exception e) {
			logger.error("no Redis connection: " + e);
			return null;
		}
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(CHECK_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
			JRedis jredis = getRedis();
			try {
				if (jredis != null) {
					jredis.ping();
					pool.returnObject(jredis);
				}
			} catch (Exception e) {
				logger.warn("Redis connection lost, reconnecting: " + e);
				try {
					pool.invalidateObject(jredis);
				} catch (Exception ignored) {
				}
				pool.clear();
			}
		}
	}
}
