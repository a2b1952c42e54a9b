/*
 * Checks that the Guava cache keeps values as JSON text: the untyped get returns the serialized
 * string, and get with a class rebuilds the list.
 */
package com.evtetec.cache.guava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtetec.cache.ICache;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GuavaCacheTest {

	@Test
	public void valuesAreHeldAsJson() {
		ICache cache = GuavaCacheFactory.getICache();
		assertTrue(cache.put("days", Arrays.asList("mon", "tue")));
		assertEquals(Arrays.asList("mon", "tue"), cache.get("days", List.class));
		// The list of mon and tue is held as the JSON array string shown.
		assertEquals("[\"mon\",\"tue\"]", cache.get("days"));
		assertTrue(cache.keyExists("days"));
		assertTrue(cache.remove("days"));
		assertFalse(cache.keyExists("days"));
		// A typed get of a missing key is expected to give null.
		assertNull(cache.get("days", List.class));
	}
}
