/*
 * Stand-in for the JRedis reference client, which no registry serves: implements the JRedis
 * stand-in by handing each call on to Jedis against the real Redis server.
 */
package org.jredis.ri.alphazero;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jredis.JRedis;

import redis.clients.jedis.Jedis;

public class JRedisClient implements JRedis {

    private final Jedis jedis;

    public JRedisClient(String host, int port) {
        jedis = new Jedis(host, port);
    }

    public <T extends Serializable> void set(String key, T value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        jedis.set(bytes(key), bytes.toByteArray());
    }

    public byte[] get(String key) {
        return jedis.get(bytes(key));
    }

    public boolean zadd(String key, double score, String member) {
        return jedis.zadd(bytes(key), score, bytes(member)) > 0;
    }

    public boolean zrem(String key, String member) {
        return jedis.zrem(bytes(key), bytes(member)) > 0;
    }

    public List<byte[]> zrange(String key, long from, long to) {
        return new ArrayList<byte[]>(jedis.zrange(bytes(key), from, to));
    }

    public long zcard(String key) {
        return jedis.zcard(bytes(key));
    }

    public boolean del(String key) {
        return jedis.del(bytes(key)) > 0;
    }

    public void ping() {
        jedis.ping();
    }

    public void quit() {
        jedis.close();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
