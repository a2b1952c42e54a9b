/*
 * Runs one cache backend named by the first argument through the common ICache calls. Redis and
 * memcache come from MemcachedFactory and keep counters. Guava and ehcache come from their own
 * factories, and ehcache first needs a Spring context. Each later argument is stored and read
 * back.
 */
import com.evtetec.cache.CacheFactory;
import com.evtetec.cache.ICache;
import com.evtetec.cache.ehcached.EhCachedFactory;
import com.evtetec.cache.guava.GuavaCacheFactory;
import com.evtetec.cache.memcached.IMemcached;
import com.evtetec.cache.memcached.MemcachedFactory;
import com.evtetec.core.common.service.SpringContextHolder;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Puts key=value pairs into one backend (redis, memcache, guava or ehcache), reads them back, shows
 * the active and total counts where the backend keeps them, then removes the first key.
 */
public class CacheExample {

	public static void main(String[] args) {
		// At least two arguments are needed: args[0] here and args[1] at the end.
		String backend = args[0];
		ICache cache;
		IMemcached counted = null;
		if ("redis".equals(backend) || "memcache".equals(backend)) {
			// Set before getMemoryCache so the factory builds this backend rather than the one
			// from cache.properties.
			CacheFactory.propertiesLoader.setProperty("cache.type", backend);
			counted = MemcachedFactory.newInstance().getMemoryCache("example");
			cache = counted;
		} else if ("guava".equals(backend)) {
			cache = GuavaCacheFactory.getICache();
		} else if ("ehcache".equals(backend)) {
			// The context is built only so SpringContextHolder holds it when the ehcache factory
			// is asked for a cache.
			new AnnotationConfigApplicationContext(SpringContextHolder.class);
			cache = EhCachedFactory.newInstance().newCache("workflow");
		} else {
			throw new IllegalArgumentException("backend: redis, memcache, guava or ehcache");
		}

		for (int i = 1; i < args.length; i++) {
			// The limit of 2 keeps later '=' in the value, e.g. "a=b=c" gives key a and value b=c.
			// An argument with no '=' leaves no pair[1] and throws.
			String[] pair = args[i].split("=", 2);
			if (counted != null) {
				// A 60 expiry and the active flag true make each entry count in the active figure
				// printed below.
				counted.put(pair[0], pair[1], 60, true);
			} else {
				cache.put(pair[0], pair[1]);
			}
			System.out.println(pair[0] + " = " + cache.get(pair[0], String.class));
		}
		if (counted != null) {
			System.out.println("active " + counted.getActiveCounter() + ", total " + counted.getTotleCounter());
		}
		// The first key, taken the same way as in the loop.
		String first = args[1].split("=", 2)[0];
		cache.remove(first);
		System.out.println("removed " + first + ", still there: " + cache.keyExists(first));
		System.exit(0);
	}
}
