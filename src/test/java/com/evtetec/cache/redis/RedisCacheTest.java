/*
 * Exercises the Redis IFlowCache from JedisFactory: plain keys, elements grouped by cache name
 * with an active flag, removal of flow entries, refused writes, a dropped pooled connection, and
 * factory start-up with more hosts than passwords. Before each test removeAll empties the data.
 * The final assertions of removeAllElementDropsFlowKeysOnly expect it to reach other names too, so
 * counts across names start at zero.
 */
package com.evtetec.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtetec.cache.CacheFactory;
import com.evtetec.cache.IFlowCache;
import com.evtetec.cache.redis.impl.RedisCacheImpl;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * The flow cache against the Redis server on 127.0.0.1:6379.
 */
public class RedisCacheTest {

	/**
	 * Built anew for each test instance, bound to the name fruit.
	 */
	private final IFlowCache cache = JedisFactory.getIFlowCache("fruit");

	@Before
	public void empty() {
		assertTrue(cache.removeAll());
	}

	@Test
	public void putGetKeyExistsRemove() {
		assertTrue(cache.put("apple", "red"));
		assertEquals("red", cache.get("apple", String.class));
		// Values are stored as JSON, so the raw get gives the quoted text and the typed get gives
		// red.
		assertEquals("\"red\"", cache.get("apple"));
		assertTrue(cache.keyExists("apple"));
		// A key stored with put is not an element; the two are expected to be tracked apart.
		assertFalse(cache.elementKeyExists("apple"));
		assertTrue(cache.remove("apple"));
		assertFalse(cache.keyExists("apple"));
		assertNull(cache.get("apple"));
	}

	@Test
	public void elementsAreListedAndCountedByActiveFlag() {
		IFlowCache other = JedisFactory.getIFlowCache("nut");
		assertTrue(cache.putElement("pear", "green"));
		// pear has no expiry, plum has 60, and kiwi and fig an explicit flag; only kiwi is active
		// in fruit.
		assertTrue(cache.putElement("plum", "purple", 60));
		assertTrue(cache.putElement("kiwi", "brown", 60, true));
		assertTrue(cache.putElement("fig", "black", 60, false));
		assertTrue(other.putElement("pecan", "tan", 60, true));

		assertEquals(new HashSet<>(Arrays.asList("pear", "plum", "kiwi", "fig")),
				cache.getTotalMapByName(String.class).keySet());
		assertEquals("brown", cache.getActiveMapByName(String.class).get("kiwi"));
		assertEquals(1, cache.getActiveMapByName(String.class).size());
		// ByName counts fruit alone: 4 in total, 1 active (kiwi).
		assertEquals(4, cache.getTotleCounterByName());
		assertEquals(1, cache.getActiveCounterByName());
		// IgnoreName adds nut's active pecan: 5 in total, 2 active.
		assertEquals(5, cache.getTotleCounterIgnoreName());
		assertEquals(2, cache.getActiveCounterIgnoreName());
		assertEquals(new HashSet<>(Arrays.asList("kiwi", "pecan")),
				cache.getActiveMapIgnoreName(String.class).keySet());
		assertEquals(5, cache.getTotalMapIgnoreName(String.class).size());

		// Removing an element is expected to take it off the element check, the total map and the
		// active count.
		assertTrue(cache.removeElement("kiwi"));
		assertFalse(cache.elementKeyExists("kiwi"));
		assertFalse(cache.getTotalMapByName(String.class).containsKey("kiwi"));
		assertEquals(0, cache.getActiveCounterByName());
	}

	@Test
	public void removeAllElementDropsFlowKeysOnly() {
		// Per the test name, removeAllElement drops flow entries only: order_FLOW's entry goes and
		// fruit's pear stays.
		IFlowCache flow = JedisFactory.getIFlowCache("order_FLOW");
		assertTrue(flow.putElement("o1", "new", 60, true));
		assertTrue(cache.putElement("pear", "green"));

		assertTrue(flow.removeAllElement());
		assertEquals(0, flow.getTotleCounterByName());
		assertEquals(0, flow.getActiveCounterByName());
		assertTrue(cache.elementKeyExists("pear"));

		assertTrue(cache.removeAll());
		assertEquals(0, cache.getTotleCounterIgnoreName());
	}

	/**
	 * Writes with expiry 0 are expected to return false and store nothing. The timeout fails the
	 * test if a write blocks instead of returning.
	 */
	@Test(timeout = 10000)
	public void refusedWritesAreReported() {
		assertFalse(cache.putElement("pear", "green", 0));
		assertFalse(cache.putElement("kiwi", "brown", 0, true));
		assertFalse(cache.elementKeyExists("kiwi"));
	}

	@Test
	public void aDroppedConnectionLeavesThePool() {
		// One connection, a 200 ms borrow wait and no test on borrow, so a dead connection would
		// be handed out again without a check.
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxActive(1);
		config.setMaxWait(200);
		config.setTestOnBorrow(false);
		ShardedJedisPool pool = new ShardedJedisPool(config, Arrays.asList(new JedisShardInfo("127.0.0.1", 6379)));
		IFlowCache fruit = new RedisCacheImpl(pool, "fruit");
		assertTrue(fruit.put("apple", "red"));
		ShardedJedis connection = pool.getResource();
		// Closes the socket of the shard for fruit_apple, then returns the now broken connection
		// to the pool.
		connection.getShard("fruit_apple").quit();
		pool.returnResource(connection);

		// The remove fails on the dead connection and reports false, and the key stays on the
		// server.
		assertFalse(fruit.remove("apple"));
		assertTrue(fruit.keyExists("apple"));
		// This borrow succeeds only if the cache released the broken connection's slot. The second
		// borrow then fails because the single slot is taken.
		pool.getResource();
		try {
			pool.getResource();
			fail("the pool holds one connection");
		} catch (JedisConnectionException expected) {
		}
		// Closes the pool's connections, including the one borrowed and never returned.
		pool.destroy();
	}

	@Test
	public void hostsPastThePasswordListHaveNone() throws Exception {
		// A loader with no parent and only these jars loads CacheFactory and JedisFactory anew,
		// with fresh static state. The settings below therefore reach a factory not yet
		// initialized here.
		URL[] jars = { location(CacheFactory.class), location(JedisShardInfo.class),
				location(GenericObjectPool.class), location(LoggerFactory.class) };
		try (URLClassLoader loader = new URLClassLoader(jars, null)) {
			Properties settings = (Properties) loader.loadClass(CacheFactory.class.getName())
					.getField("propertiesLoader").get(null);
			settings.setProperty("redis.host", "127.0.0.1,127.0.0.1");
			settings.setProperty("redis.port", "6379,6379");
			settings.setProperty("redis.name", "a,b");
			settings.setProperty("redis.passWord", "");
			// Initializing JedisFactory with these settings is the whole check: the test passes if
			// no exception escapes.
			Class.forName(JedisFactory.class.getName(), true, loader);
		}
	}

	/**
	 * The jar or class folder the given class was loaded from.
	 */
	private static URL location(Class<?> type) {
		return type.getProtectionDomain().getCodeSource().getLocation();
	}
}
