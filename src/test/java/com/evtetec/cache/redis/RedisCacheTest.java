package com.evtetec.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtetec.cache.IFlowCache;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

/**
 * The flow cache against the Redis server on 127.0.0.1:6379.
 */
public class RedisCacheTest {

	private final IFlowCache cache = JedisFactory.getIFlowCache("fruit");

	@Before
	public void empty() {
		assertTrue(cache.removeAll());
	}

	@Test
	public void putGetKeyExistsRemove() {
		assertTrue(cache.put("apple", "red"));
		assertEquals("red", cache.get("apple", String.class));
		assertEquals("\"red\"", cache.get("apple"));
		assertTrue(cache.keyExists("apple"));
		assertFalse(cache.elementKeyExists("apple"));
		assertTrue(cache.remove("apple"));
		assertFalse(cache.keyExists("apple"));
		assertNull(cache.get("apple"));
	}

	@Test
	public void elementsAreListedAndCountedByActiveFlag() {
		IFlowCache other = JedisFactory.getIFlowCache("nut");
		assertTrue(cache.putElement("pear", "green"));
		assertTrue(cache.putElement("plum", "purple", 60));
		assertTrue(cache.putElement("kiwi", "brown", 60, true));
		assertTrue(cache.putElement("fig", "black", 60, false));
		assertTrue(other.putElement("pecan", "tan", 60, true));

		assertEquals(new HashSet<>(Arrays.asList("pear", "plum", "kiwi", "fig")),
				cache.getTotalMapByName(String.class).keySet());
		assertEquals("brown", cache.getActiveMapByName(String.class).get("kiwi"));
		assertEquals(1, cache.getActiveMapByName(String.class).size());
		assertEquals(4, cache.getTotleCounterByName());
		assertEquals(1, cache.getActiveCounterByName());
		assertEquals(5, cache.getTotleCounterIgnoreName());
		assertEquals(2, cache.getActiveCounterIgnoreName());
		assertEquals(new HashSet<>(Arrays.asList("kiwi", "pecan")),
				cache.getActiveMapIgnoreName(String.class).keySet());
		assertEquals(5, cache.getTotalMapIgnoreName(String.class).size());

		assertTrue(cache.removeElement("kiwi"));
		assertFalse(cache.elementKeyExists("kiwi"));
		assertFalse(cache.getTotalMapByName(String.class).containsKey("kiwi"));
		assertEquals(0, cache.getActiveCounterByName());
	}

	@Test
	public void removeAllElementDropsFlowKeysOnly() {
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
}
