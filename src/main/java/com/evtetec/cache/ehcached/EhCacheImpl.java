/*
 * Adapts one named Ehcache region to ICache. The private constructor reads ehcache.xml through the
 * Spring application context, builds a CacheManager from it and looks up the region whose name
 * matches; newInstance is the way to get an instance. Reads, writes, removes and existence checks
 * all use the caller's key directly on that region. A GENERAL-scoped key is built only for the
 * debug messages.
 */
package com.evtetec.cache.ehcached;

import com.evtetec.cache.CacheUnit;
import com.evtetec.cache.ICache;
import com.evtetec.core.common.service.SpringContextHolder;

import java.io.IOException;
import java.io.InputStream;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EhCacheImpl implements ICache
{

    /**
     * Resolved as a resource of the Spring application context, so it depends on that context's
     * resource loading.
     */
    private final String ehcachePath = "WEB-INF/workflow-conf/ehcache.xml";
    private Cache cache;
    private String name;
    private static Logger logger = LoggerFactory.getLogger(EhCacheImpl.class);

    private EhCacheImpl(String name)
    {
        this.name = name;
        CacheManager manager;
        // If the configuration stream cannot be read, the error is logged and thrown as a
        // CacheException; the stream is closed once the manager is created.
        try(InputStream in = SpringContextHolder.getApplicationContext().getResource(ehcachePath).getInputStream())
        {
            // Ehcache's static create returns the shared singleton manager, so later instances
            // reuse the manager built from the first configuration stream.
            manager = CacheManager.create(in);
        }
        catch(IOException ioe)
        {
            logger.error("\u83B7\u53D6eCache\u7F13\u5B58\u914D\u7F6E\u5931\u8D25,location:" + ehcachePath, ioe);
            throw new CacheException(ioe);
        }
        // cache is still null in a new instance, so the lookup always runs; the name must match a
        // cache configured in ehcache.xml, or getCache returns null.
        if(null == cache)
            cache = manager.getCache(name);
    }

    public static EhCacheImpl newInstance(String name)
    {
        return new EhCacheImpl(name);
    }

    public <T> T get(String key, Class<T> classZ)
    {
        String genkey = CacheUnit.GENERAL.key(name, key);
        if(logger.isDebugEnabled())
            logger.debug("\u83B7\u53D6\u5185\u5B58 key {" + genkey + "} \u503C\u5BF9\u8C61");
        Element element = cache.get(key);
        // The stored value is cast without checking it against classZ, so a type mismatch surfaces
        // as a ClassCastException where the caller uses the result.
        return null == element ? null : (T) element.getObjectValue();
    }

    public boolean put(String key, Object obj)
    {
        String genkey = CacheUnit.GENERAL.key(name, key);
        if(logger.isDebugEnabled())
            logger.debug("key {" + genkey + "} \u5B58\u5165\u5185\u5B58");
        // The element takes the expiry settings that ehcache.xml gives this region; put reports
        // true whenever cache.put returns normally.
        Element element = new Element(key, obj);
        cache.put(element);
        return true;
    }

    public boolean remove(String key)
    {
        try
        {
            // Returns Ehcache's result: true if an element was removed, false if the key was
            // absent.
            return cache.remove(key);
        }
        catch(NullPointerException e)
        {
            logger.info("EhCache\u7F13\u5B58\u4E2D\u65E0\u6307\u5B9A\uFF1A" + key + "\u7684\u7F13\u5B58!");
            return true;
        }
        catch(Exception e)
        {
        	logger.error("EhCache\u7F13\u5B58remove\u65B9\u6CD5\u64CD\u4F5C\u5F02\u5E38!");
            throw new CacheException("EhCache\u7F13\u5B58put\u65B9\u6CD5\u64CD\u4F5C\u5F02\u5E38", e);
        }
    }

    public boolean keyExists(String key)
    {
        // Expired elements come back from get as null, so they count as absent.
        return null != cache.get(key);
    }

    public Object get(String key)
    {
    	String genkey = CacheUnit.GENERAL.key(name, key);
        if(logger.isDebugEnabled())
            logger.debug("\u83B7\u53D6\u5185\u5B58 key {" + genkey + "} \u503C\u5BF9\u8C61");
        Element element = cache.get(key);
        return null != element ? element.getObjectValue() : null;
    }

}
