/*
 * A lazily created singleton builds an IMemcached client from the shared properties loader. The
 * cache.type property picks the backend, and the matching enable flag must be true.
 */
package com.evtetec.cache.memcached;

import com.evtetec.cache.CacheFactory;
import com.evtetec.cache.memcached.impl.MemoryCacheImpl;
import com.evtetec.cache.redis.JedisFactory;
import com.evtetec.cache.redis.impl.RedisCacheConvertImpl;
import com.evtetec.exception.HorizonException;

public class MemcachedFactory {
	
	private static volatile MemcachedFactory cacheFactory;
	
	private MemcachedFactory(){
		
	}
	
	public static MemcachedFactory newInstance() {
		// The volatile field lets this unlocked check see a fully built instance; the second check
		// inside the lock stops two threads creating two.
		if(cacheFactory == null) {
			synchronized(MemcachedFactory.class) {
				if (cacheFactory == null) {
					cacheFactory = new MemcachedFactory();
				}
			}
		}
		
		return cacheFactory;
	}
	
	@SuppressWarnings("resource")
	public IMemcached getMemoryCache(String name) {
		String cacheType = CacheFactory.propertiesLoader.getProperty("cache.type");
		// For example, cache.type=Redis reads redis.enable.
		Boolean enable = CacheFactory.propertiesLoader.getBoolean(cacheType.toLowerCase() + ".enable");
		// A null or false flag throws naming the type; an enabled but unknown type throws the
		// other exception.
		if (enable != null && enable) {
			if ("redis".equalsIgnoreCase(cacheType)){
				// Each call wraps the named Jedis cache in a new adapter.
				return new RedisCacheConvertImpl(JedisFactory.getIFlowCache(name));
			} else if ("memcache".equalsIgnoreCase(cacheType)) {
				return MemoryCacheImpl.newInstance(name);
			} else
				throw new HorizonException("不支持的缓存类型");
		} else
			throw new HorizonException(cacheType + " cache is not enable");
	}
	
}
