package com.evtetec.cache.memcached;

import com.evtetec.cache.adapter.MemcacheAdapter;
import com.evtetec.cache.adapter.RedisAdapter;
import com.evtetec.cache.api.HCacheManagerFactory;
import com.evtetec.cache.api.modules.memcache.HMemcacheCache;
import com.evtetec.cache.api.modules.redis.HRedisCache;
import com.evtetec.exception.HorizonException;
import com.evtetec.profile.AppConfig;

public class MemcachedFactory {
	
	private static volatile MemcachedFactory cacheFactory;
	
	private MemcachedFactory(){
		
	}
	
	/**
	 * Double-checked locking; volatile makes sure other threads see a fully built instance.
	 */
	public static MemcachedFactory newInstance() {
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
		// The cache.type setting picks the backend and also forms the key prefix, e.g. "redis"
		// gives "redis.enable".
		String cacheType = AppConfig.get("cache", "cache.type");
		Boolean enable = AppConfig.getBoolean("cache", cacheType.toLowerCase() + ".enable");
		// A missing enable flag is treated as disabled.
		if (enable != null && enable == true) {
			if ("redis".equalsIgnoreCase(cacheType)){
				HRedisCache cache = (HRedisCache)HCacheManagerFactory.getCacheByType("redis", name, null);
				return new RedisAdapter(cache);
			} else if ("memcache".equalsIgnoreCase(cacheType)) {
				HMemcacheCache cache = (HMemcacheCache)HCacheManagerFactory.getCacheByType("memcache", name, null);
				return new MemcacheAdapter(cache);
			} else
				throw new HorizonException("不支持的缓存类型");
		} else
			throw new HorizonException(cacheType + " cache is not enable");
	}
	
}
