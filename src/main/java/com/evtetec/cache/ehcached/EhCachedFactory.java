/*
 * Hands out one process-wide factory that keeps one ICache per cache name. newInstance creates the
 * factory lazily with double-checked locking on a volatile static field. newCache first checks the
 * concurrent map without locking. On a miss it locks the class object and checks again, so
 * concurrent callers asking for the same name share a single EhCacheImpl.
 */
package com.evtetec.cache.ehcached;

import com.evtetec.cache.ICache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * EhCache缓存工厂类
 *
 * 基于EhCachedFactory.newInstance()获取实例
 * 调用 newCache(); 创建缓存
 *
 */
public class EhCachedFactory
{

    private EhCachedFactory()
    {
        cacheMap = new ConcurrentHashMap<>();
    }

    public static EhCachedFactory newInstance()
    {
        if(cacheFactory == null)
            synchronized(EhCachedFactory.class)
            {
                if(cacheFactory == null)
                    cacheFactory = new EhCachedFactory();
            }
        return cacheFactory;
    }

    public ICache newCache(String name)
    {
        // Fast path: names created earlier are returned without taking the lock.
        if(cacheMap.containsKey(name))
            return cacheMap.get(name);
        synchronized(EhCachedFactory.class)
        {
            // Checked again under the lock, because another thread may have created the entry
            // between the first check and acquiring the lock.
            if(!cacheMap.containsKey(name))
            {
                cache = EhCacheImpl.newInstance(name);
                cacheMap.put(name, cache);
            }
        }
        return cacheMap.get(name);
    }

    private ConcurrentMap<String, ICache> cacheMap;
    private volatile ICache cache;
    private static volatile EhCachedFactory cacheFactory;
}
