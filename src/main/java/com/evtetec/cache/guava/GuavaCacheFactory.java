/*
 * Builds a single shared Guava-backed ICache when the class is first loaded. Its size limit and
 * expiry times come from integer properties read through CacheFactory.propertiesLoader.
 */
package com.evtetec.cache.guava;

import com.evtetec.cache.CacheFactory;
import com.evtetec.cache.ICache;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class GuavaCacheFactory {

	private static ICache iCache;
	
	static {
		// Expiry values are taken as seconds. For example, 600 for the access setting evicts an
		// entry ten minutes after its last read or write.
		Cache<String,String> cache = CacheBuilder.newBuilder()
				.maximumSize(CacheFactory.propertiesLoader.getInteger("guava.maximum.size"))
				.expireAfterAccess(CacheFactory.propertiesLoader.getInteger("guava.expire.after.access")
						,TimeUnit.SECONDS)
				.expireAfterWrite(CacheFactory.propertiesLoader.getInteger("expire.after.write")
						,TimeUnit.SECONDS)
				.build();
		iCache = new GuavaCacheImpl(cache);
	}
	
	public static synchronized ICache getICache() {
		return iCache;
	}
}
