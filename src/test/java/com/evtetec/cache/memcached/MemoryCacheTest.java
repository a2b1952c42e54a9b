/*
 * Runs IMemcached operations against memcached. @Before switches the factory to
 * cache.type=memcache and asks for a cache under a new name, and @After sets the type to redis.
 * Tests cover plain keys, the active list and counters, CAS writes, queued elements, a poll
 * interrupted by removal and clearing the server.
 */
package com.evtetec.cache.memcached;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtetec.cache.CacheFactory;
import com.evtetec.cache.memcached.impl.MemoryCacheImpl;
import com.schooner.MemCached.MemcachedItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MemcachedFactory with cache.type=memcache, against the memcached server on 127.0.0.1:11211. Each
 * test takes a name of its own: memcached keeps listing flushed keys in its cache dumps.
 */
public class MemoryCacheTest {

	private IMemcached cache;

	@Before
	public void memcacheType() {
		CacheFactory.propertiesLoader.setProperty("cache.type", "memcache");
		// The nanoTime suffix keeps counts such as getActiveCounter limited to this test's own
		// keys.
		cache = MemcachedFactory.newInstance().getMemoryCache("shop" + System.nanoTime());
	}

	@After
	public void redisType() {
		// Sets redis rather than the value held before the test.
		CacheFactory.propertiesLoader.setProperty("cache.type", "redis");
	}

	@Test
	public void putGetKeyExistsRemove() {
		assertTrue(cache instanceof MemoryCacheImpl);
		assertTrue(cache.put("milk", "1l"));
		assertEquals("1l", cache.get("milk"));
		assertEquals("1l", cache.get("milk", String.class));
		assertTrue(cache.keyExists("milk"));
		assertFalse(cache.keyExists("tea"));
		// This put takes a 5 expiry, and the value is readable right away.
		assertTrue(cache.put("egg", "dozen", 5));
		assertEquals("dozen", cache.get("egg"));
		assertTrue(cache.remove("milk"));
		assertFalse(cache.keyExists("milk"));
		assertNull(cache.get("milk"));
	}

	@Test
	public void activeListFollowsTheActiveFlag() {
		assertTrue(cache.put("bread", "rye", 5, true));
		assertTrue(cache.put("jam", "fig", 5, true));
		assertTrue(cache.put("salt", "sea", 5, false));
		// Two of the three puts had the active flag, so active is 2 and total 3.
		assertEquals(2, cache.getActiveCounter());
		assertEquals(3, cache.getTotleCounter());
		assertEquals(new HashSet<>(Arrays.asList("bread", "jam")), cache.getActiveMap().keySet());
		assertEquals("sea", cache.getTotleMap().get("salt"));
		assertTrue(cache.activeKeyExists("bread"));
		assertFalse(cache.activeKeyExists("salt"));

		// Putting the same key again with the flag false is expected to take it off the active
		// list.
		assertTrue(cache.put("bread", "rye", 5, false));
		assertFalse(cache.activeKeyExists("bread"));
		assertTrue(cache.remove("jam"));
		assertFalse(cache.activeKeyExists("jam"));
		// bread left the active list through the re-put and jam through remove, so the count goes
		// from 2 to 0.
		assertEquals(0, cache.getActiveCounter());
	}

	@Test
	public void casTokenFromLockedGet() {
		assertTrue(cache.put("milk", "1l"));
		// get with true is expected to return the MemcachedItem holding the CAS token, not the
		// bare value.
		MemcachedItem item = (MemcachedItem) cache.get("milk", true);
		assertEquals("1l", item.getValue());
		MemoryCacheImpl memory = (MemoryCacheImpl) cache;
		// A CAS write with the current token succeeds and changes the token, so the next write
		// with the old token fails and the value stays 2l.
		assertTrue(memory.put("milk", "2l", 5, item.getCasUnique()));
		assertFalse(memory.put("milk", "3l", 5, item.getCasUnique()));
		assertEquals("2l", cache.get("milk"));
	}

	@Test
	public void queueHeadIsPolledInTurn() {
		// Elements queue under q in put order. Each poll is expected to return true once its value
		// is at the head, so B only after A is removed.
		assertTrue(cache.putElement("q", "A", 5));
		assertTrue(cache.putElement("q", "B", 5));
		assertTrue(cache.pollElement("q", "A"));
		cache.removeElement("q", "A");
		assertTrue(cache.pollElement("q", "B"));
		// Polling n, never filled, with 7 is also expected to return true.
		assertTrue(cache.pollElement("n", 7));
	}

	@Test
	public void pollEndsWhenTheQueueIsRemoved() throws Exception {
		assertTrue(cache.putElement("q", "A", 5));
		// The poll runs on another thread because it waits while B is not at the head. The 500 ms
		// sleep lets it start waiting before the queue is removed.
		FutureTask<Boolean> poll = new FutureTask<>(() -> cache.pollElement("q", "B"));
		new Thread(poll).start();
		Thread.sleep(500);
		assertTrue(cache.remove("q"));
		// Removing the queue is expected to end the wait with false. The 10 second limit turns a
		// hang into a TimeoutException.
		assertFalse(poll.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void removeAllEmptiesTheServer() {
		assertTrue(cache.put("milk", "1l"));
		// removeAll is expected to leave milk neither listed nor readable.
		assertTrue(cache.removeAll());
		assertFalse(cache.keyExists("milk"));
		assertNull(cache.get("milk"));
	}
}
