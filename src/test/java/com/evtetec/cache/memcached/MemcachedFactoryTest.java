/*
 * Each test edits the shared static CacheFactory.propertiesLoader. The field snapshots it for each
 * test instance, and the @After method copies the snapshot back so changes do not leak into later
 * tests.
 */
package com.evtetec.cache.memcached;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtetec.cache.CacheFactory;
import com.evtetec.cache.redis.impl.RedisCacheConvertImpl;
import com.evtetec.exception.HorizonException;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * MemcachedFactory with cache.type=redis, against the Redis server on 127.0.0.1:6379, and its
 * refusals.
 */
public class MemcachedFactoryTest {

	/**
	 * The clone is a separate copy taken when JUnit builds this test's instance, one per test
	 * method.
	 */
	private final Properties saved = (Properties) CacheFactory.propertiesLoader.clone();

	@After
	public void restoreSettings() {
		// The loader is cleared and refilled, not replaced, because the static final field is the
		// object the factory reads.
		CacheFactory.propertiesLoader.clear();
		CacheFactory.propertiesLoader.putAll(saved);
	}

	@Test
	public void redisTypeGivesTheRedisAdapter() {
		CacheFactory.propertiesLoader.setProperty("cache.type", "redis");
		IMemcached cache = MemcachedFactory.newInstance().getMemoryCache("veg");
		assertTrue(cache instanceof RedisCacheConvertImpl);
		// Removes data left on the server by earlier runs so the counts below start from zero.
		assertTrue(cache.removeAll());

		assertTrue(cache.put("leek", "long"));
		assertEquals("long", cache.get("leek"));
		assertEquals("long", cache.get("leek", String.class));
		assertTrue(cache.keyExists("leek"));
		assertTrue(cache.remove("leek"));
		assertFalse(cache.keyExists("leek"));
		assertNull(cache.get("leek"));

		assertTrue(cache.put("bean", "small", 60, true));
		assertTrue(cache.put("pea", "round", 60, false));
		assertTrue(cache.activeKeyExists("bean"));
		assertFalse(cache.activeKeyExists("pea"));
		// Only bean carried the active flag, so the active count is 1 while the total counts both
		// entries as 2.
		assertEquals(1, cache.getActiveCounter());
		assertEquals("small", cache.getActiveMap().get("bean"));
		assertEquals(2, cache.getTotleCounter());
		assertEquals("small", cache.get("bean", true));
		// removeElement with a null second argument is expected to drop the key from the active
		// list and from the store.
		cache.removeElement("bean", null);
		assertFalse(cache.activeKeyExists("bean"));
		assertFalse(cache.keyExists("bean"));
	}

	@Test
	public void disabledOrUnknownTypeIsRefused() {
		CacheFactory.propertiesLoader.setProperty("redis.enable", "false");
		assertRefused();
		// With redis.enable removed the factory still refuses, so the setting is expected to be
		// required.
		CacheFactory.propertiesLoader.remove("redis.enable");
		assertRefused();
		// A type the factory does not know is refused even when its enable flag is true.
		CacheFactory.propertiesLoader.setProperty("cache.type", "mongo");
		CacheFactory.propertiesLoader.setProperty("mongo.enable", "true");
		assertRefused();
	}

	private void assertRefused() {
		try {
			MemcachedFactory.newInstance().getMemoryCache("veg");
			// fail throws AssertionError, which the HorizonException catch does not take, so a
			// factory that does not refuse fails the test.
			fail("HorizonException expected");
		} catch (HorizonException expected) {
		}
	}
}
