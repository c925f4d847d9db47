/*
 * Stand-in for the JRedis client API, which no registry serves: only the members that
 * MessageServer and RedisClient call. JRedisClient implements it on Jedis.
 */
package org.jredis;

import java.io.Serializable;
import java.util.List;

public interface JRedis {

    /** Stores the value, Java-serialized, under the key. */
    <T extends Serializable> void set(String key, T value);

    byte[] get(String key);

    /** True when the member was added. */
    boolean zadd(String key, double score, String member);

    /** True when the member was removed. */
    boolean zrem(String key, String member);

    /** Members by rank, from and to inclusive. */
    List<byte[]> zrange(String key, long from, long to);

    long zcard(String key);

    /** True when the key existed. */
    boolean del(String key);

    /** Throws when the server can't be reached. */
    void ping();

    void quit();
}
