/*
 * Starts a Spring context holding SpringContextHolder before asking EhCachedFactory for the
 * workflow cache. It checks that two requests for the same name give the same instance and that a
 * stored Integer keeps its type.
 */
package com.evtetec.cache.ehcached;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evtetec.cache.ICache;
import com.evtetec.core.common.service.SpringContextHolder;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class EhCacheTest {

	@Test
	public void cacheFromTheSpringContextsConfiguration() {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SpringContextHolder.class)) {
			ICache cache = EhCachedFactory.newInstance().newCache("workflow");
			assertSame(cache, EhCachedFactory.newInstance().newCache("workflow"));

			assertTrue(cache.put("step", 3));
			assertEquals(Integer.valueOf(3), cache.get("step", Integer.class));
			// The untyped get is expected to give the Integer itself, unlike the Guava cache,
			// which returns JSON text.
			assertEquals(3, cache.get("step"));
			assertTrue(cache.keyExists("step"));
			assertFalse(cache.keyExists("stage"));
			assertTrue(cache.remove("step"));
			assertFalse(cache.keyExists("step"));
			// After removal get gives null rather than throwing.
			assertNull(cache.get("step"));
		}
	}
}
